/*
 * Holds one page of rows together with the total match count, and derives one-based page numbers
 * from a BasicFilter's paging settings.
 */
package biz.lanrevik.sdk.db.helpers;

import biz.lanrevik.sdk.db.BaseDbVo;

import java.util.Collection;

public class BasicFilterResult<T extends BaseDbVo> {
	
	/**
	 * Le nombre total de résultats en base de données
	 * (sans limitations)
	 */	
	private Integer count;
	
	/**
	 * La liste des données en base
	 * (avec limitations)
	 */	
	private Collection<T> data;

	public final boolean isEmpty(){
		if(data == null || data.size() == 0){
			return true;
		}
		return false;
	}
	
	public final boolean hasCount(){
		// A null, zero or negative count makes both page getters below return 0, including after
		// clear().
		if(count == null || count <= 0){
			return false;
		}
		return true;
	}
	
	public final void clear(){
		this.count = 0;
		this.data = null;
	}
	
	public final int getPagesCount(BasicFilter filter){
		if(!hasCount()){
			return 0;
		}
		if(filter == null){
			return 0;
		}
		if(!filter.isPagedFilter()){
			return 0;
		}
		// Ceiling division: a count of 25 with 10 rows per page gives (25 + 9) / 10 = 3 pages.
		return (count + filter.getRowsPerPage() - 1) / filter.getRowsPerPage();
	}
	
	public final int getCurrentPage(BasicFilter filter){
		if(!hasCount()){
			return 0;
		}
		if(filter == null){
			return 0;
		}
		// Turns the filter's zero-based page into a one-based one, so index 2 is reported as page
		// 3.
		return filter.getCurrentPage() + 1;
	}
	
	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}
	
	public Collection<T> getData() {
		return data;
	}

	public void setData(Collection<T> data) {
		this.data = data;
	}

}
