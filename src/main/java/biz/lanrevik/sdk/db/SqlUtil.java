/*
 * Translates a database type string into predicates, a JDBC driver class name and column type
 * names, and builds helper SQL fragments. Each type check is an exact, case-sensitive equals
 * against the DB_TYPE constants, so a null or unlisted type matches nothing. DbConnectionManager
 * relies on retrieveDbDrvier returning null to detect an unsupported type.
 */
package biz.lanrevik.sdk.db;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;

public class SqlUtil
{
    /**
     * Type strings matched by the predicates below; DbConnectionManager passes its configured
     * getDbConnectionManager value into retrieveDbDrvier to compare against them.
     */
    public static final String DB_TYPE_MYSQL      = "mysql";

    public static final String DB_TYPE_SQL_SERVER = "sqlserver";

    public static final String DB_TYPE_ORACLE     = "oracle";

    public static final String DB_TYPE_ORACLE_SERVICE = "oracle service";

    public static final String DB_TYPE_POSTGRESQL = "postgresql";

    public static final String DB_TYPE_POSTGRES   = "postgres";

    public static final String DB_TYPE_HYPERSQL = "hsqldb";

    public static final String DB_TYPE_DB2 = "db2";
    
    public static final String DB_TYPE_DB2i = "db2i";

    /**
     * Both the plain and the service Oracle types count, so they share one driver and the VARCHAR2
     * naming.
     */
    public static boolean isOracle( final String dbType )
    {
        if ( DB_TYPE_ORACLE.equals( dbType ) || DB_TYPE_ORACLE_SERVICE.equals( dbType ) )
        {
            return true;
        }
        return false;
    }

    public static boolean isSqlServer( final String dbType )
    {
        return DB_TYPE_SQL_SERVER.equals( dbType );
    }

    public static boolean isMySql( final String dbType )
    {
        return DB_TYPE_MYSQL.equals( dbType );
    }

    /**
     * Two spellings are accepted for PostgreSQL.
     */
    public static boolean isPostgreSql( final String dbType )
    {
        if ( DB_TYPE_POSTGRESQL.equals( dbType ) || DB_TYPE_POSTGRES.equals( dbType ) )
        {
            return true;
        }
        return false;
    }
    
    public static boolean isHyperSql( final String dbType )
    {
        return DB_TYPE_HYPERSQL.equals( dbType );
    }
    
    public static boolean isDB2( final String dbType )
    {
        return DB_TYPE_DB2.equals( dbType );
    }
    
    public static boolean isDB2i( final String dbType )
    {
        return DB_TYPE_DB2i.equals( dbType );
    }

    /**
     * Returns column names using JDBC's 1-based indexes, lowercased with the default locale; null
     * metadata gives an empty list.
     */
    public static Collection<String> getColumnsNames( final ResultSetMetaData metaData )
            throws SQLException
    {
        final Collection<String> result = new ArrayList<String>();
        if ( metaData != null )
        {
            for ( int i = 1; i <= metaData.getColumnCount(); i++ )
            {
                result.add( metaData.getColumnName( i ).toLowerCase() );
            }
        }
        return result;
    }

    /**
     * Returns the driver class name as a string without loading it; callers such as
     * DbConnectionManager load it. Unknown or null types return null.
     */
    public static String retrieveDbDrvier( final String dbType )
    {
        if ( isMySql( dbType ) )
        {
            return "com.mysql.jdbc.Driver";
        }
        else if ( isSqlServer( dbType ) )
        {
            return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        }
        else if ( isOracle( dbType ) )
        {
            return "oracle.jdbc.driver.OracleDriver";
        }
        else if ( isPostgreSql( dbType ) )
        {
            return "org.postgresql.Driver";
        }
        else if ( isHyperSql( dbType ) )
        {
            return "org.hsqldb.jdbc.JDBCDriver";
        }
        else if ( isDB2( dbType ) )
        {
            return "com.ibm.db2.jcc.DB2Driver";
        }
        else if ( isDB2i( dbType ) )
        {
            return "com.ibm.as400.access.AS400JDBCDriver";
        }
        return null;
    }

    /**
     * index is compared against java.sql.Types codes. Precision is used only for the VARCHAR-style
     * types, and Oracle gets VARCHAR2. For example, Types.VARCHAR with precision 40 gives
     * "VARCHAR(40)", or "VARCHAR2(40)" for oracle. Unlisted codes return null.
     */
    public static String getSqlTypeName( final String dbType, final int index, final int precision )
    {
        // Built on every call: "VARCHAR2" for Oracle, "VARCHAR" otherwise.
        final String varchar = new StringBuilder( "VARCHAR" ).append( isOracle( dbType ) ? "2" : "" ).toString();
        switch ( index )
        {
            case Types.INTEGER:
                return "INTEGER";
            case Types.DOUBLE:
                return "DOUBLE";
            case Types.BIGINT:
                return "BIGINT";
            // FLOAT is widened to DOUBLE, and NUMERIC below maps to DECIMAL, both without
            // precision or scale.
            case Types.FLOAT:
                return "DOUBLE";
            case Types.DECIMAL:
                return "DECIMAL";
            case Types.CHAR:
                return "CHAR";
            case Types.VARCHAR:
                return varchar + "(" + precision + ")";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.TIME:
                return "TIME";
            case Types.DATE:
                return "DATE";
            case Types.SMALLINT:
                return "SMALLINT";
            case Types.NUMERIC:
                return "DECIMAL";
            case Types.LONGVARCHAR:
                return varchar + "(" + precision + ")";
            // Binary types fall back to character types: LONGVARBINARY and VARBINARY become a
            // sized VARCHAR, and BINARY becomes CHAR.
            case Types.LONGVARBINARY:
                return varchar + "(" + precision + ")";
            case Types.BINARY:
                return "CHAR";
            case Types.VARBINARY:
                return varchar + "(" + precision + ")";
            case Types.CLOB:
                return "CLOB";
            case Types.REAL:
                return "REAL";
            case Types.BLOB:
                return "BLOB";
            default:
                return null;
        }
    }
    
    /**
     * Builds a parenthesised list of amount placeholders for an IN clause. createIn(3) gives
     * "(?,?,?)", while 0 or a negative amount gives "()". Bind the same number of values, for
     * example through SQLBuilder.append.
     */
    public static String createIn( final int amount )
    {
        final StringBuilder buffer = new StringBuilder();
        buffer.append( "(" );
        for ( int i = 0; i < amount; i++ )
        {
            if ( i > 0 )
            {
                buffer.append( "," );
            }
            buffer.append( "?" );
        }
        buffer.append( ")" );
        return buffer.toString();
    }
}
