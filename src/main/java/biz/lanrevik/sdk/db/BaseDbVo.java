/*
 * Abstract base that pairs a settable int syncType with an isSame content comparison that each
 * subclass must define.
 */
package biz.lanrevik.sdk.db;

/**
 * Base of the records that BaseDbUtil compares. equals tells the same record; isSame tells
 * whether it holds the same content.
 */
public abstract class BaseDbVo
{
    private int syncType;
    
    public abstract boolean isSame( final BaseDbVo vo );
    
    public int getSyncType()
    {
        return this.syncType;
    }
    
    public void setSyncType( final int syncType )
    {
        this.syncType = syncType;
    }
}
