package club.melmevex.web.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 参数验证标签
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Param {

  /**
   * 参数名称
   */
  String name() default "";

  /**
   * 参数描述
   */
  String label() default "";

  /**
   * 入参类型（ Float Double Long Integer Date String ）
   */
  Class<?> type();

  /**
   * 日期格式化
   */
  String dateFormat() default "yyyy-MM-dd";

  /**
   * 非空
   */
  boolean required() default false;

  /**
   * XSS 检查
   */
  boolean xss() default true;
  
  /**
   * HTML 转义
   */
  boolean escapeHtml() default true;

  /**
   * 最小长度 // 一个汉字占两个字节
   */
  int minLength() default -1;

  /**
   * 最大长度  // 一个汉字占两个字节
   */
  int maxLength() default -1;

}
