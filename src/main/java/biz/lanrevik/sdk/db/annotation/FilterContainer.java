package biz.lanrevik.sdk.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a filter class; voClass names the value object class it filters.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FilterContainer
{
  /**
   * FilterLoader requires this annotation on the filter class; most of its methods throw
   * RuntimeException without it.
   */
  Class<?> voClass();
}
