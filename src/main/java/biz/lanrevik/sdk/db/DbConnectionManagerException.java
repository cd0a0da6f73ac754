/*
 * Checked exception wrapping the SQL or driver-loading failure that caused it.
 */
package biz.lanrevik.sdk.db;

public class DbConnectionManagerException extends Exception
{
    private static final long serialVersionUID = -6789627831092892727L;

    public DbConnectionManagerException(Exception e) {
        super(e);
    }
}
