/*
 * Exercises the JDBC helpers against an in-memory HyperSQL database. setUp gives each test a fresh
 * connection with an ITEM table, and tearDown drops the whole schema, closes the connection and
 * resets the logger, so no test sees another's rows or log lines. SQLBuilder and SQLBuffer collect
 * SQL text with its bindings and hand out statements, StatementFactory chooses between a plain and
 * a debuggable statement, and StatementUtil binds values by their type. The debuggable wrappers
 * render the SQL with the values inlined, for logs and for DaoException.
 */
package biz.lanrevik.sdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import biz.lanrevik.sdk.db.helpers.DaoException;
import biz.lanrevik.sdk.log.LoggerSDK;
import biz.lanrevik.sdk.log.RecordingLogger;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StatementTest
{
    private Connection conn;
    
    @Before
    public void setUp() throws Exception
    {
        // Every test reuses the same in-memory database name, so only the schema drop in tearDown
        // keeps one test's tables out of the next.
        this.conn = DbConnectionManager.getSimpleConnection( SqlUtil.DB_TYPE_HYPERSQL, "jdbc:hsqldb:mem:statements", "SA", "" );
        this.conn.createStatement().execute(
                "CREATE TABLE ITEM (ID INT, NAME VARCHAR(20), PRICE DOUBLE, CREATED TIMESTAMP)" );
    }
    
    @After
    public void tearDown() throws Exception
    {
        // Dropping PUBLIC with CASCADE removes the ITEM table and any procedure a test created,
        // such as DOUBLE_IT, so the CREATE in setUp succeeds on the next run.
        this.conn.createStatement().execute( "DROP SCHEMA PUBLIC CASCADE" );
        DbConnectionManager.doCloseSimple( this.conn );
        // Passing null detaches any RecordingLogger a test installed; LoggerTest shows that calls
        // made after init(null) are dropped.
        LoggerSDK.init( null );
    }
    
    @Test
    public void runsBuiltSqlAndShowsItWithItsValues() throws Exception
    {
        RecordingLogger logger = RecordingLogger.install();
        Date created = Timestamp.valueOf( "2024-02-29 13:45:10" );
        // The constructor takes the SQL and then its bindings in order. Four marks with four
        // values make it valid, and toString lists the binding count and each value's class.
        SQLBuilder insert = new SQLBuilder( "INSERT INTO ITEM VALUES (?, ?, ?, ?)", 1, "it's", 2.5, created );
        assertTrue( insert.isValid() );
        assertEquals( "INSERT INTO ITEM VALUES (?, ?, ?, ?) -- Bindings: (4) [(java.lang.Integer) 1,(java.lang.String) it's,"
                + "(java.lang.Double) 2.5,(java.sql.Timestamp) 2024-02-29 13:45:10.0]", insert.toString() );
        
        // getStatement binds the builder's values and here returns the debuggable wrapper, whose
        // toString inlines each value.
        PreparedStatement statement = insert.getStatement( this.conn );
        assertTrue( statement instanceof DebuggableStatement );
        // Strings are quoted with an embedded quote doubled, numbers stay bare, and the Timestamp
        // is quoted in its toString form with the trailing fraction.
        String shown = "INSERT INTO ITEM VALUES (1, 'it''s', 2.5, '2024-02-29 13:45:10.0')";
        assertEquals( shown, statement.toString() );
        assertEquals( 1, statement.executeUpdate() );
        // Executing the debuggable statement logs both a timing line and the inlined SQL at debug
        // level, which is why the RecordingLogger is installed first.
        assertTrue( logger.contains( "debug", "[Time: " ) );
        assertTrue( logger.contains( "debug", shown ) );
        
        SQLBuilder select = new SQLBuffer();
        // append adds more SQL with its own bindings and returns the builder, so calls chain.
        // After this line the SQL has two marks but only one value.
        select.append( "SELECT NAME, PRICE, CREATED FROM ITEM WHERE ID = ?", 1 ).append( " AND NAME <> ?" );
        // isValid compares the marks with the bindings: two question marks and one value give
        // false, and adding the second value with addBinding makes it true.
        assertFalse( select.isValid() );
        select.addBinding( "other" );
        assertTrue( select.isValid() );
        ResultSet result = select.getStatement( this.conn ).executeQuery();
        assertTrue( result.next() );
        assertEquals( "it's", result.getString( 1 ) );
        assertEquals( 2.5, result.getDouble( 2 ), 0 );
        // The Timestamp read back equals the Date bound earlier because that Date is itself a
        // Timestamp.
        assertEquals( created, result.getTimestamp( 3 ) );
        
        // DaoException keeps the SQL text of a debuggable statement and appends it after " - " in
        // toString; for the driver's own statement it stores a fixed placeholder text instead.
        DaoException error = new DaoException( new SQLException( "failed" ), statement );
        assertEquals( shown, error.getStatement() );
        assertTrue( error.toString().endsWith( " - " + shown ) );
        assertEquals( "[SQL NOT AVAILABLE]", new DaoException( new SQLException( "failed" ),
                this.conn.prepareStatement( "VALUES (1)" ) ).getStatement() );
    }
    
    @Test
    public void debugStatementShowsNullsAndKeepsUnboundMarks() throws Exception
    {
        // The third argument asks the factory for a debuggable statement; with false it returns
        // the driver's own statement, as the factory test checks.
        PreparedStatement statement = StatementFactory.getStatement( this.conn, "SELECT ? , ? , ? FROM ITEM", true );
        StatementUtil.set( statement, 1, ( String ) null );
        StatementUtil.set( statement, 2, 7 );
        // A null String renders as the word NULL without quotes, and a mark with nothing bound
        // stays a question mark.
        assertEquals( "SELECT NULL , 7 , ? FROM ITEM", statement.toString() );
        // clearParameters also forgets the recorded values, so the rendering falls back to the
        // bare SQL.
        statement.clearParameters();
        assertEquals( "SELECT ? , ? , ? FROM ITEM", statement.toString() );
    }
    
    @Test
    public void statementUtilBindsEachTypeAndRefusesOthers() throws Exception
    {
        // No bindings are given, so the statement comes back bare and is filled below through
        // StatementUtil.
        PreparedStatement statement = new SQLBuilder( "INSERT INTO ITEM VALUES (?, ?, ?, ?)" ).getStatement( this.conn );
        // set returns the next free parameter index: starting at 1, a list of two values fills
        // indexes 1 and 2 and returns 3.
        assertEquals( 3, StatementUtil.set( statement, 1, Arrays.asList( 2, "two" ) ) );
        // The varargs form continues from 3: 2.5 goes to index 3 and the Date to index 4,
        // returning 5. The rendering below shows the java.util.Date bound as a Timestamp.
        assertEquals( 5, StatementUtil.set( statement, 3, 2.5, new Date( 0 ) ) );
        // An empty list binds nothing and returns the start index unchanged.
        assertEquals( 5, StatementUtil.set( statement, 5, Arrays.asList() ) );
        assertEquals( "INSERT INTO ITEM VALUES (2, 'two', 2.5, '" + new Timestamp( 0 ) + "')", statement.toString() );
        statement.executeUpdate();
        // A null binding in SQLBuilder is stored as SQL NULL, which the count query below
        // confirms.
        assertEquals( 1, new SQLBuilder( "INSERT INTO ITEM (ID, NAME) VALUES (?, ?)", 3, null ).getStatement( this.conn ).executeUpdate() );
        ResultSet result = this.conn.prepareStatement( "SELECT COUNT(*) FROM ITEM WHERE ID = 3 AND NAME IS NULL" ).executeQuery();
        assertTrue( result.next() );
        assertEquals( 1, result.getInt( 1 ) );
        try
        {
            // The cast to Object sends the Long through the general overload, which rejects any
            // type it does not handle with an SQLException naming the class.
            StatementUtil.set( statement, 1, ( Object ) 5L );
            fail();
        }
        catch ( SQLException e )
        {
            assertEquals( "Not supported type java.lang.Long", e.getMessage() );
        }
    }
    
    @Test
    public void theFactoryCountsUsageOnBothPaths() throws Exception
    {
        // The cast succeeds because getSimpleConnection returns the debuggable wrapper, and that
        // wrapper counts the statements prepared through it.
        DebuggableConnection debuggable = ( DebuggableConnection ) this.conn;
        int before = debuggable.getSqlAmount();
        PreparedStatement plain = StatementFactory.getStatement( this.conn, "SELECT ID FROM ITEM", false );
        assertFalse( plain instanceof DebuggableStatement );
        StatementFactory.getStatement( this.conn, "SELECT NAME FROM ITEM", true );
        // Both the plain path and the debuggable path are counted, so two calls raise the count by
        // two.
        assertEquals( before + 2, debuggable.getSqlAmount() );
        // wasOnlyForSelect stays true while every prepared SQL is a SELECT; the CALL below turns
        // it false.
        assertTrue( debuggable.wasOnlyForSelect() );
        
        StatementFactory.getCallableStatement( this.conn, "CALL ABS(?)", false );
        assertEquals( before + 3, debuggable.getSqlAmount() );
        assertFalse( debuggable.wasOnlyForSelect() );
        // commitDone stays false until commit is called on the wrapper.
        assertFalse( debuggable.commitDone() );
        this.conn.commit();
        assertTrue( debuggable.commitDone() );
    }
    
    @Test
    public void runsACallableStatement() throws Exception
    {
        // The procedure doubles an IN value into an OUT parameter, so the test can check that the
        // callable wrapper still passes execute and output reads through.
        this.conn.createStatement().execute(
                "CREATE PROCEDURE DOUBLE_IT(IN V INT, OUT R INT) BEGIN ATOMIC SET R = V * 2; END" );
        CallableStatement call = StatementFactory.getCallableStatement( this.conn, "CALL DOUBLE_IT(?, ?)", true );
        assertTrue( call instanceof DebuggableCallStatement );
        call.setInt( 1, 21 );
        call.registerOutParameter( 2, Types.INTEGER );
        call.execute();
        assertEquals( 42, call.getInt( 2 ) );
        // Only the IN value is inlined; the registered OUT mark keeps its question mark.
        assertEquals( "CALL DOUBLE_IT(21, ?)", call.toString() );
    }
    
    @Test
    public void sqlUtilKnowsTheDialects() throws Exception
    {
        assertTrue( SqlUtil.isOracle( "oracle service" ) );
        assertTrue( SqlUtil.isPostgreSql( "postgres" ) );
        assertFalse( SqlUtil.isMySql( "MySQL" ) );
        assertTrue( SqlUtil.isSqlServer( "sqlserver" ) && SqlUtil.isDB2( "db2" ) && SqlUtil.isDB2i( "db2i" ) );
        // retrieveDbDrvier maps a database type name to its JDBC driver class and returns null for
        // a null type.
        assertEquals( "org.hsqldb.jdbc.JDBCDriver", SqlUtil.retrieveDbDrvier( "hsqldb" ) );
        assertEquals( "com.ibm.as400.access.AS400JDBCDriver", SqlUtil.retrieveDbDrvier( "db2i" ) );
        assertNull( SqlUtil.retrieveDbDrvier( null ) );
        // getSqlTypeName turns a java.sql.Types constant and a length into the dialect's column
        // type. Oracle gets VARCHAR2, HyperSQL maps LONGVARCHAR to VARCHAR with the length, types
        // without a length drop it, and unknown types give null.
        assertEquals( "VARCHAR2(40)", SqlUtil.getSqlTypeName( "oracle", Types.VARCHAR, 40 ) );
        assertEquals( "VARCHAR(40)", SqlUtil.getSqlTypeName( "hsqldb", Types.LONGVARCHAR, 40 ) );
        assertEquals( "TIMESTAMP", SqlUtil.getSqlTypeName( "hsqldb", Types.TIMESTAMP, 0 ) );
        assertNull( SqlUtil.getSqlTypeName( "hsqldb", Types.OTHER, 0 ) );
        // createIn builds a bracketed list of n comma-separated marks; zero gives empty brackets.
        assertEquals( "(?,?,?)", SqlUtil.createIn( 3 ) );
        assertEquals( "()", SqlUtil.createIn( 0 ) );
        
        ResultSet result = this.conn.prepareStatement( "SELECT ID, PRICE FROM ITEM" ).executeQuery();
        // Column names come back lower-cased, and null metadata gives an empty list rather than an
        // exception.
        assertEquals( Arrays.asList( "id", "price" ), SqlUtil.getColumnsNames( result.getMetaData() ) );
        assertTrue( SqlUtil.getColumnsNames( null ).isEmpty() );
    }
}
