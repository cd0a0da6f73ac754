/*
 * Builds a DBCP BasicDataSource from an IConnectionManagerParameters source and hands out pooled
 * connections wrapped in DebuggableConnection, logging each one. It also offers commit, rollback
 * and close helpers that work on any Connection. The pool is created in the constructor through
 * init. If the database type has no known driver, the pool stays null, startedCorrectly is false,
 * and each getConnection runs init again before failing. An exhausted pool can grow once per
 * request by a configured step. Static helpers also open unpooled connections and register commit,
 * rollback or close actions on wrapped ones.
 */
package biz.lanrevik.sdk.db;

import biz.lanrevik.sdk.db.helpers.IConnectionAction;
import biz.lanrevik.sdk.log.LoggerSDK;
import biz.lanrevik.sdk.util.ClassUtil;
import biz.lanrevik.sdk.util.StringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.dbcp.SQLNestedException;

public class DbConnectionManager
{
    private static final String   LOG_SECTION = "Connection manager";
    
    /**
     * Public tag that marks connection log messages, used by the static close helpers as well.
     */
    public static final String    LOG_PREFIX = "CONNECTION";
    
    /**
     * Null until init finds a driver for the configured type; getConnectionLogged runs init again
     * while it stays null.
     */
    private BasicDataSource       pooledDatasource;
    
    private IConnectionManagerParameters parameters;
    
    /**
     * True only after an init that found a driver; destroy closes the pool only in that case.
     */
    private boolean                      startedCorrectly = false;
    
    public DbConnectionManager( final IConnectionManagerParameters parameters )
    {
        this.parameters = parameters;
        // Null parameters fail at once with an unchecked exception, since init reads them
        // immediately.
        if ( this.parameters == null )
        {
            throw new RuntimeException( "The " + this.getClass().getName()
                    + " is not correctly configureted. The parameters are required" );
        }
        this.init();
    }
    
    private void init()
    {
        LoggerSDK.info( LoggerSDK.createMessage( LOG_SECTION, "Start up" ) );
        // The database type string picks the driver class. An unknown or null type yields null and
        // leaves the manager unstarted instead of throwing.
        String driverClassName = SqlUtil.retrieveDbDrvier( this.parameters.getDbConnectionManager() );
        if (driverClassName == null) {
            LoggerSDK.fatal(LoggerSDK.createMessage( LOG_SECTION, "DB not supported: " + this.parameters.getDbConnectionManager()));
        }
        if ( driverClassName != null )
        {
            LoggerSDK.info( LoggerSDK.createMessage( LOG_SECTION, "Connection driver: " + driverClassName ) );
            BasicDataSource pool = new BasicDataSource();
            pool.setDriverClassName( driverClassName );
            LoggerSDK.info( LoggerSDK.createMessage( LOG_SECTION, "Connection url: "
                    + this.parameters.getDbConnectionUrl() ) );
            pool.setUrl( this.parameters.getDbConnectionUrl() );
            LoggerSDK.info( LoggerSDK.createMessage( LOG_SECTION, "Connection user: "
                    + this.parameters.getDbConnectionUrlUser() ) );
            pool.setUsername( this.parameters.getDbConnectionUrlUser() );
            // Only whether a password is set is logged, never its value.
            LoggerSDK.info( LoggerSDK.createMessage( LOG_SECTION, "Connection password: "
                    + ( StringUtil.notEmpty( this.parameters.getDbConnectionUrlPassword() ) ? "[YES]" : "[N/A]" ) ) );
            pool.setPassword( this.parameters.getDbConnectionUrlPassword() );
            // The configured pool size sets the active limit, which getConnectionLogged may later
            // raise.
            pool.setMaxActive( this.parameters.getDbConnectionPoolSize() );
            pool.setMaxIdle( this.parameters.getDbConnectionPoolMaxIdle() );
            pool.setMinIdle( this.parameters.getDbConnectionPoolMin() );
            // The configured minimum serves as both the idle floor and the initial size.
            pool.setInitialSize( this.parameters.getDbConnectionPoolMin() );
            // The wait, eviction interval and evictable idle time are passed to DBCP as
            // milliseconds.
            pool.setMaxWait( this.parameters.getDbConnectionPoolMaxWait() );
            pool.setTimeBetweenEvictionRunsMillis( this.parameters.getDbConnectionPoolEvictionRuns() );
            pool.setMinEvictableIdleTimeMillis( this.parameters.getDbConnectionPoolRenewTime() );
            // Auto-commit is off for pooled connections, so work stays uncommitted until doCommit.
            // doCloseSimple warns when a changed connection closes without a commit.
            pool.setDefaultAutoCommit( false );
            this.pooledDatasource = pool;
        }
        this.startedCorrectly = driverClassName != null;
        LoggerSDK.info( LoggerSDK.createMessage( LOG_SECTION, "Startup done" ) );
    }
    
    /**
     * Hands out a pooled connection wrapped in DebuggableConnection; tryPoolIncrement allows one
     * pool growth when the pool is exhausted.
     */
    private Connection getConnectionLogged( final String sessionId, final boolean tryPoolIncrement )
            throws DbConnectionManagerException
    {
        try
        {
            // init is run again on each request for as long as no pool exists.
            if ( this.pooledDatasource == null )
            {
                this.init();
                if ( this.pooledDatasource == null )
                {
                    // Thrown into the catch below; since it is not a SQLNestedException, it is
                    // wrapped rather than retried.
                    throw new SQLException( "DB not supported: " + this.parameters.getDbConnectionManager() );
                }
            }
            // The wrapper records the session id and the database type alongside the pooled
            // connection.
            DebuggableConnection conn = new DebuggableConnection( sessionId,
                    this.pooledDatasource.getConnection(), this.parameters != null ? this.parameters.getDbConnectionManager() : "" );
            // Each request is logged with the session id, LOG_PREFIX, the connection's text and
            // ClassUtil.getParentCaller().
            LoggerSDK.info( LoggerSDK.createMessage( new String[] { conn.getSessionId(), LOG_PREFIX,
                    conn.toString() }, "Requested by: " + ClassUtil.getParentCaller() ) );
            return conn;
        }
        catch ( SQLException e )
        {
            Integer poolSizeIncrement = this.parameters.getDbConnectionPoolSizeIncrement();
            // Growth needs retries still allowed, a SQLNestedException whose message contains
            // "pool exhausted", and a non-null positive increment. Anything else is wrapped and
            // thrown.
            boolean tryToIncrement = tryPoolIncrement && e instanceof SQLNestedException
                && e.getMessage().indexOf( "pool exhausted" ) != -1 && poolSizeIncrement != null
                && poolSizeIncrement.intValue() > 0;
            if ( tryToIncrement )
            {
                try
                {
                    // Growth is permanent: a maxActive of 10 with an increment of 5 becomes 15 and
                    // stays 15 for later requests.
                    int newMax = this.pooledDatasource.getMaxActive()
                            + poolSizeIncrement.intValue();
                    LoggerSDK.warn( LoggerSDK.createMessage( new String[] { sessionId, LOG_PREFIX },
                            "Updateing pool size to: " + newMax ) );
                    this.pooledDatasource.setMaxActive( newMax );
                    // The retry passes false, so one call grows the pool at most once. A second
                    // failure comes back already wrapped and is wrapped again below.
                    return this.getConnectionLogged(sessionId, false);
                }
                catch ( DbConnectionManagerException ee )
                {
                    throw new DbConnectionManagerException( ee );
                }
            }
            else
            {
                throw new DbConnectionManagerException( e );
            }
        }
    }
    
    /**
     * Closes the pool only if start succeeded; a close failure is logged, not thrown.
     */
    public void destroy()
    {
        if ( this.startedCorrectly )
        {
            LoggerSDK.info( "Connection manager shutdown started" );
            try
            {
                this.pooledDatasource.close();
            }
            catch ( SQLException e )
            {
                LoggerSDK.error( e );
            }
            LoggerSDK.info( "Connection manager shutdown ended" );
        }
    }
    
    public Connection getConnection( final String sessionId ) throws DbConnectionManagerException
    {
        return this.getConnectionLogged( sessionId, true );
    }
    
    public void doClose( final Connection... conns ) throws DbConnectionManagerException
    {
        doCloseSimple( conns );
    }
    
    /**
     * Tries to close every connection even when some fail, then throws the first failure; later
     * failures are dropped. A null array does nothing.
     */
    public static void doCloseSimple( final Connection... conns ) throws DbConnectionManagerException
    {
        if ( conns != null )
        {
            DbConnectionManagerException firstException = null;
            for ( Connection conn : conns )
            {
                try
                {
                    doCloseSimple( conn );
                }
                catch ( DbConnectionManagerException e )
                {
                    if ( firstException == null )
                    {
                        firstException = e;
                    }
                }
            }
            if ( firstException != null )
            {
                throw firstException;
            }
        }
    }
    
    public void doClose( final Connection conn ) throws DbConnectionManagerException
    {
        doCloseSimple( conn );
    }
    
    /**
     * Null and already-closed connections are skipped.
     */
    public static void doCloseSimple( final Connection conn ) throws DbConnectionManagerException
    {
        if ( conn == null )
        {
            return;
        }
        try
        {
            if ( !conn.isClosed() )
            {
                if ( conn instanceof DebuggableConnection )
                {
                    DebuggableConnection aConn = ( DebuggableConnection ) conn;
                    // Lifetime in milliseconds from the wrapper's creation to this close, logged
                    // below.
                    long time = System.currentTimeMillis() - aConn.getCreatedAt();
                    // Warns when the connection did more than select and no commit was recorded,
                    // since auto-commit is off for pooled connections.
                    if ( !aConn.wasOnlyForSelect() && !aConn.commitDone() )
                    {
                        LoggerSDK.warn( LoggerSDK.createMessage( new String[] { aConn.getSessionId(),
                                LOG_PREFIX, aConn.toString() },
                                "The connection was closed while information that was altered was NOT commited" ) );
                    }
                    LoggerSDK.info( LoggerSDK.createMessage( new String[] { aConn.getSessionId(), "Time: " + time,
                            LOG_PREFIX, aConn.toString() }, "SQL's executed with connection: "
                            + aConn.getSqlAmount() ) );
                }
                conn.close();
            }
        }
        catch ( SQLException e )
        {
            // Driver failures, including one from isClosed, are wrapped in
            // DbConnectionManagerException.
            throw new DbConnectionManagerException( e );
        }
    }
    
    public void doRollback( final Connection conn ) throws DbConnectionManagerException
    {
        doRollbackSimple( conn );
    }
    
    /**
     * Does nothing for null or closed connections; other failures are wrapped.
     */
    public static void doRollbackSimple( final Connection conn ) throws DbConnectionManagerException
    {
        try
        {
            if ( conn != null && !conn.isClosed() )
            {
                conn.rollback();
            }
        }
        catch ( SQLException e )
        {
            throw new DbConnectionManagerException( e );
        }
    }
    
    public void doCommit( final Connection conn ) throws DbConnectionManagerException
    {
        doCommitSimple( conn );
    }
    
    /**
     * Same guards as doRollbackSimple; an explicit commit is needed because pooled connections
     * have auto-commit off.
     */
    public static void doCommitSimple( final Connection conn ) throws DbConnectionManagerException
    {
        try
        {
            if ( conn != null && !conn.isClosed() )
            {
                conn.commit();
            }
        }
        catch ( SQLException e )
        {
            throw new DbConnectionManagerException( e );
        }
    }
    
    /**
     * Opens one unpooled connection outside any manager; the caller owns it and must close it, for
     * instance with doCloseSimple.
     */
    public static Connection getSimpleConnection( final String dbType, final String dbUrl,
            final String dbUser, final String dbPwd ) throws DbConnectionManagerException
    {
        String driverClassName = SqlUtil.retrieveDbDrvier( dbType );
        try
        {
            if ( driverClassName == null )
            {
                throw new SQLException( "DB not supported: " + dbType );
            }
            // Loading the class lets the JDBC driver register with DriverManager; the instance
            // created here is not kept.
            Class.forName( driverClassName ).newInstance();
            Connection conn = DriverManager.getConnection( dbUrl, dbUser, dbPwd );
            // The session id comes from ClassUtil.getId(conn) and no database type is passed.
            // Auto-commit is left as the driver sets it.
            return new DebuggableConnection( ClassUtil.getId(conn), conn );
        }
        catch ( InstantiationException e )
        {
            throw new DbConnectionManagerException( e );
        }
        catch ( IllegalAccessException e )
        {
            throw new DbConnectionManagerException( e );
        }
        catch ( ClassNotFoundException e )
        {
            throw new DbConnectionManagerException( e );
        }
        catch ( SQLException e )
        {
            throw new DbConnectionManagerException( e );
        }
    }
    
    /**
     * 
     * <p>
     * The conn must be instance of {@link DebuggableConnection} or not action will be added
     * </p>
     * 
     * @param conn
     * @param action the action to be added
     * @param onCommit if the action should be executed before the commit
     * @param onRollback if the action should be executed before the rollback
     * @param onClose if the action should be executed before the close of the connection
     */
    public static void addAction( final Connection conn, final IConnectionAction action, final boolean onCommit,
            final boolean onRollback, final boolean onClose )
    {
        // Other Connection types are ignored without error; one action may be registered for any
        // mix of commit, rollback and close.
        if ( conn instanceof DebuggableConnection )
        {
            DebuggableConnection debugConn = ( DebuggableConnection ) conn;
            if ( onCommit )
            {
                debugConn.addActionCommit( action );
            }
            if ( onRollback )
            {
                debugConn.addActionRollback( action );
            }
            if ( onClose )
            {
                debugConn.addActionClose( action );
            }
        }
    }
    
    /**
     * These read the pool directly, so they need a pool created by init, which exists only for a
     * database type with a known driver.
     */
    public int informConnectionsOpen()
    {
        return this.pooledDatasource.getNumActive();
    }
    
    public int informConnectionsIdle()
    {
        return this.pooledDatasource.getNumIdle();
    }
    
    public int informConnectionsMax()
    {
        return this.pooledDatasource.getMaxActive();
    }
    
    public boolean wasStartedCorrectly()
    {
        return this.startedCorrectly;
    }
    
    protected IConnectionManagerParameters getParameters()
    {
		return this.parameters;
	}

	/**
	 * Supplies the pool settings; getDbConnectionManager returns the database type string matched
	 * against SqlUtil's DB_TYPE constants.
	 */
	public interface IConnectionManagerParameters
    {
        String getDbConnectionManager();
        
        String getDbConnectionUrl();
        
        String getDbConnectionUrlUser();
        
        String getDbConnectionUrlPassword();
        
        int getDbConnectionPoolSize();
        
        int getDbConnectionPoolMaxIdle();
        
        int getDbConnectionPoolMin();
        
        int getDbConnectionPoolMaxWait();
        
        int getDbConnectionPoolEvictionRuns();
        
        int getDbConnectionPoolRenewTime();
        
        /**
         * Null, zero or negative disables pool growth on exhaustion.
         */
        Integer getDbConnectionPoolSizeIncrement();
        
    }
}
