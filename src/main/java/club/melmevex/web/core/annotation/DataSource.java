package club.melmevex.web.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *  动态数据源标签
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DataSource {

  /**
   * 数据源标识
   */
  String key() default "";
  
  /**
   * 是否启动
   */
  boolean enable() default true;
  
  /**
   * 数据源名称（注释用）
   */
  String name() default "";
  
}
