/*
 * Checks BaseDbUtil's comparison of a new record list against an old one. The result holds the new
 * records in order, followed by old records that have no match. Each record's sync type is INSERT
 * when it is only new, DELETE when it is only old, 2 when a pair differs and 0 when it is
 * identical. Pairs are matched by id and compared by name through Item. SyncItem logs which
 * ISynchronizable callback each record receives and with what. setAll then overwrites sync types,
 * with or without that callback.
 */
package biz.lanrevik.sdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.lanrevik.sdk.util.interfaces.ISynchronizable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

public class BaseDbUtilTest
{
    /**
     * These sync types are passed to compareCollections for records that are only new and only
     * old.
     */
    private static final int INSERT = 1;
    
    private static final int DELETE = 3;
    
    /**
     * toString renders name=syncType, so a whole result can be compared as one string.
     */
    static class Item extends BaseDbVo
    {
        final int id;
        
        final String name;
        
        Item( final int id, final String name )
        {
            this.id = id;
            this.name = name;
        }
        
        @Override
        public boolean isSame( final BaseDbVo vo )
        {
            // The cast assumes that the compared record is an Item.
            return this.name.equals( ( ( Item ) vo ).name );
        }
        
        @Override
        public boolean equals( final Object o )
        {
            return o instanceof Item && ( ( Item ) o ).id == this.id;
        }
        
        @Override
        public int hashCode()
        {
            return this.id;
        }
        
        @Override
        public String toString()
        {
            return this.name + "=" + this.getSyncType();
        }
    }
    
    static class SyncItem extends Item implements ISynchronizable<Item>
    {
        /**
         * Each callback is recorded as text in call order.
         */
        final List<String> calls = new ArrayList<String>();
        
        SyncItem( final int id, final String name )
        {
            super( id, name );
        }
        
        public void synchronize( final Item vo )
        {
            this.calls.add( "synchronize " + vo.name );
        }
        
        /**
         * This receives the sync type, not the record's id: removed, with id 4, is called with 3.
         */
        public void synchronizeForce( final int id )
        {
            this.calls.add( "force " + id );
        }
        
        public void setChildrensId()
        {
        }
    }
    
    @Test
    public void comparesNewAndOldRecords()
    {
        Item added = new Item( 1, "a" );
        Item changed = new Item( 2, "b2" );
        Item same = new Item( 3, "c" );
        Collection<Item> result = BaseDbUtil.compareCollections( Arrays.asList( added, changed, same ),
                Arrays.asList( new Item( 2, "b" ), new Item( 3, "c" ), new Item( 4, "d" ) ), INSERT, DELETE );
        
        // New records keep their order, and the unmatched old record d, with id 4, comes last.
        assertEquals( "[a=1, b2=2, c=0, d=3]", result.toString() );
        assertEquals( "[b2=2]", BaseDbUtil.getAllFor( result, 2 ).toString() );
        assertEquals( "[d=3]", BaseDbUtil.getAllFor( result, DELETE ).toString() );
        // A null collection gives an empty result and does not throw.
        assertTrue( BaseDbUtil.getAllFor( null, 0 ).isEmpty() );
    }
    
    @Test
    public void synchronizableRecordsHearWhatChanged()
    {
        SyncItem added = new SyncItem( 1, "a" );
        SyncItem changed = new SyncItem( 2, "b2" );
        SyncItem same = new SyncItem( 3, "c" );
        SyncItem removed = new SyncItem( 4, "d" );
        BaseDbUtil.compareCollections( Arrays.<Item> asList( added, changed, same ),
                Arrays.<Item> asList( new Item( 2, "b" ), new Item( 3, "c" ), removed ), INSERT, DELETE );
        
        assertEquals( "[force 1]", added.calls.toString() );
        assertEquals( "[synchronize b]", changed.calls.toString() );
        // An identical pair still gets synchronize with its old record.
        assertEquals( "[synchronize c]", same.calls.toString() );
        assertEquals( "[force 3]", removed.calls.toString() );
    }
    
    @Test
    public void noNewRecordsDeletesEveryOldOne()
    {
        SyncItem old = new SyncItem( 1, "a" );
        // A null new collection marks every old record as DELETE.
        Collection<Item> result = BaseDbUtil.compareCollections( null, Arrays.<Item> asList( old ), INSERT, DELETE );
        assertEquals( "[a=3]", result.toString() );
        assertEquals( "[force 3]", old.calls.toString() );
        
        // With false, setAll only changes the sync type and no callback fires. The two-argument
        // form also calls synchronizeForce with the new type.
        BaseDbUtil.setAll( result, 5, false );
        assertEquals( "[a=5]", result.toString() );
        assertEquals( "[force 3]", old.calls.toString() );
        BaseDbUtil.setAll( result, 6 );
        assertEquals( "[force 3, force 6]", old.calls.toString() );
    }
}
