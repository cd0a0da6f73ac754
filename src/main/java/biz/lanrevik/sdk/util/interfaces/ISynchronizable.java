/*
 * Sync contract for BaseDbVo subtypes, from an object or forced by id.
 */
package biz.lanrevik.sdk.util.interfaces;

import biz.lanrevik.sdk.db.BaseDbVo;

public interface ISynchronizable<T extends BaseDbVo> {
	
	public void synchronize(T vo);
	
	public void synchronizeForce(int id);
	
	public void setChildrensId();

}
