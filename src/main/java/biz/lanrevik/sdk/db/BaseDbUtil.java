/*
 * Marks value objects with sync types by comparing a new collection against an old one, so each
 * object is flagged as inserted, updated, deleted or left alone. Objects are paired by equals(),
 * and a pair whose isSame() is false counts as changed. Each object that gets a flag and
 * implements ISynchronizable is also told: either forcibly with the flag, or through synchronize()
 * against its old counterpart. getAllFor then filters a marked collection by one flag.
 */
package biz.lanrevik.sdk.db;

import biz.lanrevik.sdk.util.CollectionUtil;
import biz.lanrevik.sdk.util.interfaces.ISynchronizable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Synchronizable DB object utility methods
 * 
 */
public final class BaseDbUtil
{
    private BaseDbUtil()
    {
        
    }
    
    /**
     * Same as the three-argument form with forcing on, so ISynchronizable objects also get
     * synchronizeForce.
     */
    public static void setAll( final Collection<? extends BaseDbVo> col, final int type )
    {
        setAll( col, type, true );
    }
    
    public static void setAll( final Collection<? extends BaseDbVo> col, final int type,
            final boolean forceIfSynchronizable )
    {
        // Collections that CollectionUtil.notEmpty rejects are skipped without error.
        if ( CollectionUtil.notEmpty( col ) )
        {
            for ( final BaseDbVo object : col )
            {
                object.setSyncType( type );
                // With forcing off, only setSyncType is called.
                if ( forceIfSynchronizable && object instanceof ISynchronizable )
                {
                    ( ( ISynchronizable ) object ).synchronizeForce( type );
                }
            }
        }
        
    }
    
    /**
     * Linear search that returns the first element of col equal to object, or null when nothing
     * matches. The element returned comes from col, not the argument, and compareCollections
     * relies on this to pair new and old instances.
     */
    @SuppressWarnings( "unchecked" )
    public static <T extends BaseDbVo> T getObject( final Collection<T> col, final BaseDbVo object )
    {
        if ( CollectionUtil.notEmpty( col ) )
        {
            for ( final BaseDbVo obj : col )
            {
                if ( obj.equals( object ) )
                {
                    return ( T ) obj;
                }
            }
        }
        return null;
    }
    
    /**
     * 
     * <p>
     * Returns all objects that should be insert, updated or deleted on execute
     * </p>
     * 
     * @param colNew
     * @param colOld
     * @param insertFlag
     * @param deleteFlag
     * @return collection of object that could be deleted, updated or inserted
     */
    public static <T extends BaseDbVo> Collection<T> compareCollections( final Collection<T> colNew,
            final Collection<T> colOld, final int insertFlag, final int deleteFlag )
    {
        final Collection<T> result = new ArrayList<T>();
        if ( CollectionUtil.notEmpty( colNew ) )
        {
            for ( final T newObject : colNew )
            {
                // Pairing uses equals(), so each lookup scans colOld; n new and m old objects cost
                // up to n*m comparisons.
                T oldObject = getObject( colOld, newObject );
                // No old counterpart means the object is new, so it gets insertFlag.
                if ( oldObject == null )
                {
                    newObject.setSyncType( insertFlag );
                    if ( newObject instanceof ISynchronizable )
                    {
                        ( ( ISynchronizable ) newObject ).synchronizeForce( insertFlag );
                    }
                    continue;
                }
                else if ( !newObject.isSame( oldObject ) )
                {
                    // changed: mark as update
                    newObject.setSyncType( 2 );
                    // Changed and unchanged objects are synchronized against their old pair
                    // instead of being forced with a flag.
                    if ( newObject instanceof ISynchronizable )
                    {
                        ( ( ISynchronizable ) newObject ).synchronize( oldObject );
                    }
                    continue;
                }
                else
                {
                    // unchanged: no action
                    newObject.setSyncType( 0 );
                    if ( newObject instanceof ISynchronizable )
                    {
                        ( ( ISynchronizable ) newObject ).synchronize( oldObject );
                    }
                }
                
            }
        }
        // With no new objects, every old object is a deletion: setAll forces deleteFlag on each,
        // and the result is just colOld.
        if ( CollectionUtil.isEmpty( colNew ) )
        {
            setAll( colOld, deleteFlag );
            if ( CollectionUtil.notEmpty( colOld ) )
            {
                result.addAll( colOld );
            }
            return result;
        }
        else
        {
            // The result holds every new object whatever its flag, including unchanged ones set to
            // 0, so callers pick out actions with getAllFor.
            result.addAll( colNew );
            if ( CollectionUtil.notEmpty( colOld ) )
            {
                for ( final T oldObject : colOld )
                {
                    // Old objects with no equal in colNew were removed; they are appended after
                    // the new ones with deleteFlag. Example: new [A, B'] and old [B, C], where B'
                    // equals B but is not the same. A gets insertFlag, B' gets 2 and C gets
                    // deleteFlag, giving the result [A, B', C].
                    final T newObject = getObject( colNew, oldObject );
                    if ( newObject == null )
                    {
                        oldObject.setSyncType( deleteFlag );
                        if ( oldObject instanceof ISynchronizable )
                        {
                            ( ( ISynchronizable ) oldObject ).synchronizeForce( deleteFlag );
                        }
                        result.add( oldObject );
                    }
                }
                return result;
            }
            else
            {
                return result;
            }
        }
    }
    
    /**
     * Returns, in their original order, the objects whose sync type equals syncFlag; it returns an
     * empty list, not null, when none match.
     */
    public static <T extends BaseDbVo> Collection<T> getAllFor( final Collection<T> vos,
            final int syncFlag )
    {
        final Collection<T> result = new ArrayList<T>();
        if ( CollectionUtil.notEmpty( vos ) )
        {
            for ( T vo : vos )
            {
                if ( vo.getSyncType() == syncFlag )
                {
                    result.add( vo );
                }
            }
        }
        return result;
    }
}
