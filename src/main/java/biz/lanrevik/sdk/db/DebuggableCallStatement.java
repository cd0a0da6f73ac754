/*
 * Implements CallableStatement by forwarding every OUT-parameter registration, every indexed or
 * named getter and every named setter, unchanged, to one statement prepared from the given
 * connection and SQL. That same object is handed to the DebuggableStatement constructor, so this
 * class and its superclass act on one driver statement and share its parameter and result state.
 * Execution and indexed setters are not declared here and come from the superclass. Nothing in
 * this class records, converts or checks arguments, so return values, nulls and SQLExceptions are
 * the driver's own. The usual order is construct, register OUT parameters, set inputs, execute,
 * then read outputs with the getters here.
 */
package biz.lanrevik.sdk.db;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * DebuggableStatement over a callable statement.
 */
public class DebuggableCallStatement extends DebuggableStatement implements CallableStatement
{
    /**
     * Final and never closed or replaced in this class; every method below reads or writes through
     * it, so once the statement is closed they all fail with the driver's SQLException.
     */
    private final CallableStatement callStatement;
    
    /**
     * Asks conn for a callable statement; when conn is a DebuggableConnection, its prepareCall
     * first runs the SELECT prefix check, so a call string such as "{call p(?)}" marks that
     * connection as not select-only. If preparing throws, no wrapper is created.
     */
    public DebuggableCallStatement( final Connection conn, final String sql ) throws SQLException
    {
        this( conn, sql, conn.prepareCall( sql ) );
    }
    
    /**
     * A this(...) call must come first in a constructor, so the prepared statement can only be
     * shared by passing it in as an argument; it then goes both to super and to the field, keeping
     * a single driver statement behind both.
     */
    private DebuggableCallStatement( final Connection conn, final String sql, final CallableStatement callStatement )
    {
        super( conn, sql, callStatement );
        this.callStatement = callStatement;
    }
    
    @Override
    public void registerOutParameter( final int parameterIndex, final int sqlType ) throws SQLException
    {
        // OUT slots must be registered before execution so the driver knows which SQL type to read
        // back; indexes are 1-based, so the first ? is 1.
        this.callStatement.registerOutParameter( parameterIndex, sqlType );
    }
    
    @Override
    public void registerOutParameter( final int parameterIndex, final int sqlType, final int scale ) throws SQLException
    {
        // The scale form is for DECIMAL and NUMERIC outputs: with scale 2 the value is read back
        // with two digits after the point.
        this.callStatement.registerOutParameter( parameterIndex, sqlType, scale );
    }
    
    @Override
    public boolean wasNull() throws SQLException
    {
        // Refers to the last value read by a getter on the wrapped statement, so it only means
        // something right after that getter and before the next one.
        return this.callStatement.wasNull();
    }
    
    @Override
    public String getString( final int parameterIndex ) throws SQLException
    {
        // Indexed getters read OUT values after execution; asking for a parameter that was never
        // registered as OUT is reported by the driver, not checked here.
        return this.callStatement.getString( parameterIndex );
    }
    
    @Override
    public boolean getBoolean( final int parameterIndex ) throws SQLException
    {
        // Primitive getters return false or 0 for SQL NULL, so callers must ask wasNull to tell a
        // real false or 0 from a missing value.
        return this.callStatement.getBoolean( parameterIndex );
    }
    
    @Override
    public byte getByte( final int parameterIndex ) throws SQLException
    {
        return this.callStatement.getByte( parameterIndex );
    }
    
    @Override
    public short getShort( final int parameterIndex ) throws SQLException
    {
        return this.callStatement.getShort( parameterIndex );
    }
    
    @Override
    public int getInt( final int parameterIndex ) throws SQLException
    {
        return this.callStatement.getInt( parameterIndex );
    }
    
    @Override
    public long getLong( final int parameterIndex ) throws SQLException
    {
        return this.callStatement.getLong( parameterIndex );
    }
    
    @Override
    public float getFloat( final int parameterIndex ) throws SQLException
    {
        return this.callStatement.getFloat( parameterIndex );
    }
    
    @Override
    public double getDouble( final int parameterIndex ) throws SQLException
    {
        return this.callStatement.getDouble( parameterIndex );
    }
    
    @Override
    public BigDecimal getBigDecimal( final int parameterIndex, final int scale ) throws SQLException
    {
        // This two-argument form is the deprecated JDBC variant that applies a scale on read; the
        // interface still declares it, so it is forwarded like the rest.
        return this.callStatement.getBigDecimal( parameterIndex, scale );
    }
    
    @Override
    public byte[] getBytes( final int parameterIndex ) throws SQLException
    {
        // Returns the driver's byte array for binary outputs, or null for SQL NULL.
        return this.callStatement.getBytes( parameterIndex );
    }
    
    @Override
    public Date getDate( final int parameterIndex ) throws SQLException
    {
        // Date holds no time of day and Time holds no date; getTimestamp keeps both and also
        // fractional seconds.
        return this.callStatement.getDate( parameterIndex );
    }
    
    @Override
    public Time getTime( final int parameterIndex ) throws SQLException
    {
        return this.callStatement.getTime( parameterIndex );
    }
    
    @Override
    public Timestamp getTimestamp( final int parameterIndex ) throws SQLException
    {
        return this.callStatement.getTimestamp( parameterIndex );
    }
    
    @Override
    public Object getObject( final int parameterIndex ) throws SQLException
    {
        // Without a map or a target class the driver picks its default Java type for the
        // parameter's SQL type, e.g. a registered INTEGER comes back as Integer.
        return this.callStatement.getObject( parameterIndex );
    }
    
    @Override
    public BigDecimal getBigDecimal( final int parameterIndex ) throws SQLException
    {
        return this.callStatement.getBigDecimal( parameterIndex );
    }
    
    @Override
    public Object getObject( final int parameterIndex, final Map<String, Class<?>> map ) throws SQLException
    {
        // Uses the given map for user-defined SQL types instead of the connection's own type map.
        return this.callStatement.getObject( parameterIndex, map );
    }
    
    @Override
    public Ref getRef( final int parameterIndex ) throws SQLException
    {
        return this.callStatement.getRef( parameterIndex );
    }
    
    @Override
    public Blob getBlob( final int parameterIndex ) throws SQLException
    {
        // Blob, Clob and Array results are driver objects that JDBC keeps valid only for the
        // transaction they came from, so read them before commit or rollback.
        return this.callStatement.getBlob( parameterIndex );
    }
    
    @Override
    public Clob getClob( final int parameterIndex ) throws SQLException
    {
        return this.callStatement.getClob( parameterIndex );
    }
    
    @Override
    public Array getArray( final int parameterIndex ) throws SQLException
    {
        return this.callStatement.getArray( parameterIndex );
    }
    
    @Override
    public Date getDate( final int parameterIndex, final Calendar cal ) throws SQLException
    {
        // The Calendar forms build the value in cal's time zone instead of the JVM default, which
        // matters when the database stores no zone.
        return this.callStatement.getDate( parameterIndex, cal );
    }
    
    @Override
    public Time getTime( final int parameterIndex, final Calendar cal ) throws SQLException
    {
        return this.callStatement.getTime( parameterIndex, cal );
    }
    
    @Override
    public Timestamp getTimestamp( final int parameterIndex, final Calendar cal ) throws SQLException
    {
        return this.callStatement.getTimestamp( parameterIndex, cal );
    }
    
    @Override
    public void registerOutParameter( final int parameterIndex, final int sqlType, final String typeName ) throws SQLException
    {
        // typeName names a user-defined or REF output type, which sqlType alone cannot identify.
        this.callStatement.registerOutParameter( parameterIndex, sqlType, typeName );
    }
    
    @Override
    public void registerOutParameter( final String parameterName, final int sqlType ) throws SQLException
    {
        // Named forms address parameters by their declared name instead of by position; a driver
        // may reject mixing named and indexed access on one statement.
        this.callStatement.registerOutParameter( parameterName, sqlType );
    }
    
    @Override
    public void registerOutParameter( final String parameterName, final int sqlType, final int scale ) throws SQLException
    {
        this.callStatement.registerOutParameter( parameterName, sqlType, scale );
    }
    
    @Override
    public void registerOutParameter( final String parameterName, final int sqlType, final String typeName ) throws SQLException
    {
        // Registering by name needs the same type information as registering by index; the driver
        // matches the name against the procedure's declared parameters.
        this.callStatement.registerOutParameter( parameterName, sqlType, typeName );
    }
    
    @Override
    public URL getURL( final int parameterIndex ) throws SQLException
    {
        return this.callStatement.getURL( parameterIndex );
    }
    
    @Override
    public void setURL( final String parameterName, final URL val ) throws SQLException
    {
        // Named setters call the wrapped statement directly and pass through no
        // DebuggableStatement method, so only what the wrapped statement does with the value
        // applies.
        this.callStatement.setURL( parameterName, val );
    }
    
    @Override
    public void setNull( final String parameterName, final int sqlType ) throws SQLException
    {
        // setNull needs the SQL type because a null Java value carries none; the typeName form
        // covers user-defined and REF types.
        this.callStatement.setNull( parameterName, sqlType );
    }
    
    @Override
    public void setBoolean( final String parameterName, final boolean x ) throws SQLException
    {
        this.callStatement.setBoolean( parameterName, x );
    }
    
    @Override
    public void setByte( final String parameterName, final byte x ) throws SQLException
    {
        this.callStatement.setByte( parameterName, x );
    }
    
    @Override
    public void setShort( final String parameterName, final short x ) throws SQLException
    {
        this.callStatement.setShort( parameterName, x );
    }
    
    @Override
    public void setInt( final String parameterName, final int x ) throws SQLException
    {
        this.callStatement.setInt( parameterName, x );
    }
    
    @Override
    public void setLong( final String parameterName, final long x ) throws SQLException
    {
        this.callStatement.setLong( parameterName, x );
    }
    
    @Override
    public void setFloat( final String parameterName, final float x ) throws SQLException
    {
        this.callStatement.setFloat( parameterName, x );
    }
    
    @Override
    public void setDouble( final String parameterName, final double x ) throws SQLException
    {
        this.callStatement.setDouble( parameterName, x );
    }
    
    @Override
    public void setBigDecimal( final String parameterName, final BigDecimal x ) throws SQLException
    {
        // Value objects go to the driver by reference; this class neither copies nor converts
        // them.
        this.callStatement.setBigDecimal( parameterName, x );
    }
    
    @Override
    public void setString( final String parameterName, final String x ) throws SQLException
    {
        this.callStatement.setString( parameterName, x );
    }
    
    @Override
    public void setBytes( final String parameterName, final byte[] x ) throws SQLException
    {
        this.callStatement.setBytes( parameterName, x );
    }
    
    @Override
    public void setDate( final String parameterName, final Date x ) throws SQLException
    {
        // Without a Calendar the driver uses the JVM default time zone to build the SQL value.
        this.callStatement.setDate( parameterName, x );
    }
    
    @Override
    public void setTime( final String parameterName, final Time x ) throws SQLException
    {
        this.callStatement.setTime( parameterName, x );
    }
    
    @Override
    public void setTimestamp( final String parameterName, final Timestamp x ) throws SQLException
    {
        // Timestamp keeps the fractional seconds that setTime would drop.
        this.callStatement.setTimestamp( parameterName, x );
    }
    
    @Override
    public void setAsciiStream( final String parameterName, final InputStream x, final int length ) throws SQLException
    {
        // The driver may read x only at execution, so the caller must keep it open until then;
        // length gives how many bytes to take from it.
        this.callStatement.setAsciiStream( parameterName, x, length );
    }
    
    @Override
    public void setBinaryStream( final String parameterName, final InputStream x, final int length ) throws SQLException
    {
        this.callStatement.setBinaryStream( parameterName, x, length );
    }
    
    @Override
    public void setObject( final String parameterName, final Object x, final int targetSqlType, final int scale ) throws SQLException
    {
        // scale counts digits after the point for DECIMAL and NUMERIC targets, and gives the
        // length for stream or Reader values.
        this.callStatement.setObject( parameterName, x, targetSqlType, scale );
    }
    
    @Override
    public void setObject( final String parameterName, final Object x, final int targetSqlType ) throws SQLException
    {
        this.callStatement.setObject( parameterName, x, targetSqlType );
    }
    
    @Override
    public void setObject( final String parameterName, final Object x ) throws SQLException
    {
        // With no target type the SQL type is chosen from the Java class of x, e.g. an Integer is
        // sent as INTEGER.
        this.callStatement.setObject( parameterName, x );
    }
    
    @Override
    public void setCharacterStream( final String parameterName, final Reader reader, final int length ) throws SQLException
    {
        this.callStatement.setCharacterStream( parameterName, reader, length );
    }
    
    @Override
    public void setDate( final String parameterName, final Date x, final Calendar cal ) throws SQLException
    {
        // cal gives the time zone used to turn x into the stored value.
        this.callStatement.setDate( parameterName, x, cal );
    }
    
    @Override
    public void setTime( final String parameterName, final Time x, final Calendar cal ) throws SQLException
    {
        this.callStatement.setTime( parameterName, x, cal );
    }
    
    @Override
    public void setTimestamp( final String parameterName, final Timestamp x, final Calendar cal ) throws SQLException
    {
        this.callStatement.setTimestamp( parameterName, x, cal );
    }
    
    @Override
    public void setNull( final String parameterName, final int sqlType, final String typeName ) throws SQLException
    {
        this.callStatement.setNull( parameterName, sqlType, typeName );
    }
    
    @Override
    public String getString( final String parameterName ) throws SQLException
    {
        // Named getters read the same OUT values as the indexed ones and follow the same NULL
        // rules for primitives.
        return this.callStatement.getString( parameterName );
    }
    
    @Override
    public boolean getBoolean( final String parameterName ) throws SQLException
    {
        return this.callStatement.getBoolean( parameterName );
    }
    
    @Override
    public byte getByte( final String parameterName ) throws SQLException
    {
        return this.callStatement.getByte( parameterName );
    }
    
    @Override
    public short getShort( final String parameterName ) throws SQLException
    {
        return this.callStatement.getShort( parameterName );
    }
    
    @Override
    public int getInt( final String parameterName ) throws SQLException
    {
        return this.callStatement.getInt( parameterName );
    }
    
    @Override
    public long getLong( final String parameterName ) throws SQLException
    {
        return this.callStatement.getLong( parameterName );
    }
    
    @Override
    public float getFloat( final String parameterName ) throws SQLException
    {
        return this.callStatement.getFloat( parameterName );
    }
    
    @Override
    public double getDouble( final String parameterName ) throws SQLException
    {
        return this.callStatement.getDouble( parameterName );
    }
    
    @Override
    public byte[] getBytes( final String parameterName ) throws SQLException
    {
        return this.callStatement.getBytes( parameterName );
    }
    
    @Override
    public Date getDate( final String parameterName ) throws SQLException
    {
        return this.callStatement.getDate( parameterName );
    }
    
    @Override
    public Time getTime( final String parameterName ) throws SQLException
    {
        return this.callStatement.getTime( parameterName );
    }
    
    @Override
    public Timestamp getTimestamp( final String parameterName ) throws SQLException
    {
        return this.callStatement.getTimestamp( parameterName );
    }
    
    @Override
    public Object getObject( final String parameterName ) throws SQLException
    {
        return this.callStatement.getObject( parameterName );
    }
    
    @Override
    public BigDecimal getBigDecimal( final String parameterName ) throws SQLException
    {
        return this.callStatement.getBigDecimal( parameterName );
    }
    
    @Override
    public Object getObject( final String parameterName, final Map<String, Class<?>> map ) throws SQLException
    {
        // map applies only to this read; the connection's type map is left unchanged.
        return this.callStatement.getObject( parameterName, map );
    }
    
    @Override
    public Ref getRef( final String parameterName ) throws SQLException
    {
        return this.callStatement.getRef( parameterName );
    }
    
    @Override
    public Blob getBlob( final String parameterName ) throws SQLException
    {
        return this.callStatement.getBlob( parameterName );
    }
    
    @Override
    public Clob getClob( final String parameterName ) throws SQLException
    {
        return this.callStatement.getClob( parameterName );
    }
    
    @Override
    public Array getArray( final String parameterName ) throws SQLException
    {
        return this.callStatement.getArray( parameterName );
    }
    
    @Override
    public Date getDate( final String parameterName, final Calendar cal ) throws SQLException
    {
        return this.callStatement.getDate( parameterName, cal );
    }
    
    @Override
    public Time getTime( final String parameterName, final Calendar cal ) throws SQLException
    {
        return this.callStatement.getTime( parameterName, cal );
    }
    
    @Override
    public Timestamp getTimestamp( final String parameterName, final Calendar cal ) throws SQLException
    {
        return this.callStatement.getTimestamp( parameterName, cal );
    }
    
    @Override
    public URL getURL( final String parameterName ) throws SQLException
    {
        // The driver throws SQLException if the stored value is not a well-formed URL.
        return this.callStatement.getURL( parameterName );
    }
    
    @Override
    public RowId getRowId( final int parameterIndex ) throws SQLException
    {
        // RowId values come from the driver and only mean something to the database that issued
        // them.
        return this.callStatement.getRowId( parameterIndex );
    }
    
    @Override
    public RowId getRowId( final String parameterName ) throws SQLException
    {
        return this.callStatement.getRowId( parameterName );
    }
    
    @Override
    public void setRowId( final String parameterName, final RowId x ) throws SQLException
    {
        this.callStatement.setRowId( parameterName, x );
    }
    
    @Override
    public void setNString( final String parameterName, final String value ) throws SQLException
    {
        // The N-prefixed forms carry national-character data in the driver's national character
        // set.
        this.callStatement.setNString( parameterName, value );
    }
    
    @Override
    public void setNCharacterStream( final String parameterName, final Reader value, final long length ) throws SQLException
    {
        // Reader forms read characters, not bytes, so length here is a character count.
        this.callStatement.setNCharacterStream( parameterName, value, length );
    }
    
    @Override
    public void setNClob( final String parameterName, final NClob value ) throws SQLException
    {
        this.callStatement.setNClob( parameterName, value );
    }
    
    @Override
    public void setClob( final String parameterName, final Reader reader, final long length ) throws SQLException
    {
        this.callStatement.setClob( parameterName, reader, length );
    }
    
    @Override
    public void setBlob( final String parameterName, final InputStream inputStream, final long length ) throws SQLException
    {
        // With a length, the driver may fail when the source holds fewer bytes or characters than
        // length.
        this.callStatement.setBlob( parameterName, inputStream, length );
    }
    
    @Override
    public void setNClob( final String parameterName, final Reader reader, final long length ) throws SQLException
    {
        this.callStatement.setNClob( parameterName, reader, length );
    }
    
    @Override
    public NClob getNClob( final int parameterIndex ) throws SQLException
    {
        return this.callStatement.getNClob( parameterIndex );
    }
    
    @Override
    public NClob getNClob( final String parameterName ) throws SQLException
    {
        return this.callStatement.getNClob( parameterName );
    }
    
    @Override
    public void setSQLXML( final String parameterName, final SQLXML xmlObject ) throws SQLException
    {
        this.callStatement.setSQLXML( parameterName, xmlObject );
    }
    
    @Override
    public SQLXML getSQLXML( final int parameterIndex ) throws SQLException
    {
        return this.callStatement.getSQLXML( parameterIndex );
    }
    
    @Override
    public SQLXML getSQLXML( final String parameterName ) throws SQLException
    {
        return this.callStatement.getSQLXML( parameterName );
    }
    
    @Override
    public String getNString( final int parameterIndex ) throws SQLException
    {
        // getNString is the national-character counterpart of getString.
        return this.callStatement.getNString( parameterIndex );
    }
    
    @Override
    public String getNString( final String parameterName ) throws SQLException
    {
        return this.callStatement.getNString( parameterName );
    }
    
    @Override
    public Reader getNCharacterStream( final int parameterIndex ) throws SQLException
    {
        return this.callStatement.getNCharacterStream( parameterIndex );
    }
    
    @Override
    public Reader getNCharacterStream( final String parameterName ) throws SQLException
    {
        return this.callStatement.getNCharacterStream( parameterName );
    }
    
    @Override
    public Reader getCharacterStream( final int parameterIndex ) throws SQLException
    {
        return this.callStatement.getCharacterStream( parameterIndex );
    }
    
    @Override
    public Reader getCharacterStream( final String parameterName ) throws SQLException
    {
        return this.callStatement.getCharacterStream( parameterName );
    }
    
    @Override
    public void setBlob( final String parameterName, final Blob x ) throws SQLException
    {
        // The Blob and Clob forms pass existing driver objects, while the stream and Reader forms
        // let the driver build the value.
        this.callStatement.setBlob( parameterName, x );
    }
    
    @Override
    public void setClob( final String parameterName, final Clob x ) throws SQLException
    {
        this.callStatement.setClob( parameterName, x );
    }
    
    @Override
    public void setAsciiStream( final String parameterName, final InputStream x, final long length ) throws SQLException
    {
        // The long-length overloads mirror the int ones and accept sources longer than
        // Integer.MAX_VALUE.
        this.callStatement.setAsciiStream( parameterName, x, length );
    }
    
    @Override
    public void setBinaryStream( final String parameterName, final InputStream x, final long length ) throws SQLException
    {
        this.callStatement.setBinaryStream( parameterName, x, length );
    }
    
    @Override
    public void setCharacterStream( final String parameterName, final Reader reader, final long length ) throws SQLException
    {
        this.callStatement.setCharacterStream( parameterName, reader, length );
    }
    
    @Override
    public void setAsciiStream( final String parameterName, final InputStream x ) throws SQLException
    {
        // The forms without a length read until end of stream, so the size is not known before
        // execution.
        this.callStatement.setAsciiStream( parameterName, x );
    }
    
    @Override
    public void setBinaryStream( final String parameterName, final InputStream x ) throws SQLException
    {
        this.callStatement.setBinaryStream( parameterName, x );
    }
    
    @Override
    public void setCharacterStream( final String parameterName, final Reader reader ) throws SQLException
    {
        this.callStatement.setCharacterStream( parameterName, reader );
    }
    
    @Override
    public void setNCharacterStream( final String parameterName, final Reader value ) throws SQLException
    {
        this.callStatement.setNCharacterStream( parameterName, value );
    }
    
    @Override
    public void setClob( final String parameterName, final Reader reader ) throws SQLException
    {
        this.callStatement.setClob( parameterName, reader );
    }
    
    @Override
    public void setBlob( final String parameterName, final InputStream inputStream ) throws SQLException
    {
        this.callStatement.setBlob( parameterName, inputStream );
    }
    
    @Override
    public void setNClob( final String parameterName, final Reader reader ) throws SQLException
    {
        // Reader-based NClob without a length; the driver reads the reader to its end.
        this.callStatement.setNClob( parameterName, reader );
    }
    
    @Override
    public <T> T getObject( final int parameterIndex, final Class<T> type ) throws SQLException
    {
        // Asks the driver to convert to type, e.g. Integer.class or String.class; a conversion the
        // driver does not support comes back as SQLException.
        return this.callStatement.getObject( parameterIndex, type );
    }
    
    @Override
    public <T> T getObject( final String parameterName, final Class<T> type ) throws SQLException
    {
        // Same conversion addressed by parameter name, completing the interface's getters.
        return this.callStatement.getObject( parameterName, type );
    }
}
