package biz.lanrevik.sdk.db.helpers;

import biz.lanrevik.sdk.db.annotation.FilterLoader;
import biz.lanrevik.sdk.util.CollectionUtil;
import biz.lanrevik.sdk.util.HttpRequestUtil;
import biz.lanrevik.sdk.util.HttpServletRequestResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Paging, sorting and row-selection state for a list query. selected and blocked are transient, so
 * they are null after deserialization, and every accessor checks for null before use.
 */
public abstract class BasicFilter extends HttpRequestUtil implements Serializable{

	public static final String PARAM_PAGE = "page";
	public static final String PARAM_SORT_BY = "sortBy";
	
	/**
	 * Le numéro de la page à laquelle se trouve le
	 * filtre, en commençant à 0
	 */
	private int currentPage  = 0;
	
	/**
	 * Le nombre de rangées à afficher par page
	 */
	private int rowsPerPage = 10;
	
	/**
	 * Le tri à appliquer en base de données
	 */
	private String sortByField = null;
	
	/**
	 * Le nom de la colonne sur laquelle le tri est appliqué
	 */
	private String sortByColumn = null;
	
	/**
	 * Les tris sont en ASC par défaut, cet attribute
	 * permet de triés les données en DESC
	 */
	private boolean sortByColumnDesc = false;
	
	/**
	 * Par défaut, les recherches en base de données 
	 * sont paginées
	 */
	private boolean pagedFilter = true;
	
	/**
	 * Force les filtres en base de données à s'exécuter même dans 
	 * le cas ou plusieurs champs sont vides
	 */
	private boolean forceFilter = false;
	
	/**
	 * 
	 * Liste d'index (de VO) qui ont été sélectionnés par l'utilisateur 
	 */
	private transient Collection<Object> selected;
	
	/**
	 * 
	 * Liste d'index (de VO) qui ne doivent pas être affichés à l'utilisateur 
	 */
	private transient Collection<Object> blocked;
	
	public final void setFirstPage(){
		this.currentPage  = 0;
	}
	
	/**
	 * Reads the 1-based "page" request parameter into the 0-based currentPage. For example, page=3
	 * gives 2, while page=0 or a missing value gives 0.
	 */
	public final void setCurrentPage(HttpServletRequestResponse http){
		Integer page = this.getParameterAsInteger(http, PARAM_PAGE);
		if(page != null){
			this.currentPage  = page - 1;
			if(this.currentPage < 0){
				this.currentPage = 0;
			}
		}else{
			this.currentPage  = 0;
		}
	}
	
	/**
	 * This runs before subclass field initializers, so a subclass field that sets a sort value
	 * replaces whatever FilterLoader set on that same field.
	 */
	public BasicFilter(){
		FilterLoader.populateDefaultSort(this);
	}
	
	public void addSelected(Object id){
		if(selected == null){
			selected  = new ArrayList<Object>();
		}
		selected.add(id);
	}
	
	/**
	 * A null array and null elements are skipped, but the list is still created, sized to the
	 * array. Duplicates are kept, as in the single-id form.
	 */
	public void addSelected(Object [] ids){
		if(selected == null){
			selected  = new ArrayList<Object>(ids == null ? 0 : ids.length);
		}
		if(ids != null){
			for(int i = 0; i < ids.length; i++){
				if(ids[i] != null){
					this.addSelected(ids[i]);
				}
			}
		}
	}
	
	/**
	 * Lookup uses equals on the stored ids and scans the whole list.
	 */
	public boolean isSelected(Object id){
		if(selected == null){
			return false;
		}
		return selected.contains(id);
	}
	
	public void addBlocked(Object id){
		if(blocked == null){
			blocked  = new ArrayList<Object>();
		}
		blocked.add(id);
	}
	
	public void addBlocked(Collection<Object> ids){
		if(blocked == null){
			blocked  = new ArrayList<Object>();
		}
		CollectionUtil.addAll(blocked, ids);
	}
	
	/**
	 * Same rules as addSelected(Object[]): null elements are skipped and duplicates are kept.
	 */
	public void addBlocked(Object [] ids){
		if(blocked == null){
			blocked  = new ArrayList<Object>(ids == null ? 0 : ids.length);
		}
		if(ids != null){
			for(int i = 0; i < ids.length; i++){
				if(ids[i] != null){
					blocked.add(ids[i]);
				}
			}
		}
	}
	
	public boolean isBlocked(Object id){
		if(blocked == null){
			return false;
		}
		return blocked.contains(id);
	}
	
	public void resetSelected(){
		CollectionUtil.clear(selected);
	}
	
	public void resetBlocked(){
		CollectionUtil.clear(blocked);
	}
	
	/**
	 * A redefinir si le filtre requiert une syntaxe SQL supplémentaire
	 */
	public String extraSql(){ 
		// Returns null when there is no extra SQL. An override should keep extraSqlBinding
		// returning the values that match its SQL.
		return null;
	}
	
	/**
	 * A redefinir si le filtre requiert des valeurs liées à la syntaxe SQL supplémentaire
	 */
	public Object [] extraSqlBinding(){ 
		return null;
	};
	
	/**
	 * @return the currentPage
	 */
	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * @param currentPage the currentPage to set
	 */
	public void setCurrentPage(int currentPage) {
		// Negative pages are clamped to the first page, as in the request-based setter.
		if (currentPage < 0) {
			currentPage = 0;
		}
		this.currentPage = currentPage;
	}

	/**
	 * @return the rowsPerPage
	 */
	public int getRowsPerPage() {
		return rowsPerPage;
	}

	/**
	 * @param rowsPerPage the rowsPerPage to set
	 */
	public void setRowsPerPage(int rowsPerPage) {
		// getPagesCount in BasicFilterResult divides by this value, so it must be above zero while
		// the filter is paged.
		this.rowsPerPage = rowsPerPage;
	}

	/**
	 * @return the pagedFilter
	 */
	public boolean isPagedFilter() {
		return pagedFilter;
	}

	/**
	 * @param pagedFilter the pagedFilter to set
	 */
	public void setPagedFilter(boolean pagedFilter) {
		this.pagedFilter = pagedFilter;
	}

	/**
	 * @return the sortByColumn
	 */
	public String getSortByColumn() {
		return sortByColumn;
	}

	/**
	 * @param sortBy the sortByColumn to set
	 */
	public void setSortByColumn(String sortBy) {
		this.sortByColumn = sortBy;
	}
	
	/**
	 * @return the sortByColumnDesc
	 */
	public boolean isSortByColumnDesc() {
		return sortByColumnDesc;
	}

	/**
	 * @param sortDescending the sortByColumnDesc to set
	 */
	public void setSortByColumnDesc(boolean sortDescending) {
		this.sortByColumnDesc = sortDescending;
	}

	/**
	 * @return the sortByField
	 */
	public String getSortByField() {
		return sortByField;
	}

	/**
	 * @param sortByField the sortByField to set
	 */
	public void setSortByField(String sortByField) {
		this.sortByField = sortByField;
	}

	public boolean isForceFilter() {
		return forceFilter;
	}

	public void setForceFilter(boolean forceFilter) {
		this.forceFilter = forceFilter;
	} 
	
}
