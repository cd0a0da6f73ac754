/*
 * Declares how one field of a filter class is read from a request and turned into SQL: columnName
 * is the column used, filter picks the operator and wildcards, type picks how request text is
 * parsed, and the can flags gate sorting, filtering and setting from a request.
 */
package biz.lanrevik.sdk.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * To be put above a field that should be used in a filter.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface FilterField
{
  public static enum FilterType { 
    EQUALS,
    EQUALS_IGNORE_CASE,
    LESS_EQUALS,
    GREATER_EQUALS,
    LESS,
    GREATER,
    CONTAINS,
    STARTS_WITH,
    ENDS_WITH
  }

  public static enum Type
  {
    STRING,
    INTEGER,
    DOUBLE,
    FLOAT,
    DATE
  }

  FilterType filter() default FilterType.CONTAINS;
  Type type() default Type.STRING;
  boolean canSort() default false;
  boolean defaultSort() default false;
  String columnName();
  boolean canFilter() default true;
  boolean canSet() default true;
}
