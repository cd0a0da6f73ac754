package biz.lanrevik.sdk.db;

/**
 * Just for back compatibility
 * 
 */
@Deprecated
public class SQLBuffer extends SQLBuilder
{
    
}
