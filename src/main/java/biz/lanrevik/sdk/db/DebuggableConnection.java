/*
 * Forwards every Connection method to one wrapped connection and adds bookkeeping on the side.
 * Each prepareStatement and prepareCall variant first sends its SQL through track, which clears
 * onlyForSelect at the first string that does not start with SELECT; createStatement and nativeSQL
 * skip this check. The commit, rollback and close action lists run in registration order and stop
 * at the first exception. commitDone turns true after the first commit that returns. sqlAmount
 * changes only through incrementUsage, which callers must invoke themselves.
 */
package biz.lanrevik.sdk.db;

import biz.lanrevik.sdk.db.helpers.IConnectionAction;
import biz.lanrevik.sdk.util.StringUtil;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Wraps a connection. It counts the statements made through StatementFactory, tells whether every
 * SQL prepared through it was a SELECT and whether a commit was done, and runs the actions
 * registered for commit, rollback and close before them.
 */
public class DebuggableConnection implements Connection
{
    /**
     * Supplied by the caller and only handed back by getSessionId; nothing here checks it for null
     * or uniqueness.
     */
    private final String sessionId;
    
    /**
     * All JDBC work goes to this connection; the wrapper never opens or replaces it.
     */
    private final Connection connection;
    
    /**
     * Used only as the toString prefix; may be null.
     */
    private final String dbType;
    
    /**
     * Wall-clock milliseconds taken when the wrapper is built, not when the wrapped connection was
     * opened.
     */
    private final long createdAt = System.currentTimeMillis();
    
    /**
     * Counts incrementUsage calls only; preparing statements here does not raise it, and it is
     * never reset.
     */
    private int sqlAmount;
    
    /**
     * Starts true, so a connection that prepared nothing counts as select-only; once false it
     * never returns to true.
     */
    private boolean onlyForSelect = true;
    
    /**
     * Set only after the wrapped commit returns and never reset, so it stays true through later
     * rollbacks.
     */
    private boolean commitDone;
    
    /**
     * ArrayLists keep registration order and allow duplicates, and nothing clears them, so each
     * registered action runs again on every later commit, rollback or close.
     */
    private final Collection<IConnectionAction> actionsCommit = new ArrayList<IConnectionAction>();
    
    private final Collection<IConnectionAction> actionsRollback = new ArrayList<IConnectionAction>();
    
    private final Collection<IConnectionAction> actionsClose = new ArrayList<IConnectionAction>();
    
    public DebuggableConnection( final String sessionId, final Connection connection, final String dbType )
    {
        this.sessionId = sessionId;
        this.connection = connection;
        this.dbType = dbType;
    }
    
    /**
     * Leaves dbType null, so toString shows only the wrapped connection.
     */
    public DebuggableConnection( final String sessionId, final Connection connection )
    {
        this( sessionId, connection, null );
    }
    
    public String getSessionId()
    {
        return this.sessionId;
    }
    
    public long getCreatedAt()
    {
        return this.createdAt;
    }
    
    public void incrementUsage()
    {
        this.sqlAmount++;
    }
    
    public int getSqlAmount()
    {
        return this.sqlAmount;
    }
    
    /**
     * True if nothing has been prepared yet or if every prepared SQL began with SELECT.
     */
    public boolean wasOnlyForSelect()
    {
        return this.onlyForSelect;
    }
    
    public boolean commitDone()
    {
        return this.commitDone;
    }
    
    public void addActionCommit( final IConnectionAction action )
    {
        this.actionsCommit.add( action );
    }
    
    public void addActionRollback( final IConnectionAction action )
    {
        this.actionsRollback.add( action );
    }
    
    public void addActionClose( final IConnectionAction action )
    {
        this.actionsClose.add( action );
    }
    
    /**
     * Runs the actions in order; an unchecked exception from one stops the loop, so the remaining
     * actions and the JDBC call that follows are skipped.
     */
    private static void execute( final Collection<IConnectionAction> actions )
    {
        for ( final IConnectionAction action : actions )
        {
            action.execute();
        }
    }
    
    /**
     * Example: " select * from t" trims and uppercases to "SELECT * FROM T", so the flag stays;
     * "update t set a=1" or "WITH x AS (...) SELECT ..." turns it false, while "SELECT ... FOR
     * UPDATE" passes the prefix test. Returning sql lets the prepare methods call it inline, and a
     * null sql throws NullPointerException here, before the driver sees it.
     */
    private String track( final String sql )
    {
        this.onlyForSelect = this.onlyForSelect && sql.trim().toUpperCase().startsWith( "SELECT" );
        return sql;
    }
    
    @Override
    public String toString()
    {
        // Example: dbType "main" gives "main " followed by the wrapped connection's toString; a
        // null or empty dbType gives the wrapped connection's toString alone.
        return ( StringUtil.notEmpty( this.dbType ) ? this.dbType + " " : "" ) + this.connection;
    }
    
    @Override
    public <T> T unwrap( final Class<T> iface ) throws SQLException
    {
        return this.connection.unwrap( iface );
    }
    
    @Override
    public boolean isWrapperFor( final Class<?> iface ) throws SQLException
    {
        return this.connection.isWrapperFor( iface );
    }
    
    @Override
    public Statement createStatement() throws SQLException
    {
        // Plain statements bypass track, so SQL run through them never affects wasOnlyForSelect.
        return this.connection.createStatement();
    }
    
    @Override
    public PreparedStatement prepareStatement( final String sql ) throws SQLException
    {
        // track runs before the driver call, so a non-SELECT string clears the flag even when
        // preparing then throws.
        return this.connection.prepareStatement( this.track( sql ) );
    }
    
    @Override
    public CallableStatement prepareCall( final String sql ) throws SQLException
    {
        return this.connection.prepareCall( this.track( sql ) );
    }
    
    @Override
    public String nativeSQL( final String sql ) throws SQLException
    {
        // Only translates text and prepares nothing, so it is not tracked.
        return this.connection.nativeSQL( sql );
    }
    
    @Override
    public void setAutoCommit( final boolean autoCommit ) throws SQLException
    {
        // With autocommit on, the driver commits each statement itself and this commit method is
        // not reached, so commitDone stays false and the commit actions do not run.
        this.connection.setAutoCommit( autoCommit );
    }
    
    @Override
    public boolean getAutoCommit() throws SQLException
    {
        return this.connection.getAutoCommit();
    }
    
    @Override
    public void commit() throws SQLException
    {
        // Commit actions run while the transaction is still open; if an action or the wrapped
        // commit throws, commitDone keeps its old value.
        execute( this.actionsCommit );
        this.connection.commit();
        this.commitDone = true;
    }
    
    @Override
    public void rollback() throws SQLException
    {
        // Rollback actions run first, and commitDone is left as it was.
        execute( this.actionsRollback );
        this.connection.rollback();
    }
    
    @Override
    public void close() throws SQLException
    {
        // Close actions run on every call, even when the connection is already closed, because
        // nothing checks isClosed first.
        execute( this.actionsClose );
        this.connection.close();
    }
    
    @Override
    public boolean isClosed() throws SQLException
    {
        // Reports the wrapped connection's state; running the close actions does not change it.
        return this.connection.isClosed();
    }
    
    @Override
    public DatabaseMetaData getMetaData() throws SQLException
    {
        return this.connection.getMetaData();
    }
    
    @Override
    public void setReadOnly( final boolean readOnly ) throws SQLException
    {
        this.connection.setReadOnly( readOnly );
    }
    
    @Override
    public boolean isReadOnly() throws SQLException
    {
        return this.connection.isReadOnly();
    }
    
    @Override
    public void setCatalog( final String catalog ) throws SQLException
    {
        this.connection.setCatalog( catalog );
    }
    
    @Override
    public String getCatalog() throws SQLException
    {
        return this.connection.getCatalog();
    }
    
    @Override
    public void setTransactionIsolation( final int level ) throws SQLException
    {
        this.connection.setTransactionIsolation( level );
    }
    
    @Override
    public int getTransactionIsolation() throws SQLException
    {
        return this.connection.getTransactionIsolation();
    }
    
    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        return this.connection.getWarnings();
    }
    
    @Override
    public void clearWarnings() throws SQLException
    {
        this.connection.clearWarnings();
    }
    
    @Override
    public Statement createStatement( final int resultSetType, final int resultSetConcurrency ) throws SQLException
    {
        return this.connection.createStatement( resultSetType, resultSetConcurrency );
    }
    
    @Override
    public PreparedStatement prepareStatement( final String sql, final int resultSetType, final int resultSetConcurrency ) throws SQLException
    {
        return this.connection.prepareStatement( this.track( sql ), resultSetType, resultSetConcurrency );
    }
    
    @Override
    public CallableStatement prepareCall( final String sql, final int resultSetType, final int resultSetConcurrency ) throws SQLException
    {
        return this.connection.prepareCall( this.track( sql ), resultSetType, resultSetConcurrency );
    }
    
    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        return this.connection.getTypeMap();
    }
    
    @Override
    public void setTypeMap( final Map<String, Class<?>> map ) throws SQLException
    {
        this.connection.setTypeMap( map );
    }
    
    @Override
    public void setHoldability( final int holdability ) throws SQLException
    {
        this.connection.setHoldability( holdability );
    }
    
    @Override
    public int getHoldability() throws SQLException
    {
        return this.connection.getHoldability();
    }
    
    @Override
    public Savepoint setSavepoint() throws SQLException
    {
        return this.connection.setSavepoint();
    }
    
    @Override
    public Savepoint setSavepoint( final String name ) throws SQLException
    {
        return this.connection.setSavepoint( name );
    }
    
    @Override
    public void rollback( final Savepoint savepoint ) throws SQLException
    {
        // Rolling back to a savepoint goes straight to the driver and runs no rollback actions.
        this.connection.rollback( savepoint );
    }
    
    @Override
    public void releaseSavepoint( final Savepoint savepoint ) throws SQLException
    {
        this.connection.releaseSavepoint( savepoint );
    }
    
    @Override
    public Statement createStatement( final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability ) throws SQLException
    {
        return this.connection.createStatement( resultSetType, resultSetConcurrency, resultSetHoldability );
    }
    
    @Override
    public PreparedStatement prepareStatement( final String sql, final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability ) throws SQLException
    {
        return this.connection.prepareStatement( this.track( sql ), resultSetType, resultSetConcurrency, resultSetHoldability );
    }
    
    @Override
    public CallableStatement prepareCall( final String sql, final int resultSetType, final int resultSetConcurrency, final int resultSetHoldability ) throws SQLException
    {
        return this.connection.prepareCall( this.track( sql ), resultSetType, resultSetConcurrency, resultSetHoldability );
    }
    
    @Override
    public PreparedStatement prepareStatement( final String sql, final int autoGeneratedKeys ) throws SQLException
    {
        // Key-returning forms are tracked too, so an INSERT prepared to return generated keys
        // clears the flag.
        return this.connection.prepareStatement( this.track( sql ), autoGeneratedKeys );
    }
    
    @Override
    public PreparedStatement prepareStatement( final String sql, final int[] columnIndexes ) throws SQLException
    {
        return this.connection.prepareStatement( this.track( sql ), columnIndexes );
    }
    
    @Override
    public PreparedStatement prepareStatement( final String sql, final String[] columnNames ) throws SQLException
    {
        return this.connection.prepareStatement( this.track( sql ), columnNames );
    }
    
    @Override
    public Clob createClob() throws SQLException
    {
        return this.connection.createClob();
    }
    
    @Override
    public Blob createBlob() throws SQLException
    {
        return this.connection.createBlob();
    }
    
    @Override
    public NClob createNClob() throws SQLException
    {
        return this.connection.createNClob();
    }
    
    @Override
    public SQLXML createSQLXML() throws SQLException
    {
        return this.connection.createSQLXML();
    }
    
    @Override
    public boolean isValid( final int timeout ) throws SQLException
    {
        return this.connection.isValid( timeout );
    }
    
    @Override
    public void setClientInfo( final String name, final String value ) throws SQLClientInfoException
    {
        // The interface narrows this to SQLClientInfoException, which the driver's exception
        // already is.
        this.connection.setClientInfo( name, value );
    }
    
    @Override
    public void setClientInfo( final Properties properties ) throws SQLClientInfoException
    {
        this.connection.setClientInfo( properties );
    }
    
    @Override
    public String getClientInfo( final String name ) throws SQLException
    {
        return this.connection.getClientInfo( name );
    }
    
    @Override
    public Properties getClientInfo() throws SQLException
    {
        return this.connection.getClientInfo();
    }
    
    @Override
    public Array createArrayOf( final String typeName, final Object[] elements ) throws SQLException
    {
        return this.connection.createArrayOf( typeName, elements );
    }
    
    @Override
    public Struct createStruct( final String typeName, final Object[] attributes ) throws SQLException
    {
        return this.connection.createStruct( typeName, attributes );
    }
    
    @Override
    public void setSchema( final String schema ) throws SQLException
    {
        this.connection.setSchema( schema );
    }
    
    @Override
    public String getSchema() throws SQLException
    {
        return this.connection.getSchema();
    }
    
    @Override
    public void abort( final Executor executor ) throws SQLException
    {
        // abort goes straight to the driver and skips the close actions that close would run.
        this.connection.abort( executor );
    }
    
    @Override
    public void setNetworkTimeout( final Executor executor, final int milliseconds ) throws SQLException
    {
        this.connection.setNetworkTimeout( executor, milliseconds );
    }
    
    @Override
    public int getNetworkTimeout() throws SQLException
    {
        return this.connection.getNetworkTimeout();
    }
}
