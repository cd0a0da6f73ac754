/*
 * Creates prepared and callable statements for a connection, returning debug wrappers when the
 * caller passes debug and otherwise the driver's own statements. On the plain path a
 * DebuggableConnection first has its usage counted; the debug path builds the wrapper straight
 * from the connection and SQL without that count.
 */
package biz.lanrevik.sdk.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Use to return normal statements unless debug is wanted. It will add 
 * debug wrapper to prepared statements.
 */
public final class StatementFactory
{
  public static boolean DO_DEBUG = true;
  public static final int FETCH_SIZE = 100;

  private StatementFactory()
  {}

  public static PreparedStatement getStatement(final Connection conn, final
        String sql, final boolean debug) throws SQLException
  {
    if (debug)
    {
      return new DebuggableStatement(conn, sql);
    }
    
    if (conn instanceof DebuggableConnection)
    {
      ((DebuggableConnection)conn).incrementUsage();
    }
    
    return conn.prepareStatement(sql);
  }
  
  public static CallableStatement getCallableStatement(final Connection 
        conn, final String sql, final boolean debug) throws SQLException
  {
    if (debug)
    {
      return new DebuggableCallStatement(conn, sql);
    }

    if (conn instanceof DebuggableConnection)
    {
      ((DebuggableConnection)conn).incrementUsage();
    }

    return conn.prepareCall(sql);
  }
}
