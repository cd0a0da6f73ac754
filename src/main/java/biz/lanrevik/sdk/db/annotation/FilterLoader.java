/*
 * Drives filter objects whose classes carry FilterContainer and whose fields carry FilterField,
 * using reflection over the class's own declared fields, so superclass fields are never scanned. A
 * request fills the settable fields, the sort methods pick the sort column and direction, and
 * generateSql with getSqlBinding then produce a WHERE fragment and the matching values in the same
 * order, with generateOrderBy adding the sort. A null filter makes each method return early, with
 * an empty string or null where a result is expected. Apart from populateDefaultSort, which
 * returns quietly, and generateOrderBy, which reads no annotations, the methods throw a
 * RuntimeException when the class lacks FilterContainer.
 */
package biz.lanrevik.sdk.db.annotation;

import biz.lanrevik.sdk.db.helpers.BasicFilter;
import biz.lanrevik.sdk.db.helpers.DaoException;
import biz.lanrevik.sdk.util.ClassUtil;
import biz.lanrevik.sdk.util.DateUtil;
import biz.lanrevik.sdk.util.StringUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class to load a filter from a request or generate sql.
 *
 */
public class FilterLoader
{
  private static final String TXT_IS_NOT_A_VALID = " is not a valid ";
  private static final String TXT_THE_CLASS = "The class ";
  /**
   * Values for the startWith argument of generateSql: WHERE or AND prefix the first condition, and
   * DONT_ADD, matching no case there, emits the first condition with no keyword.
   */
  public static final int START_WITH_DONT_ADD = -1;
  public static final int START_WITH_WHERE = 1;
  public static final int START_WITH_AND = 2;

  /**
   * Resets to the first page, clears the sort, then sorts by the first declared field marked both
   * canSort and defaultSort; with no such field the sort stays cleared.
   */
  static public void populateDefaultSort(final BasicFilter filterContainer)
  {
    if (filterContainer == null)
    {
      return;
    }
    final FilterContainer filter = filterContainer.getClass().getAnnotation(FilterContainer.class);
    if (filter == null)
    {
      return;
    }

    filterContainer.setFirstPage();
    filterContainer.setSortByField(null);
    filterContainer.setSortByColumn(null);
    Field[] declaredFields = filterContainer.getClass().getDeclaredFields();
    for (Field field : declaredFields)
    {
      final FilterField filterField = field.getAnnotation(FilterField.class);
      if (filterField != null && filterField.canSort() &&
          filterField.defaultSort())
      {
        final String oldSort = filterContainer.getSortByColumn();
        filterContainer.setSortByField(field.getName());
        filterContainer.setSortByColumn(filterField.columnName());
        filterContainer.setSortByColumnDesc(
            !filterContainer.isSortByColumnDesc() && oldSort != null &&
            oldSort.equals(filterField.columnName()));

        break;
      }
    }
  }

  /**
   * Sorts by the canSort field named filterName, after resetting to the first page. Descending is
   * set only when the previous sort column equals this field's column and the filter was not
   * already descending, so repeating a choice flips ascending to descending and back, while a new
   * column starts ascending. An unknown or unsortable name changes only the page.
   */
  static public void populateSort(final BasicFilter filterContainer, final String filterName)
  {
    if (filterContainer == null)
    {
      return;
    }
    final FilterContainer filter = filterContainer.getClass().getAnnotation(FilterContainer.class);
    if (filter == null)
    {
      throw new RuntimeException(TXT_THE_CLASS + filterContainer.getClass().getName() +
        TXT_IS_NOT_A_VALID + FilterContainer.class.getName());
    }

    filterContainer.setFirstPage();
    Field[] declaredFields = filterContainer.getClass().getDeclaredFields();
    for (Field field : declaredFields)
    {
      final FilterField filterField = field.getAnnotation(FilterField.class);
      if (filterField != null && filterField.canSort() &&
          field.getName().equals(filterName))
      {
        final String oldSort = filterContainer.getSortByColumn();
        filterContainer.setSortByField(filterName);
        filterContainer.setSortByColumn(filterField.columnName());
        filterContainer.setSortByColumnDesc(
            !filterContainer.isSortByColumnDesc() && oldSort != null &&
            oldSort.equals(filterField.columnName()));

        break;
      }
    }
  }

  /**
   * Overwrites every canSet field from the request parameter of the same name. A missing or empty
   * parameter, or a number that fails to parse, sets the field to null, so earlier values are
   * cleared.
   */
  static public void populateFilter(final BasicFilter filterContainer, final HttpServletRequest request) throws
      FilterLoaderException
  {
    if (filterContainer == null)
    {
      return;
    }
    final FilterContainer filter = filterContainer.getClass().getAnnotation(FilterContainer.class);
    if (filter == null)
    {
      throw new RuntimeException(TXT_THE_CLASS + filterContainer.getClass().getName() +
        TXT_IS_NOT_A_VALID + FilterContainer.class.getName());
    }

    // The page reset happens before any field is read, so even a request that sets nothing moves
    // the filter back to page one.
    filterContainer.setFirstPage();
    Field[] declaredFields = filterContainer.getClass().getDeclaredFields();
    for (Field field : declaredFields)
    {
      final FilterField filterField = field.getAnnotation(FilterField.class);
      if (filterField != null && filterField.canSet())
      {
        field.setAccessible(true);
        Object value;
        // Parameters are looked up by the Java field name, not by columnName.
        final String reqValue = request.getParameter(field.getName());
        value = null;
        if (StringUtil.notEmpty(reqValue))
        {
          if (filterField.type() == FilterField.Type.STRING)
          {
            value = reqValue;
          }
          else if (filterField.type() == FilterField.Type.DOUBLE)
          {
            try
            {
              value = Double.valueOf(reqValue);
            }
            catch (NumberFormatException e)
            {
              // Pass on it, value is null, nothing to do
            }
          }
          else if (filterField.type() == FilterField.Type.FLOAT)
          {
            try
            {
              value = Float.valueOf(reqValue);
            }
            catch (NumberFormatException e)
            {
              // Pass on it, value is null, nothing to do
            }
          }
          else if (filterField.type() == FilterField.Type.INTEGER)
          {
            try
            {
              value = Integer.valueOf(reqValue);
            }
            catch (NumberFormatException e)
            {
              // Pass on it, value is null, nothing to do
            }
          }
          else if (filterField.type() == FilterField.Type.DATE)
          {
            value = DateUtil.stringToDate(reqValue);
          }
        }
        try
        {
          // Storing null into a primitive field, or a value whose class does not match the field,
          // raises IllegalArgumentException, which is wrapped in FilterLoaderException.
          field.set(filterContainer, value);
        }
        catch (IllegalArgumentException e)
        {
          throw new FilterLoaderException(e);
        }
        catch (IllegalAccessException e)
        {
          throw new FilterLoaderException(e);
        }
      }
    }

  }

  /**
   * Generate and ORDER BY.
   * Example:
   * <pre>
   * ORDER BY firstname DESC</pre>
   * @param filterContainer
   * @param addOrderBy whether to prefix the result with ORDER BY
   */
  static public String generateOrderBy(final BasicFilter filterContainer, final boolean addOrderBy)
  {
    if (filterContainer == null)
    {
      return "";
    }

    // No sort column means no clause at all, even when addOrderBy is true.
    if (StringUtil.isEmpty(filterContainer.getSortByColumn()))
    {
      return "";
    }

    final StringBuilder buffer = new StringBuilder();
    // With addOrderBy false the result is only the column part, such as " firstname DESC", without
    // the keyword.
    if (addOrderBy)
    {
      buffer.append(" ORDER BY");
    }
    buffer.append(" ");
    buffer.append(filterContainer.getSortByColumn());
    if (filterContainer.isSortByColumnDesc())
    {
      buffer.append(" DESC");
    }
    return buffer.toString();
  }

  /**
   * Generates where clause from an object.
   * @param filterContainer
   * @param startWith
   * @return the where clause, empty if nothing to filter
   * @throws DaoException
   */
  static public String generateSql(final BasicFilter filterContainer, int startWith) throws DaoException
  {
    if (filterContainer == null)
    {
      return "";
    }
    final FilterContainer filter = filterContainer.getClass().getAnnotation(FilterContainer.class);
    if (filter == null)
    {
      throw new RuntimeException(TXT_THE_CLASS + filterContainer.getClass().getName() +
        TXT_IS_NOT_A_VALID + FilterContainer.class.getName());
    }

    final StringBuilder sql = new StringBuilder();
    // Placeholders line up with getSqlBinding only because it walks the same field list with the
    // same canFilter and ClassUtil.notEmpty tests. Change both together.
    for (Field field : filterContainer.getClass().getDeclaredFields())
    {
      final FilterField filterField = field.getAnnotation(FilterField.class);
      if (filterField != null && filterField.canFilter())
      {
        try
        {
          field.setAccessible(true);
          final Object value = field.get(filterContainer);
          // Example: a name field with CONTAINS and an age field with GREATER_EQUALS, both set,
          // and startWith WHERE give " WHERE name like ? AND age >= ?"; fields with empty values
          // add nothing.
          if (ClassUtil.notEmpty(value))
          {
            switch (startWith)
            {
              case START_WITH_WHERE:
                sql.append(" WHERE");
                break;
              case START_WITH_AND:
                sql.append(" AND");
                break;
            }
            // After the first condition every later one is joined with AND, whatever startWith
            // was.
            startWith = START_WITH_AND;
            sql.append(" ");
            sql.append(filterField.columnName());
            switch (filterField.filter())
            {
              // All four text matches use like; the wildcards are added to the bound value by
              // getSqlBinding, and EQUALS_IGNORE_CASE binds the value with none.
              case CONTAINS:
              case STARTS_WITH:
              case ENDS_WITH:
              case EQUALS_IGNORE_CASE:
                sql.append(" like ?");
                break;

              case EQUALS:
                sql.append(" = ?");
                break;

              case LESS_EQUALS:
                sql.append(" <= ?");
                break;

              case LESS:
                sql.append(" < ?");
                break;

              case GREATER_EQUALS:
                sql.append(" >= ?");
                break;

              case GREATER:
                sql.append(" > ?");
                break;
            }
          }
        }
        catch (IllegalArgumentException e)
        {
          // Reflection failures become a DaoException carrying only the message.
          throw new DaoException(e.getMessage());
        }
        catch (IllegalAccessException e)
        {
          throw new DaoException(e.getMessage());
        }
      }
    }

    // Empty when no filterable field holds a non-empty value, whatever startWith is.
    return sql.toString();
  }

  /**
   * Generate colleciton for sql binding, this will maintain the order of binding. 
   * @param filterContainer
   * @return the values to bind, in the order of the generated sql
   * @throws DaoException
   */
  static public Collection<Object> getSqlBinding(final BasicFilter filterContainer) throws DaoException
  {
    // Returns null, not an empty collection, for a null filter, whereas generateSql returns an
    // empty string.
    if (filterContainer == null)
    {
      return null;
    }
    final FilterContainer filter = filterContainer.getClass().getAnnotation(FilterContainer.class);
    if (filter == null)
    {
      throw new RuntimeException(TXT_THE_CLASS + filterContainer.getClass().getName() +
        TXT_IS_NOT_A_VALID + FilterContainer.class.getName());
    }

    final Collection<Object> values = new ArrayList<Object>();
    for (Field field : filterContainer.getClass().getDeclaredFields())
    {
      final FilterField filterField = field.getAnnotation(FilterField.class);
      if (filterField != null && filterField.canFilter())
      {
        try
        {
          field.setAccessible(true);
          final Object value = field.get(filterContainer);
          if (ClassUtil.notEmpty(value))
          {
            // Example: a CONTAINS value abc binds %abc%, STARTS_WITH binds abc%, ENDS_WITH binds
            // %abc; the comparison operators bind the field value unchanged, keeping its Java
            // type.
            switch (filterField.filter())
            {
              case CONTAINS:
                values.add("%" + StringUtil.toString(value) + "%");
                break;

              case EQUALS:
              case EQUALS_IGNORE_CASE:
              case LESS_EQUALS:
              case GREATER_EQUALS:
              case LESS:
              case GREATER:
                values.add(value);
                break;

              case STARTS_WITH:
                values.add(StringUtil.toString(value) + "%");
                break;

              case ENDS_WITH:
                values.add("%" + StringUtil.toString(value));
                break;
            }
          }
        }
        catch (IllegalArgumentException e)
        {
          throw new DaoException(e.getMessage());
        }
        catch (IllegalAccessException e)
        {
          throw new DaoException(e.getMessage());
        }
      }
    }

    return values;
  }

  /**
   * Returns the value of the FilterField-annotated field named fieldName; an unannotated or
   * unknown name gives null, the same as a field that holds null.
   */
  static public Object getFilterValue(final BasicFilter filterContainer, final String fieldName)
      throws FilterLoaderException
  {
    if (filterContainer == null)
    {
      return null;
    }

    final FilterContainer filter = filterContainer.getClass().getAnnotation(FilterContainer.class);
    if (filter == null)
    {
      throw new RuntimeException(TXT_THE_CLASS + filterContainer.getClass().getName() +
        TXT_IS_NOT_A_VALID + FilterContainer.class.getName());
    }

    for (Field field : filterContainer.getClass().getDeclaredFields())
    {
      final FilterField filterField = field.getAnnotation(FilterField.class);
      if (filterField != null)
      {
        if (field.getName().equals(fieldName))
        {
          field.setAccessible(true);
          try
          {
            return field.get(filterContainer);
          }
          catch (IllegalArgumentException e)
          {
            throw new FilterLoaderException(e);
          }
          catch (IllegalAccessException e)
          {
            throw new FilterLoaderException(e);
          }
        }
      }
    }

    return null;
  }

  /**
   * Checked wrapper for reflection errors; its private constructor means only FilterLoader creates
   * it.
   */
  public final static class FilterLoaderException extends Exception
  {
    private static final long serialVersionUID = -598781410950506508L;

    private FilterLoaderException(final Exception e)
    {
      super(e);
    }
  }
}
