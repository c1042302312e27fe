package club.melmevex.web.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口信息标签
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodInfo {

  /**
   * 模块名称
   */
  String name() default "";

  /**
   * 模块KEY
   */
  String key() default "";

  /**
   * 是否记录日志
   */
  boolean log() default false;
  
  /**
   * 日志记录格式
   */
  String logContent() default "";

  /**
   * 是否验证token 后调用接口后刷新token
   */
  boolean token() default false;

  /**
   * token 已登录验证
   */
  boolean login() default true;

  /**
   * 是否跳过登录验证
   */
  boolean pass() default false;
  
  /**
   * 参数验证
   */
  Validator validator() default @Validator;
}
