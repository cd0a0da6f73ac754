package biz.lanrevik.sdk.db.helpers;

import biz.lanrevik.sdk.db.BaseDbVo;

import java.sql.Connection;
import java.util.Collection;

/**
 * Both methods work on a Connection supplied by the caller, using the same filter.
 */
public interface IDaoList<T extends BaseDbVo> {
	
	Collection<T> loadList(Connection c, BasicFilter filter) throws DaoException;
	
	/**
	 * @return  Le nombre total de lignes correspondant au filtre
	 */
	int getListTotal(Connection c, BasicFilter filter) throws DaoException;
	
}
