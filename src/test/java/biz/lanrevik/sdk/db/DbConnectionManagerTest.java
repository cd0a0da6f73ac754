/*
 * Runs DbConnectionManager against an in-memory HSQLDB database. It checks pooled connections,
 * commit and rollback with their registered actions, pool growth and exhaustion, a failed start
 * for an unknown database type, and unpooled connections. Parameters supplies the settings, and
 * each case adjusts its mutable fields before building the manager. tearDown destroys whichever
 * manager the case created and resets the logger. RecordingLogger captures log lines so that cases
 * can assert on what the manager reports.
 */
package biz.lanrevik.sdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.lanrevik.sdk.log.LoggerSDK;
import biz.lanrevik.sdk.log.RecordingLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class DbConnectionManagerTest
{
    /**
     * All connections share this one named in-memory database, so a table created through one
     * connection is visible through another.
     */
    static final String URL = "jdbc:hsqldb:mem:sdktest";
    
    private DbConnectionManager manager;
    
    static class Parameters implements DbConnectionManager.IConnectionManagerParameters
    {
        String type = SqlUtil.DB_TYPE_HYPERSQL;
        
        int poolSize = 5;
        
        int maxWait = 5000;
        
        /**
         * The defaults are 5 connections and a 5000 ms wait. A null increment means the pool does
         * not grow.
         */
        Integer increment;
        
        public String getDbConnectionManager()
        {
            return this.type;
        }
        
        public String getDbConnectionUrl()
        {
            return URL;
        }
        
        public String getDbConnectionUrlUser()
        {
            return "SA";
        }
        
        public String getDbConnectionUrlPassword()
        {
            return "";
        }
        
        public int getDbConnectionPoolSize()
        {
            return this.poolSize;
        }
        
        public int getDbConnectionPoolMaxIdle()
        {
            return this.poolSize;
        }
        
        public int getDbConnectionPoolMin()
        {
            return 0;
        }
        
        public int getDbConnectionPoolMaxWait()
        {
            return this.maxWait;
        }
        
        public int getDbConnectionPoolEvictionRuns()
        {
            return -1;
        }
        
        public int getDbConnectionPoolRenewTime()
        {
            return 60000;
        }
        
        public Integer getDbConnectionPoolSizeIncrement()
        {
            return this.increment;
        }
    }
    
    @After
    public void tearDown()
    {
        if ( this.manager != null )
        {
            // destroy runs after every case, even a failing one, so pools do not pile up across
            // cases.
            this.manager.destroy();
        }
        LoggerSDK.init( null );
    }
    
    private static int count( final Connection conn, final String name ) throws SQLException
    {
        // SQLBuilder binds name as the single parameter of the query.
        ResultSet result = new SQLBuilder( "SELECT COUNT(*) FROM POOLED WHERE NAME = ?", name ).getStatement( conn )
                .executeQuery();
        result.next();
        return result.getInt( 1 );
    }
    
    @Test
    public void pooledConnectionsCommitRollBackAndRunTheirActions() throws Exception
    {
        RecordingLogger logger = RecordingLogger.install();
        this.manager = new DbConnectionManager( new Parameters() );
        assertTrue( this.manager.wasStartedCorrectly() );
        
        Connection conn = this.manager.getConnection( "session-1" );
        assertTrue( conn instanceof DebuggableConnection );
        // Pooled connections have auto-commit off, so work persists only through doCommit.
        assertFalse( conn.getAutoCommit() );
        assertTrue( logger.contains( "info", "[session-1] [CONNECTION] [hsqldb " ) );
        assertTrue( logger.contains( "info", "Requested by: " + getClass().getName() ) );
        assertEquals( 1, this.manager.informConnectionsOpen() );
        assertEquals( 5, this.manager.informConnectionsMax() );
        
        conn.createStatement().execute( "CREATE TABLE POOLED (NAME VARCHAR(20))" );
        final List<String> actions = new ArrayList<String>();
        // The flags choose when an action runs: the first runs on commit only, and the second runs
        // on rollback and on close, as the final list shows.
        DbConnectionManager.addAction( conn, () -> actions.add( "commit" ), true, false, false );
        DbConnectionManager.addAction( conn, () -> actions.add( "rollback or close" ), false, true, true );
        
        new SQLBuilder( "INSERT INTO POOLED VALUES (?)", "kept" ).getStatement( conn ).executeUpdate();
        this.manager.doCommit( conn );
        new SQLBuilder( "INSERT INTO POOLED VALUES (?)", "undone" ).getStatement( conn ).executeUpdate();
        this.manager.doRollback( conn );
        
        // A second pooled connection sees only committed rows, which shows that the rollback undid
        // the second insert.
        Connection other = this.manager.getConnection( "session-2" );
        assertEquals( 1, count( other, "kept" ) );
        assertEquals( 0, count( other, "undone" ) );
        this.manager.doClose( other );
        
        this.manager.doClose( conn );
        assertTrue( conn.isClosed() );
        assertEquals( 0, this.manager.informConnectionsOpen() );
        // Both connections go back to the pool as idle ones, while conn itself reports closed.
        assertEquals( 2, this.manager.informConnectionsIdle() );
        assertEquals( "[commit, rollback or close, rollback or close]", actions.toString() );
        assertTrue( logger.contains( "info", "[session-1] [Time: " ) );
        assertTrue( logger.contains( "info", "SQL's executed with connection: 2" ) );
        // The rollback left nothing pending, so close gives no uncommitted-change warning.
        assertFalse( logger.contains( "warn", "NOT commited" ) );
    }
    
    @Test
    public void closingAnUncommittedUpdateWarns() throws Exception
    {
        RecordingLogger logger = RecordingLogger.install();
        this.manager = new DbConnectionManager( new Parameters() );
        Connection conn = this.manager.getConnection( "session-3" );
        // A local temporary table belongs to this session alone, so this case shares no table with
        // the others.
        new SQLBuilder( "DECLARE LOCAL TEMPORARY TABLE T (X INT)" ).getStatement( conn ).execute();
        new SQLBuilder( "INSERT INTO T VALUES (?)", 1 ).getStatement( conn ).executeUpdate();
        // The insert is still uncommitted when the connection closes, which is what triggers the
        // warning.
        this.manager.doClose( conn, null );
        assertTrue( logger.contains( "warn", "[session-3] [CONNECTION]" ) );
        assertTrue( logger.contains( "warn", "The connection was closed while information that was altered was NOT commited" ) );
    }
    
    @Test
    public void anExhaustedPoolGrowsByTheIncrement() throws Exception
    {
        Parameters parameters = new Parameters();
        parameters.poolSize = 1;
        parameters.maxWait = 200;
        parameters.increment = 1;
        this.manager = new DbConnectionManager( parameters );
        Connection first = this.manager.getConnection( "first" );
        // With the only connection taken, this request grows the pool by the increment instead of
        // failing, so the maximum goes from 1 to 2.
        Connection second = this.manager.getConnection( "second" );
        assertFalse( second.isClosed() );
        assertEquals( 2, this.manager.informConnectionsMax() );
        assertEquals( 2, this.manager.informConnectionsOpen() );
        DbConnectionManager.doCloseSimple( first, second );
    }
    
    @Test
    public void anExhaustedPoolWithoutIncrementFails() throws Exception
    {
        Parameters parameters = new Parameters();
        parameters.poolSize = 1;
        parameters.maxWait = 200;
        this.manager = new DbConnectionManager( parameters );
        Connection first = this.manager.getConnection( "first" );
        try
        {
            // Without an increment the pool cannot grow, so this second request must throw, and
            // the limit stays at 1.
            this.manager.getConnection( "second" );
            fail();
        }
        catch ( DbConnectionManagerException e )
        {
            assertTrue( e.getMessage(), e.getMessage().contains( "pool exhausted" ) );
        }
        assertEquals( 1, this.manager.informConnectionsMax() );
        this.manager.doClose( first );
    }
    
    @Test
    public void anUnknownDatabaseTypeDoesNotStart()
    {
        RecordingLogger logger = RecordingLogger.install();
        Parameters parameters = new Parameters();
        parameters.type = "unknown";
        // The constructor does not throw for an unsupported type. It logs a fatal line and reports
        // the failure through wasStartedCorrectly.
        this.manager = new DbConnectionManager( parameters );
        assertFalse( this.manager.wasStartedCorrectly() );
        assertTrue( logger.contains( "fatal", "DB not supported: unknown" ) );
    }
    
    @Test
    public void aSimpleConnectionBypassesThePool() throws Exception
    {
        // Takes the type, URL, user and password directly, with no manager or pool, and still
        // wraps the result as a DebuggableConnection.
        Connection conn = DbConnectionManager.getSimpleConnection( SqlUtil.DB_TYPE_HYPERSQL, URL, "SA", "" );
        assertTrue( conn instanceof DebuggableConnection );
        ResultSet result = conn.prepareStatement( "VALUES (1)" ).executeQuery();
        assertTrue( result.next() );
        // No manager exists in this case, so tearDown has nothing to destroy and the connection is
        // closed here.
        DbConnectionManager.doCloseSimple( conn );
        assertTrue( conn.isClosed() );
    }
}
