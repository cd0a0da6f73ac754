/*
 * Builds SQL text together with an ordered list of values for its '?' placeholders. Text and
 * values are appended together, either directly or by merging another builder, so bindings stay in
 * the order their placeholders appear. isValid compares the placeholder and binding counts.
 * getStatement prepares the text through StatementFactory and binds the values through
 * StatementUtil, starting from parameter index 1.
 */
package biz.lanrevik.sdk.db;

import biz.lanrevik.sdk.util.CollectionUtil;
import biz.lanrevik.sdk.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public class SQLBuilder
{
    private StringBuilder   sql;
    /**
     * Positional values in placeholder order; this may be a collection handed in by the caller.
     */
    private Collection<Object> binding;
    
    public SQLBuilder()
    {
        this.sql = new StringBuilder();
        this.binding = new ArrayList<Object>();
    }
    
    public SQLBuilder( final String sql )
    {
        this.sql = new StringBuilder( sql );
        this.binding = new ArrayList<Object>();
    }
    
    /**
     * The given collection is stored, not copied, so later additions also change the caller's
     * collection; null falls back to a new list.
     */
    public SQLBuilder( final String sql, final Collection<Object> binding )
    {
        this.sql = new StringBuilder( sql );
        this.binding = binding;
        if ( this.binding == null )
        {
            this.binding = new ArrayList<Object>();
        }
    }
    
    /**
     * A Collection argument whose declared type is not Collection<Object>, such as
     * Collection<String>, selects this constructor and becomes one single binding.
     */
    public SQLBuilder( final String sql, final Object... bindings )
    {
        this.sql = new StringBuilder( sql );
        this.binding = new ArrayList<Object>( bindings == null ? 0 : bindings.length );
        this.addBindings( bindings );
    }
    
    /**
     * Starts from sql and binding like the two-argument form, then appends the other builder's
     * text and values after them.
     */
    public SQLBuilder( final String sql, final Collection<Object> binding, final SQLBuilder builder )
    {
        this.sql = new StringBuilder( sql );
        this.binding = binding;
        if ( this.binding == null )
        {
            this.binding = new ArrayList<Object>();
        }
        this.append(builder);
    }
    
    /**
     * Adds text only, so any '?' in it needs a matching addBinding call or isValid fails.
     */
    public SQLBuilder append(final String sql)
    {
        this.sql.append(sql);
        return this;
    }
    
    public SQLBuilder append(final String sql, final Object... bindings)
    {
        this.sql.append(sql);
        this.addBindings(bindings);
        return this;
    }
    
    /**
     * A null builder is ignored. The other builder's values follow ours, matching where its text
     * lands.
     */
    public SQLBuilder append(final SQLBuilder builder)
    {
        if (builder == null) {
            return this;
        }
        this.sql.append(builder.getSQL());
        this.addBindings(builder.getBinding());
        return this;
    }
    
    public void addBinding( final Object binding )
    {
        this.binding.add( binding );
    }
    
    public void addBindings( final Object... bindings )
    {
        if ( bindings != null )
        {
            for ( Object bnd : bindings )
            {
                this.binding.add( bnd );
            }
        }
    }
    
    public void addBindings( final Collection<? extends Object> bindings )
    {
        if ( bindings != null )
        {
            for ( Object bnd : bindings )
            {
                this.binding.add( bnd );
            }
        }
    }
    
    /**
     * Counts every '?' character in the text, including any inside quoted literals, against the
     * number of bindings. Example: "a = ? and b in (?,?)" with three values is valid, but with two
     * it is not.
     */
    public boolean isValid()
    {
        if ( StringUtil.countOccurrences( this.getSQL(), '?' ) == CollectionUtil.size( this.binding ) )
        {
            return true;
        }
        return false;
    }
    
    public String getSQL()
    {
        return this.sql.toString();
    }
    
    public Collection<Object> getBinding()
    {
        return this.binding;
    }
    
    public PreparedStatement getStatement( final Connection conn ) throws SQLException
    {
        return this.getStatement( conn, true );
    }
    
    /**
     * With withBinding false, the prepared statement comes back with no parameters set. JDBC
     * parameters are 1-based, hence the start index of 1.
     */
    public PreparedStatement getStatement( final Connection conn, final boolean withBinding )
            throws SQLException
    {
		PreparedStatement statement = StatementFactory.getStatement(conn, this.getSQL(), true);
        if ( withBinding )
        {
            try
            {
                StatementUtil.set( statement, 1, this.getBinding() );
            }
            catch ( SQLException e )
            {
                // The caller never gets the statement, so it is closed here.
                StatementUtil.close( statement );
                throw e;
            }
        }
        return statement;
    }
    
    /**
     * Only zero-length text counts as empty; whitespace does not.
     */
    public boolean isEmptySQL()
    {
        if ( this.sql.length() == 0 )
        {
            return true;
        }
        return false;
    }
    
    public boolean hasBinding()
    {
        return CollectionUtil.notEmpty( binding );
    }
    
    /**
     * Debug text, not runnable SQL. Example: "select ? -- Bindings: (1) [(java.lang.Integer) 5]".
     * A null value prints as "(null object) " and values are separated by a bare comma.
     */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append( this.getSQL() );
        result.append( " -- Bindings: (" );
        result.append( CollectionUtil.size( binding ) );
        result.append( ") [" );
        if ( CollectionUtil.notEmpty( binding ) )
        {
            boolean addComa = false;
            for ( Object o : binding )
            {
                if ( addComa )
                {
                    result.append( "," );
                }
                if ( o == null )
                {
                    result.append( "(null object) " );
                }
                else
                {
                    result.append( "(" );
                    result.append( o.getClass().getName() );
                    result.append( ") " );
                    result.append( o );
                }
                addComa = true;
            }
        }
        result.append( "]" );
        return result.toString();
    }
}
