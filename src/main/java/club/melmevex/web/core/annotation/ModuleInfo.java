package club.melmevex.web.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Action 标签
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ModuleInfo {

  /**
   * 模块名称
   */
  String name() default "";

  /**
   * 模块KEY
   */
  String key() default "";
}
