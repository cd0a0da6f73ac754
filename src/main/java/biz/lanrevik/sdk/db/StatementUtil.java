/*
 * Static helpers for binding values to prepared statement parameters, closing statements, escaping
 * quotes and building IN placeholder lists. The Object overload picks a typed overload by runtime
 * class, and the collection and varargs overloads feed each element to it in turn, returning the
 * next free parameter index so calls can be chained across one statement.
 */
package biz.lanrevik.sdk.db;

import biz.lanrevik.sdk.util.CollectionUtil;
import biz.lanrevik.sdk.util.StringUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.Date;

public final class StatementUtil
{
  public static final int OPERATOR_TYPE_AND = 1;
  public static final int OPERATOR_TYPE_OR = 2;

  public static final String OPERATOR_AND = "AND";
  public static final String OPERATOR_OR = "OR";

  private StatementUtil()
  {}

  public static void close(final PreparedStatement statement) throws SQLException
  {
    if (statement != null)
    {
      statement.close();
    }
  }

  /**
   * Doubles each single quote for use inside a SQL literal, so it's becomes it''s.
   */
  public static String escapeSql(final String value)
  {
    return StringUtil.replace(value, "'", "''");
  }

  /**
   * Dispatches on the runtime type to the typed overloads. Null binds SQL NULL; only String, Date,
   * Double, Float and Integer are accepted; any other type throws SQLException.
   */
  public static void set(final PreparedStatement statement, 
        final int position, final Object value) throws SQLException
  {
    if (value == null)
    {
      statement.setNull(position, Types.NULL);
    }
    else if (value instanceof String)
    {
      set(statement, position, (String)value);
    }
    else if (value instanceof Date)
    {
      set(statement, position, (Date)value);
    }
    else if (value instanceof Double)
    {
      set(statement, position, (Double)value);    
    }
    else if (value instanceof Float)
    {
      // Float goes straight to setFloat; the value is known to be non-null in this branch.
      statement.setFloat(position, (Float)value);
    }
    else if (value instanceof Integer)
    {
      set(statement, position, (Integer)value);      
    }
    else
    {
      throw new SQLException("Not supported type " + 
            value.getClass().getName());
    }
  }
  
  /**
   * The boxed overloads bind a typed SQL NULL for null, while the primitive int overload further
   * down cannot receive null.
   */
  public static void set(final PreparedStatement statement, 
        final int position, final Integer value) throws SQLException
  {
    if (value == null)
    {
      statement.setNull(position, Types.INTEGER);
    }
    else
    {
      statement.setInt(position, value);
    }
  }
  
  public static void set(final PreparedStatement statement, 
        final int position, final Double value) throws SQLException
  {
    if (value == null)
    {
      statement.setNull(position, Types.DOUBLE);      
    }
    else
    {
      statement.setDouble(position, value);
    }
  }
  
  /**
   * Binds a Timestamp built from the epoch milliseconds, so the time of day is kept; a null still
   * declares the type as DATE.
   */
  public static void set(final PreparedStatement statement,
        final int position, final Date value) throws SQLException
  {
    if (value == null)
    {
      statement.setNull(position, Types.DATE);
    }
    else
    {
      statement.setTimestamp(position, new Timestamp(value.getTime()));
    }
  }

  /**
   * Binds each element from position onward and returns the index after the last one: position 2
   * with three values binds 2, 3 and 4 and returns 5. An empty collection returns position
   * unchanged.
   */
  public static int set(final PreparedStatement statement, int position,
        final Collection<? extends Object> values) throws SQLException
  {
    if (CollectionUtil.isEmpty(values))
    {
      return position;
    }

    for (final Object value : values)
    {
      set(statement, position++, value);
    }
    return position;
  }

  public static int set(final PreparedStatement statement, final int position,
        final Object... values) throws SQLException
  {
    // A null or empty varargs array binds nothing and returns position, so the result is always
    // the next free index.
    if (values == null || values.length == 0)
    {
      return position;
    }

    int pos = position;
    for (final Object value : values)
    {
      set(statement, pos++, value);
    }
    return pos;
  }

  public static void set(final PreparedStatement statement,
        final int position, final int value) throws SQLException
  {
    statement.setInt(position, value);
  }

  public static void set(final PreparedStatement statement,
        final int position, final String value) throws SQLException
  {
    if (value == null)
    {
      statement.setNull(position, Types.VARCHAR);
    }
    else
    {
      statement.setString(position, value);
    }
  }

  /**
   * Builds a parenthesised list of amount placeholders: 3 gives (?,?,?), and 0 or a negative
   * amount gives ().
   */
  public static String generateIn(final int amount)
  {
    final StringBuilder buffer = new StringBuilder();
    buffer.append("(");
    for (int i = 0; i < amount; i ++)
    {
      if (i > 0)
      {
        buffer.append(",");
      }
      buffer.append("?");
    }
    buffer.append(")");
    return buffer.toString();
  }
}
