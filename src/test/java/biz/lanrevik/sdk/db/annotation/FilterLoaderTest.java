/*
 * Checks how FilterLoader works from annotated filter fields. populateFilter copies matching
 * request parameters into a BasicFilter subclass. generateSql and getSqlBinding turn each filled,
 * filterable field into one condition with one mark and a matching value, and populateSort with
 * generateOrderBy keep the sort column and its direction on the filter. ItemFilter covers each
 * FilterType and value Type, PrimitiveFilter covers an int field, and PlainFilter covers a class
 * without FilterContainer. Queries run on in-memory HyperSQL tables to show that the generated SQL
 * and bindings select the expected rows, and each run drops its schema in a finally block.
 */
package biz.lanrevik.sdk.db.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import biz.lanrevik.sdk.db.BaseDbVo;
import biz.lanrevik.sdk.db.DbConnectionManager;
import biz.lanrevik.sdk.db.SQLBuilder;
import biz.lanrevik.sdk.db.SqlUtil;
import biz.lanrevik.sdk.db.annotation.FilterField.FilterType;
import biz.lanrevik.sdk.db.annotation.FilterField.Type;
import biz.lanrevik.sdk.db.annotation.FilterLoader.FilterLoaderException;
import biz.lanrevik.sdk.db.helpers.BasicFilter;
import biz.lanrevik.sdk.db.helpers.BasicFilterResult;
import biz.lanrevik.sdk.util.HttpServletRequestResponse;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class FilterLoaderTest
{
  /**
   * FilterLoader needs this annotation: PlainFilter lacks it, and generateSql then throws a
   * message naming the class.
   */
  @FilterContainer(voClass = BaseDbVo.class)
  public static class ItemFilter extends BasicFilter
  {
    private static final long serialVersionUID = 1L;

    /**
     * A String field with no filter type is matched with like and wrapped as %value%; defaultSort
     * makes NAME the sort when none has been chosen.
     */
    @FilterField(columnName = "NAME", canSort = true, defaultSort = true)
    private String name;
    /**
     * code and suffix both target CODE, so one column can carry two conditions: STARTS_WITH binds
     * value% and ENDS_WITH binds %value.
     */
    @FilterField(columnName = "CODE", filter = FilterType.STARTS_WITH)
    private String code;
    @FilterField(columnName = "CODE", filter = FilterType.ENDS_WITH)
    private String suffix;
    /**
     * An INTEGER field whose parameter does not parse is left null and adds no condition, as the x
     * sent in the first test shows.
     */
    @FilterField(columnName = "ID", filter = FilterType.EQUALS, type = Type.INTEGER, canSort = true)
    private Integer id;
    @FilterField(columnName = "PRICE", filter = FilterType.GREATER_EQUALS, type = Type.DOUBLE)
    private Double minPrice;
    /**
     * DATE parameters are read in yyyy-MM-dd form and compared with <.
     */
    @FilterField(columnName = "CREATED", filter = FilterType.LESS, type = Type.DATE)
    private Date before;
    @FilterField(columnName = "WEIGHT", filter = FilterType.LESS_EQUALS, type = Type.FLOAT)
    private Float maxWeight;
    /**
     * canSet false keeps the request from overwriting the field, so its initial value stays and
     * still yields a like condition with that value.
     */
    @FilterField(columnName = "NAME", filter = FilterType.EQUALS_IGNORE_CASE, canSet = false)
    private String exact = "kept";
    /**
     * canFilter false lets the request fill the field but keeps it out of the SQL and the
     * bindings.
     */
    @FilterField(columnName = "CODE", canFilter = false)
    private String raw;
  }

  @FilterContainer(voClass = BaseDbVo.class)
  public static class PrimitiveFilter extends BasicFilter
  {
    private static final long serialVersionUID = 1L;

    /**
     * populateFilter on this class fails with a FilterLoaderException caused by
     * IllegalArgumentException, even though the request sent to it carries no count parameter.
     */
    @FilterField(columnName = "ID", type = Type.INTEGER)
    private int count;
  }

  public static class PlainFilter extends BasicFilter
  {
    private static final long serialVersionUID = 1L;
  }

  @Test
  public void aRequestBecomesAQueryThatRuns() throws Exception
  {
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.setParameter("name", "id");
    request.setParameter("code", "A");
    request.setParameter("suffix", "1");
    request.setParameter("id", "x");
    request.setParameter("minPrice", "2.5");
    request.setParameter("before", "2030-01-01");
    request.setParameter("exact", "ignored");
    ItemFilter filter = new ItemFilter();
    // populateFilter resets the current page to 0, which the first assertion checks.
    filter.setCurrentPage(4);
    FilterLoader.populateFilter(filter, request);

    assertEquals(0, filter.getCurrentPage());
    assertNull(FilterLoader.getFilterValue(filter, "id"));
    // Conditions appear in the order the fields are declared and skip null fields, so id is
    // absent; START_WITH_WHERE makes the clause open with WHERE.
    String where = FilterLoader.generateSql(filter, FilterLoader.START_WITH_WHERE);
    assertEquals(" WHERE NAME like ? AND CODE like ? AND CODE like ? AND PRICE >= ? AND CREATED < ? AND NAME like ?", where);
    // The bindings line up one to one with the marks: wrapped like patterns for the strings, the
    // parsed Double and Date, and the preset kept value last.
    assertEquals(Arrays.asList("%id%", "A%", "%1", 2.5, new SimpleDateFormat("yyyy-MM-dd").parse("2030-01-01"), "kept"),
        FilterLoader.getSqlBinding(filter));
    assertEquals(" ORDER BY NAME", FilterLoader.generateOrderBy(filter, true));

    Connection conn = DbConnectionManager.getSimpleConnection(SqlUtil.DB_TYPE_HYPERSQL, "jdbc:hsqldb:mem:filters", "SA", "");
    try
    {
      conn.createStatement().execute("CREATE TABLE ITEM (ID INT, NAME VARCHAR(20), CODE VARCHAR(20), PRICE DOUBLE, CREATED TIMESTAMP)");
      conn.createStatement().execute("INSERT INTO ITEM VALUES (1, 'kept', 'A1', 3.0, '2024-01-01 00:00:00'),"
          + " (2, 'kept', 'A2', 3.0, '2024-01-01 00:00:00'), (3, 'kept', 'B1', 3.0, '2024-01-01 00:00:00'),"
          + " (4, 'kept', 'A11', 1.0, '2024-01-01 00:00:00')");
      // Clearing name drops its condition and leaves CODE A% and %1, PRICE >= 2.5, an earlier
      // CREATED and NAME kept. Row 2 fails %1, row 3 fails A%, and row 4 has price 1.0, so only ID
      // 1 remains.
      filter.name = null;
      SQLBuilder sql = new SQLBuilder("SELECT ID FROM ITEM" + FilterLoader.generateSql(filter, FilterLoader.START_WITH_WHERE),
          FilterLoader.getSqlBinding(filter));
      // The first populateSort on a new column sorts it ascending, and a second call on the same
      // column turns it descending, as the ORDER BY check shows.
      FilterLoader.populateSort(filter, "id");
      FilterLoader.populateSort(filter, "id");
      sql.append(FilterLoader.generateOrderBy(filter, true));
      assertEquals(" ORDER BY ID DESC", FilterLoader.generateOrderBy(filter, true));
      ResultSet result = sql.getStatement(conn).executeQuery();
      List<Integer> ids = new ArrayList<Integer>();
      while (result.next())
      {
        ids.add(result.getInt(1));
      }
      assertEquals(Arrays.asList(1), ids);
    }
    finally
    {
      conn.createStatement().execute("DROP SCHEMA PUBLIC CASCADE");
      DbConnectionManager.doCloseSimple(conn);
    }
  }

  @Test
  public void aFloatFieldFiltersRows() throws Exception
  {
    // LESS_EQUALS with the FLOAT bound keeps WEIGHT 70.5 and drops 70.6, so only ID 1 comes back.
    assertEquals(Arrays.asList(1), ids(filled("maxWeight", "70.5")));
  }

  @Test
  public void aFieldThatCannotFilterIsOnlyFilled() throws Exception
  {
    ItemFilter filter = filled("raw", "B");
    assertEquals("B", FilterLoader.getFilterValue(filter, "raw"));
    // Only the NAME condition from the preset exact field remains, so both rows match.
    assertEquals(" WHERE NAME like ?", FilterLoader.generateSql(filter, FilterLoader.START_WITH_WHERE));
    assertEquals(Arrays.asList("kept"), FilterLoader.getSqlBinding(filter));
    assertEquals(Arrays.asList(1, 2), ids(filter));
  }

  /**
   * Builds an ItemFilter from a request holding a single parameter, so every other field keeps its
   * initial value.
   */
  private static ItemFilter filled(final String name, final String value) throws FilterLoaderException
  {
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.setParameter(name, value);
    ItemFilter filter = new ItemFilter();
    FilterLoader.populateFilter(filter, request);
    return filter;
  }

  /**
   * Runs the filter's WHERE clause and bindings against a two-row ITEM table that has a WEIGHT
   * column and returns the matching IDs in ascending order; the schema is dropped in finally so
   * repeated calls start clean.
   */
  private static List<Integer> ids(final ItemFilter filter) throws Exception
  {
    Connection conn = DbConnectionManager.getSimpleConnection(SqlUtil.DB_TYPE_HYPERSQL, "jdbc:hsqldb:mem:weights", "SA", "");
    try
    {
      conn.createStatement().execute("CREATE TABLE ITEM (ID INT, NAME VARCHAR(20), CODE VARCHAR(20), WEIGHT REAL)");
      conn.createStatement().execute("INSERT INTO ITEM VALUES (1, 'kept', 'A', 70.5), (2, 'kept', 'B', 70.6)");
      ResultSet result = new SQLBuilder("SELECT ID FROM ITEM" + FilterLoader.generateSql(filter, FilterLoader.START_WITH_WHERE)
          + " ORDER BY ID", FilterLoader.getSqlBinding(filter)).getStatement(conn).executeQuery();
      List<Integer> ids = new ArrayList<Integer>();
      while (result.next())
      {
        ids.add(result.getInt(1));
      }
      return ids;
    }
    finally
    {
      conn.createStatement().execute("DROP SCHEMA PUBLIC CASCADE");
      DbConnectionManager.doCloseSimple(conn);
    }
  }

  @Test
  public void sortingTurnsAscDescAsc() throws Exception
  {
    ItemFilter filter = new ItemFilter();
    // A new filter starts sorted by the defaultSort field; with false, generateOrderBy returns the
    // column without the ORDER BY keyword.
    assertEquals("name", filter.getSortByField());
    assertEquals(" NAME", FilterLoader.generateOrderBy(filter, false));
    FilterLoader.populateSort(filter, "id");
    assertEquals(" ORDER BY ID", FilterLoader.generateOrderBy(filter, true));
    FilterLoader.populateSort(filter, "id");
    assertEquals(" ID DESC", FilterLoader.generateOrderBy(filter, false));
    // A third call on the same column turns it back to ascending.
    FilterLoader.populateSort(filter, "id");
    assertEquals(" ID", FilterLoader.generateOrderBy(filter, false));
    // The CODE fields are not sortable, so this call is ignored and the sort stays on id.
    FilterLoader.populateSort(filter, "code");
    assertEquals("id", filter.getSortByField());
    // populateDefaultSort goes back to the defaultSort field. A class without FilterContainer gets
    // an empty string from generateOrderBy rather than an exception.
    FilterLoader.populateDefaultSort(filter);
    assertEquals(" NAME", FilterLoader.generateOrderBy(filter, false));
    assertEquals("", FilterLoader.generateOrderBy(new PlainFilter(), true));
  }

  @Test
  public void valuesThatDoNotFitAreRefused() throws Exception
  {
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.setParameter("maxWeight", "1.5");
    ItemFilter filter = new ItemFilter();
    FilterLoader.populateFilter(filter, request);
    // A FLOAT field receives a Float, so the expected value is 1.5f.
    assertEquals(1.5f, FilterLoader.getFilterValue(filter, "maxWeight"));

    try
    {
      FilterLoader.populateFilter(new PrimitiveFilter(), request);
      throw new AssertionError();
    }
    catch (FilterLoaderException e)
    {
      assertTrue(e.getCause() instanceof IllegalArgumentException);
    }
    try
    {
      FilterLoader.generateSql(new PlainFilter(), FilterLoader.START_WITH_WHERE);
      throw new AssertionError();
    }
    catch (RuntimeException e)
    {
      assertTrue(e.getMessage().contains(PlainFilter.class.getName()));
    }
  }

  @Test
  public void pagingAndSelection()
  {
    MockHttpServletRequest request = new MockHttpServletRequest();
    // The page parameter is one-based and getCurrentPage is zero-based: 3 becomes 2, and 0 stays
    // 0.
    request.setParameter(BasicFilter.PARAM_PAGE, "3");
    ItemFilter filter = new ItemFilter();
    filter.setCurrentPage(new HttpServletRequestResponse(request, new MockHttpServletResponse()));
    assertEquals(2, filter.getCurrentPage());
    request.setParameter(BasicFilter.PARAM_PAGE, "0");
    filter.setCurrentPage(new HttpServletRequestResponse(request, new MockHttpServletResponse()));
    assertEquals(0, filter.getCurrentPage());

    BasicFilterResult<BaseDbVo> result = new BasicFilterResult<BaseDbVo>();
    result.setCount(25);
    filter.setCurrentPage(1);
    // With 25 rows the result reports 3 pages, and for filter page 1 it reports current page 2, so
    // the result's getCurrentPage is one-based.
    assertEquals(3, result.getPagesCount(filter));
    assertEquals(2, result.getCurrentPage(filter));
    // isEmpty stays true after setCount because no rows were added.
    assertTrue(result.isEmpty());
    // An unpaged filter reports no pages, and clear removes the count, so the current page falls
    // back to 0.
    filter.setPagedFilter(false);
    assertEquals(0, result.getPagesCount(filter));
    result.clear();
    assertFalse(result.hasCount());
    assertEquals(0, result.getCurrentPage(filter));

    // Null entries in the array pass without failure, and selection and blocking are kept apart,
    // so 3 is blocked but not selected.
    filter.addSelected(new Object[] { 1, null, 2 });
    filter.addBlocked(Arrays.<Object> asList(3));
    assertTrue(filter.isSelected(2));
    assertFalse(filter.isSelected(3));
    assertTrue(filter.isBlocked(3));
    filter.resetSelected();
    filter.resetBlocked();
    assertFalse(filter.isSelected(2));
    assertFalse(filter.isBlocked(3));
  }
}
