/*
 * Finds which controller method Spring MVC would dispatch a given URI and HTTP method to, without
 * dispatching. The context is stored statically when Spring initialises the bean. The ordered list
 * of handler mappings is built on the first lookup and reused until a context is set again. Each
 * lookup wraps the real request, replacing only its URI and method, and asks the mappings in
 * order. The first mapping that yields a HandlerMethod wins.
 */
package club.melmevex.web.core.spring;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Spring MVC 上下文工具，需在 Spring MVC 配置中声明为 bean
 */
public class SpringUtil implements ApplicationContextAware {

  /**
   * Static and shared by every caller. It stays null until Spring calls setApplicationContext, and
   * until then getHandler returns null.
   */
  private static ApplicationContext context;

  /**
   * 上下文中按顺序排列的 HandlerMapping，首次查找时取得
   */
  private static List<HandlerMapping> mappings;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) {
    context = applicationContext;
    // Drops the cached mappings so that the next lookup reads them from the new context.
    mappings = null;
  }

  /**
   * 查找 URI 与请求方式对应的处理方法
   * @param request
   * @param uri
   * @param method 请求方式
   * @return key "method" 为处理方法（java.lang.reflect.Method），无对应处理方法时为 null
   */
  public static Map<String, Object> getHandler(HttpServletRequest request, final String uri, final String method) {
    if (context == null) {
      return null;
    }
    // Only the URI and method are overridden. Parameters, headers and attributes still come from
    // the original request.
    HttpServletRequest lookup = new HttpServletRequestWrapper(request) {
      @Override
      public String getRequestURI() {
        return uri;
      }

      @Override
      public String getMethod() {
        return method;
      }
    };
    // Passing true includes non-singleton beans, and false avoids eager initialisation. Mappings
    // from ancestor contexts are also collected, then sorted by @Order or Ordered so that the
    // lowest order value is tried first.
    if (mappings == null) {
      List<HandlerMapping> sorted = new ArrayList<HandlerMapping>(
          BeanFactoryUtils.beansOfTypeIncludingAncestors(context, HandlerMapping.class, true, false).values());
      AnnotationAwareOrderComparator.sort(sorted);
      mappings = sorted;
    }
    for (HandlerMapping mapping : mappings) {
      try {
        HandlerExecutionChain chain = mapping.getHandler(lookup);
        // A chain whose handler is not a HandlerMethod, such as a resource handler, is skipped and
        // the next mapping is tried.
        if (chain != null && chain.getHandler() instanceof HandlerMethod) {
          Map<String, Object> handler = new HashMap<String, Object>();
          // Only the reflected Method goes into the map, not the controller bean.
          handler.put("method", ((HandlerMethod) chain.getHandler()).getMethod());
          return handler;
        }
      } catch (Exception e) {
        // 请求方式不匹配等，视为无对应处理方法
      }
    }
    // Reached when no mapping produced a HandlerMethod, including when every mapping threw.
    return null;
  }
}
