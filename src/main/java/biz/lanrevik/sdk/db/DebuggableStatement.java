/*
 * Decorates a JDBC PreparedStatement so that every bound parameter is also kept in a map, which
 * lets toString rebuild the SQL with literal values in place of the placeholders. Every setter
 * forwards to the wrapped statement first and records the value only after that call returns, and
 * clearParameters empties both sides. The three parameterless execute methods time the wrapped
 * call and pass the rebuilt text with the elapsed milliseconds to LoggerSDK.perf. All other
 * methods, including the forms that take their own SQL string and executeBatch, simply forward
 * without logging. Construction also calls incrementUsage when the connection is a
 * DebuggableConnection.
 */
package biz.lanrevik.sdk.db;

import biz.lanrevik.sdk.log.LoggerSDK;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a prepared statement and remembers the values bound to it, so toString shows the SQL with
 * its values. execute, executeQuery and executeUpdate log that text with their time.
 */
public class DebuggableStatement implements PreparedStatement
{
    /**
     * The text the statement was prepared from; toString walks it character by character, and
     * nothing else in the class reads it.
     */
    private final String sql;
    
    /**
     * The driver statement that does all the real work; every JDBC call ends up here, and close
     * and cancel act on it alone.
     */
    private final PreparedStatement statement;
    
    /**
     * Bound values keyed by the 1-based parameter index, where a later set on the same index
     * replaces the earlier entry. setNull stores a null value, and because HashMap keeps null
     * values, containsKey still tells a null-bound index apart from one never bound.
     */
    private final Map<Integer, Object> values = new HashMap<Integer, Object>();
    
    /**
     * The statement is prepared on conn before the delegating constructor runs, since the
     * arguments of this(...) are evaluated first; if prepareStatement throws, no object is made
     * and incrementUsage is never called.
     */
    public DebuggableStatement( final Connection conn, final String sql ) throws SQLException
    {
        this( conn, sql, conn.prepareStatement( sql ) );
    }
    
    /**
     * Accepts a statement prepared elsewhere; nothing checks that sql matches it, and toString and
     * the log print sql, not what the driver holds.
     */
    protected DebuggableStatement( final Connection conn, final String sql, final PreparedStatement statement )
    {
        // Only a DebuggableConnection gets incrementUsage; for any other Connection the check is
        // skipped and construction only stores the two fields.
        if ( conn instanceof DebuggableConnection )
        {
            ( ( DebuggableConnection ) conn ).incrementUsage();
        }
        this.sql = sql;
        this.statement = statement;
    }
    
    /**
     * Called by each setter after the driver accepted the value, so a set that throws leaves the
     * previous entry for that index unchanged.
     */
    private void bind( final int parameterIndex, final Object value )
    {
        this.values.put( parameterIndex, value );
    }
    
    /**
     * The end time is read after the driver call returns, so an execute that throws is never
     * logged; the message is toString at that moment, with the values bound then.
     */
    private void log( final long start )
    {
        LoggerSDK.perf( System.currentTimeMillis() - start, this.toString() );
    }
    
    /**
     * Strings and dates are quoted as SQL literals, numbers stand as they are and null is NULL.
     */
    private static String format( final Object value )
    {
        if ( value == null )
        {
            return "NULL";
        }
        // Integer, Long, Double, BigDecimal and the other Number types print unquoted, e.g.
        // setInt(1, 42) shows 42 and setDouble(1, 1.5) shows 1.5.
        if ( value instanceof Number )
        {
            return value.toString();
        }
        // Everything else, including Boolean, streams and readers, is rendered from its toString,
        // passed through StatementUtil.escapeSql and wrapped in single quotes, so Boolean true
        // becomes 'true'.
        return "'" + StatementUtil.escapeSql( value.toString() ) + "'";
    }
    
    /**
     * The SQL with each bound ? replaced by its value; an unbound ? stays.
     */
    @Override
    public String toString()
    {
        // For "SELECT * FROM t WHERE a = ? AND b = ?" with only setInt(1, 7) called, the result is
        // "SELECT * FROM t WHERE a = 7 AND b = ?".
        final StringBuilder buffer = new StringBuilder();
        int index = 0;
        for ( final char c : this.sql.toCharArray() )
        {
            // index counts placeholders, not characters: the ++ sits to the right of &&, so it
            // runs only when c is '?', making the first ? index 1 and the second index 2.
            if ( c == '?' && this.values.containsKey( ++index ) )
            {
                // get returns null for an index bound by setNull, which format turns into NULL.
                buffer.append( format( this.values.get( index ) ) );
            }
            else
            {
                buffer.append( c );
            }
        }
        return buffer.toString();
    }
    
    @Override
    public <T> T unwrap( final Class<T> iface ) throws SQLException
    {
        // Answered by the driver's statement, not by this wrapper, as is isWrapperFor below.
        return this.statement.unwrap( iface );
    }
    
    @Override
    public boolean isWrapperFor( final Class<?> iface ) throws SQLException
    {
        return this.statement.isWrapperFor( iface );
    }
    
    /**
     * Runs the given text directly on the wrapped statement, with no timing and no log, and
     * toString still shows the prepared sql and its values.
     */
    @Override
    public ResultSet executeQuery( final String sql ) throws SQLException
    {
        return this.statement.executeQuery( sql );
    }
    
    /**
     * Like executeQuery(String), this bypasses timing and logging.
     */
    @Override
    public int executeUpdate( final String sql ) throws SQLException
    {
        return this.statement.executeUpdate( sql );
    }
    
    /**
     * Only the driver statement is closed; sql and values stay, so toString still works
     * afterwards.
     */
    @Override
    public void close() throws SQLException
    {
        this.statement.close();
    }
    
    @Override
    public int getMaxFieldSize() throws SQLException
    {
        return this.statement.getMaxFieldSize();
    }
    
    @Override
    public void setMaxFieldSize( final int max ) throws SQLException
    {
        this.statement.setMaxFieldSize( max );
    }
    
    @Override
    public int getMaxRows() throws SQLException
    {
        return this.statement.getMaxRows();
    }
    
    @Override
    public void setMaxRows( final int max ) throws SQLException
    {
        this.statement.setMaxRows( max );
    }
    
    @Override
    public void setEscapeProcessing( final boolean enable ) throws SQLException
    {
        this.statement.setEscapeProcessing( enable );
    }
    
    @Override
    public int getQueryTimeout() throws SQLException
    {
        return this.statement.getQueryTimeout();
    }
    
    @Override
    public void setQueryTimeout( final int seconds ) throws SQLException
    {
        this.statement.setQueryTimeout( seconds );
    }
    
    @Override
    public void cancel() throws SQLException
    {
        this.statement.cancel();
    }
    
    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        return this.statement.getWarnings();
    }
    
    @Override
    public void clearWarnings() throws SQLException
    {
        this.statement.clearWarnings();
    }
    
    @Override
    public void setCursorName( final String name ) throws SQLException
    {
        this.statement.setCursorName( name );
    }
    
    /**
     * Forwards the given text unlogged, like the other execute forms that take a String.
     */
    @Override
    public boolean execute( final String sql ) throws SQLException
    {
        return this.statement.execute( sql );
    }
    
    @Override
    public ResultSet getResultSet() throws SQLException
    {
        return this.statement.getResultSet();
    }
    
    @Override
    public int getUpdateCount() throws SQLException
    {
        return this.statement.getUpdateCount();
    }
    
    @Override
    public boolean getMoreResults() throws SQLException
    {
        return this.statement.getMoreResults();
    }
    
    @Override
    public void setFetchDirection( final int direction ) throws SQLException
    {
        this.statement.setFetchDirection( direction );
    }
    
    @Override
    public int getFetchDirection() throws SQLException
    {
        return this.statement.getFetchDirection();
    }
    
    @Override
    public void setFetchSize( final int rows ) throws SQLException
    {
        this.statement.setFetchSize( rows );
    }
    
    @Override
    public int getFetchSize() throws SQLException
    {
        return this.statement.getFetchSize();
    }
    
    @Override
    public int getResultSetConcurrency() throws SQLException
    {
        return this.statement.getResultSetConcurrency();
    }
    
    @Override
    public int getResultSetType() throws SQLException
    {
        return this.statement.getResultSetType();
    }
    
    /**
     * Queues raw text on the driver statement; nothing is recorded in values.
     */
    @Override
    public void addBatch( final String sql ) throws SQLException
    {
        this.statement.addBatch( sql );
    }
    
    @Override
    public void clearBatch() throws SQLException
    {
        this.statement.clearBatch();
    }
    
    /**
     * Runs the whole batch without timing or logging, unlike the three parameterless execute
     * methods.
     */
    @Override
    public int[] executeBatch() throws SQLException
    {
        return this.statement.executeBatch();
    }
    
    /**
     * Returns what the driver statement reports; this class does not keep the conn given to its
     * constructor.
     */
    @Override
    public Connection getConnection() throws SQLException
    {
        return this.statement.getConnection();
    }
    
    @Override
    public boolean getMoreResults( final int current ) throws SQLException
    {
        return this.statement.getMoreResults( current );
    }
    
    @Override
    public ResultSet getGeneratedKeys() throws SQLException
    {
        return this.statement.getGeneratedKeys();
    }
    
    /**
     * These variants with generated-key options also forward the raw text unlogged.
     */
    @Override
    public int executeUpdate( final String sql, final int autoGeneratedKeys ) throws SQLException
    {
        return this.statement.executeUpdate( sql, autoGeneratedKeys );
    }
    
    @Override
    public int executeUpdate( final String sql, final int[] columnIndexes ) throws SQLException
    {
        return this.statement.executeUpdate( sql, columnIndexes );
    }
    
    @Override
    public int executeUpdate( final String sql, final String[] columnNames ) throws SQLException
    {
        return this.statement.executeUpdate( sql, columnNames );
    }
    
    @Override
    public boolean execute( final String sql, final int autoGeneratedKeys ) throws SQLException
    {
        return this.statement.execute( sql, autoGeneratedKeys );
    }
    
    @Override
    public boolean execute( final String sql, final int[] columnIndexes ) throws SQLException
    {
        return this.statement.execute( sql, columnIndexes );
    }
    
    @Override
    public boolean execute( final String sql, final String[] columnNames ) throws SQLException
    {
        return this.statement.execute( sql, columnNames );
    }
    
    @Override
    public int getResultSetHoldability() throws SQLException
    {
        return this.statement.getResultSetHoldability();
    }
    
    @Override
    public boolean isClosed() throws SQLException
    {
        return this.statement.isClosed();
    }
    
    @Override
    public void setPoolable( final boolean poolable ) throws SQLException
    {
        this.statement.setPoolable( poolable );
    }
    
    @Override
    public boolean isPoolable() throws SQLException
    {
        return this.statement.isPoolable();
    }
    
    @Override
    public void closeOnCompletion() throws SQLException
    {
        this.statement.closeOnCompletion();
    }
    
    @Override
    public boolean isCloseOnCompletion() throws SQLException
    {
        return this.statement.isCloseOnCompletion();
    }
    
    /**
     * The start time is read before the call, so the logged figure covers driver execution only,
     * not reading rows from the returned ResultSet later.
     */
    @Override
    public ResultSet executeQuery() throws SQLException
    {
        final long start = System.currentTimeMillis();
        final ResultSet result = this.statement.executeQuery();
        // Logged only when the call returns normally; the ResultSet is handed back as the driver
        // gave it.
        this.log( start );
        return result;
    }
    
    @Override
    public int executeUpdate() throws SQLException
    {
        final long start = System.currentTimeMillis();
        // Same timing as executeQuery; the returned count does not appear in the log text.
        final int result = this.statement.executeUpdate();
        this.log( start );
        return result;
    }
    
    @Override
    public void setNull( final int parameterIndex, final int sqlType ) throws SQLException
    {
        this.statement.setNull( parameterIndex, sqlType );
        // Records null so toString prints NULL at this index instead of leaving the ?; sqlType is
        // passed only to the driver.
        this.bind( parameterIndex, null );
    }
    
    @Override
    public void setBoolean( final int parameterIndex, final boolean x ) throws SQLException
    {
        this.statement.setBoolean( parameterIndex, x );
        // The boolean is autoboxed to Boolean, which is not a Number, so it appears quoted, e.g.
        // 'true'.
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setByte( final int parameterIndex, final byte x ) throws SQLException
    {
        this.statement.setByte( parameterIndex, x );
        // byte and short box to Byte and Short, which are Numbers, so they print unquoted.
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setShort( final int parameterIndex, final short x ) throws SQLException
    {
        this.statement.setShort( parameterIndex, x );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setInt( final int parameterIndex, final int x ) throws SQLException
    {
        this.statement.setInt( parameterIndex, x );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setLong( final int parameterIndex, final long x ) throws SQLException
    {
        this.statement.setLong( parameterIndex, x );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setFloat( final int parameterIndex, final float x ) throws SQLException
    {
        this.statement.setFloat( parameterIndex, x );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setDouble( final int parameterIndex, final double x ) throws SQLException
    {
        this.statement.setDouble( parameterIndex, x );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setBigDecimal( final int parameterIndex, final BigDecimal x ) throws SQLException
    {
        // BigDecimal.toString may use exponent form, e.g. 1E+3, and that text is printed as is.
        this.statement.setBigDecimal( parameterIndex, x );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setString( final int parameterIndex, final String x ) throws SQLException
    {
        this.statement.setString( parameterIndex, x );
        // A null string is stored as null and prints NULL, the same as after setNull.
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setBytes( final int parameterIndex, final byte[] x ) throws SQLException
    {
        this.statement.setBytes( parameterIndex, x );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setDate( final int parameterIndex, final Date x ) throws SQLException
    {
        this.statement.setDate( parameterIndex, x );
        // java.sql.Date prints in yyyy-mm-dd form, so it appears as a quoted literal; Time and
        // Timestamp work the same way with their own formats.
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setTime( final int parameterIndex, final Time x ) throws SQLException
    {
        this.statement.setTime( parameterIndex, x );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setTimestamp( final int parameterIndex, final Timestamp x ) throws SQLException
    {
        this.statement.setTimestamp( parameterIndex, x );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setAsciiStream( final int parameterIndex, final InputStream x, final int length ) throws SQLException
    {
        this.statement.setAsciiStream( parameterIndex, x, length );
        // The stream object is recorded, not its content: format prints its toString quoted and
        // never reads from it, and length goes only to the driver.
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setUnicodeStream( final int parameterIndex, final InputStream x, final int length ) throws SQLException
    {
        this.statement.setUnicodeStream( parameterIndex, x, length );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setBinaryStream( final int parameterIndex, final InputStream x, final int length ) throws SQLException
    {
        this.statement.setBinaryStream( parameterIndex, x, length );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void clearParameters() throws SQLException
    {
        this.statement.clearParameters();
        // Both the driver parameters and the map are cleared, so every ? prints as itself until
        // values are bound again.
        this.values.clear();
    }
    
    @Override
    public void setObject( final int parameterIndex, final Object x, final int targetSqlType ) throws SQLException
    {
        // The value is recorded as given, so the log shows the Java value and not any conversion
        // the driver does for targetSqlType.
        this.statement.setObject( parameterIndex, x, targetSqlType );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setObject( final int parameterIndex, final Object x ) throws SQLException
    {
        this.statement.setObject( parameterIndex, x );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public boolean execute() throws SQLException
    {
        // Timed and logged like executeQuery; the boolean from the driver is returned unchanged.
        final long start = System.currentTimeMillis();
        final boolean result = this.statement.execute();
        this.log( start );
        return result;
    }
    
    @Override
    public void addBatch() throws SQLException
    {
        // Queues the current parameters on the driver without touching values, so the map keeps
        // the last set values and the next set overwrites them one index at a time.
        this.statement.addBatch();
    }
    
    @Override
    public void setCharacterStream( final int parameterIndex, final Reader reader, final int length ) throws SQLException
    {
        this.statement.setCharacterStream( parameterIndex, reader, length );
        this.bind( parameterIndex, reader );
    }
    
    @Override
    public void setRef( final int parameterIndex, final Ref x ) throws SQLException
    {
        this.statement.setRef( parameterIndex, x );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setBlob( final int parameterIndex, final Blob x ) throws SQLException
    {
        this.statement.setBlob( parameterIndex, x );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setClob( final int parameterIndex, final Clob x ) throws SQLException
    {
        this.statement.setClob( parameterIndex, x );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setArray( final int parameterIndex, final Array x ) throws SQLException
    {
        this.statement.setArray( parameterIndex, x );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        return this.statement.getMetaData();
    }
    
    @Override
    public void setDate( final int parameterIndex, final Date x, final Calendar cal ) throws SQLException
    {
        // The Calendar goes only to the driver; toString shows the Date without it.
        this.statement.setDate( parameterIndex, x, cal );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setTime( final int parameterIndex, final Time x, final Calendar cal ) throws SQLException
    {
        this.statement.setTime( parameterIndex, x, cal );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setTimestamp( final int parameterIndex, final Timestamp x, final Calendar cal ) throws SQLException
    {
        this.statement.setTimestamp( parameterIndex, x, cal );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setNull( final int parameterIndex, final int sqlType, final String typeName ) throws SQLException
    {
        this.statement.setNull( parameterIndex, sqlType, typeName );
        // Also recorded as null, so it prints NULL like the two-argument form.
        this.bind( parameterIndex, null );
    }
    
    @Override
    public void setURL( final int parameterIndex, final URL x ) throws SQLException
    {
        this.statement.setURL( parameterIndex, x );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        return this.statement.getParameterMetaData();
    }
    
    @Override
    public void setRowId( final int parameterIndex, final RowId x ) throws SQLException
    {
        this.statement.setRowId( parameterIndex, x );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setNString( final int parameterIndex, final String value ) throws SQLException
    {
        this.statement.setNString( parameterIndex, value );
        // Recorded like setString, so it appears quoted through escapeSql.
        this.bind( parameterIndex, value );
    }
    
    @Override
    public void setNCharacterStream( final int parameterIndex, final Reader value, final long length ) throws SQLException
    {
        this.statement.setNCharacterStream( parameterIndex, value, length );
        this.bind( parameterIndex, value );
    }
    
    @Override
    public void setNClob( final int parameterIndex, final NClob value ) throws SQLException
    {
        this.statement.setNClob( parameterIndex, value );
        this.bind( parameterIndex, value );
    }
    
    @Override
    public void setClob( final int parameterIndex, final Reader reader, final long length ) throws SQLException
    {
        this.statement.setClob( parameterIndex, reader, length );
        this.bind( parameterIndex, reader );
    }
    
    @Override
    public void setBlob( final int parameterIndex, final InputStream inputStream, final long length ) throws SQLException
    {
        this.statement.setBlob( parameterIndex, inputStream, length );
        this.bind( parameterIndex, inputStream );
    }
    
    @Override
    public void setNClob( final int parameterIndex, final Reader reader, final long length ) throws SQLException
    {
        this.statement.setNClob( parameterIndex, reader, length );
        this.bind( parameterIndex, reader );
    }
    
    @Override
    public void setSQLXML( final int parameterIndex, final SQLXML xmlObject ) throws SQLException
    {
        this.statement.setSQLXML( parameterIndex, xmlObject );
        this.bind( parameterIndex, xmlObject );
    }
    
    @Override
    public void setObject( final int parameterIndex, final Object x, final int targetSqlType, final int scaleOrLength ) throws SQLException
    {
        // targetSqlType and scaleOrLength reach only the driver; the map keeps x as given.
        this.statement.setObject( parameterIndex, x, targetSqlType, scaleOrLength );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setAsciiStream( final int parameterIndex, final InputStream x, final long length ) throws SQLException
    {
        this.statement.setAsciiStream( parameterIndex, x, length );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setBinaryStream( final int parameterIndex, final InputStream x, final long length ) throws SQLException
    {
        this.statement.setBinaryStream( parameterIndex, x, length );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setCharacterStream( final int parameterIndex, final Reader reader, final long length ) throws SQLException
    {
        this.statement.setCharacterStream( parameterIndex, reader, length );
        this.bind( parameterIndex, reader );
    }
    
    @Override
    public void setAsciiStream( final int parameterIndex, final InputStream x ) throws SQLException
    {
        this.statement.setAsciiStream( parameterIndex, x );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setBinaryStream( final int parameterIndex, final InputStream x ) throws SQLException
    {
        this.statement.setBinaryStream( parameterIndex, x );
        this.bind( parameterIndex, x );
    }
    
    @Override
    public void setCharacterStream( final int parameterIndex, final Reader reader ) throws SQLException
    {
        this.statement.setCharacterStream( parameterIndex, reader );
        this.bind( parameterIndex, reader );
    }
    
    @Override
    public void setNCharacterStream( final int parameterIndex, final Reader value ) throws SQLException
    {
        this.statement.setNCharacterStream( parameterIndex, value );
        this.bind( parameterIndex, value );
    }
    
    @Override
    public void setClob( final int parameterIndex, final Reader reader ) throws SQLException
    {
        this.statement.setClob( parameterIndex, reader );
        this.bind( parameterIndex, reader );
    }
    
    @Override
    public void setBlob( final int parameterIndex, final InputStream inputStream ) throws SQLException
    {
        this.statement.setBlob( parameterIndex, inputStream );
        this.bind( parameterIndex, inputStream );
    }
    
    /**
     * Last of the stream and reader setters; each of them records the object passed and never
     * reads from it.
     */
    @Override
    public void setNClob( final int parameterIndex, final Reader reader ) throws SQLException
    {
        this.statement.setNClob( parameterIndex, reader );
        this.bind( parameterIndex, reader );
    }
}
