/*
 * Sets a routing key in DataSourceSwitch before a method that carries @DataSource runs, and clears
 * it afterwards. Both handlers resolve the same annotated method and apply the same test.
 * beforeHandler stores the annotation's key and afterHandler clears it. The two must be wired as a
 * pair around the same calls, so that a key set for one call is not left in DataSourceSwitch for
 * later calls.
 */
package club.melmevex.web.core.aspect;

import club.melmevex.web.core.annotation.DataSource;
import club.melmevex.web.core.datasource.DataSourceSwitch;

import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * 动态数据源切面
 */
public class DynamicDataSourceAspect {


  /**
   * 拦截器  后置调用
   * @param joinPoint
   * @throws Throwable
   */
	public void afterHandler(JoinPoint joinPoint) throws Throwable {
    
    Object target = joinPoint.getTarget();
    String method = joinPoint.getSignature().getName();

    Class<?>[] parameterTypes = ((MethodSignature) joinPoint.getSignature()).getMethod().getParameterTypes();
    Class<?> clazz = target.getClass();
    // The lookup is made on the target object's concrete class, by name and parameter types, so an
    // annotation on the implementing method is found even when the signature comes from an
    // interface; getMethod sees only public methods and throws NoSuchMethodException otherwise.
    Method targetMethod = clazz.getMethod(method, parameterTypes);
    DataSource dataSource = targetMethod.getAnnotation(DataSource.class);
    // A disabled annotation or an empty key leaves the switch untouched; this is the same test
    // beforeHandler uses, so the key is cleared only for calls that set one.
    if (dataSource != null && dataSource.enable() && dataSource.key().length() > 0) {
      DataSourceSwitch.clearDataSourceType();
    }
	}
	
  /**
   * 拦截器 前置调用
   * @param joinPoint
   * @throws Throwable
   */
  public void beforeHandler(JoinPoint joinPoint) throws Throwable {
    
    Object target = joinPoint.getTarget();
    String method = joinPoint.getSignature().getName();

    Class<?>[] parameterTypes = ((MethodSignature) joinPoint.getSignature()).getMethod().getParameterTypes();
    Class<?> clazz = target.getClass();
    Method targetMethod = clazz.getMethod(method, parameterTypes);
    DataSource dataSource = targetMethod.getAnnotation(DataSource.class);
    // For example, @DataSource(key = "x") sets "x"; key "" or enable = false sets nothing.
    if (dataSource != null && dataSource.enable() && dataSource.key().length() > 0) {
      DataSourceSwitch.setDataSourceType(dataSource.key());
    }
  }

  
	
}
