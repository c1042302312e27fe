/*
 * Drives SecurityFilter directly with mock requests against a live Spring MVC context holding
 * TestController and SpringUtil, so the filter can resolve a URI's handler and rules. The filter
 * helper reports whether the request reached the next chain link, because MockFilterChain records
 * a request only when it is invoked. The tests cover exclusion by file type, directory and exact
 * URI, parameter checks for a mapped handler, and exceptions raised further down the chain.
 */
package club.melmevex.web.core.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import club.melmevex.web.core.TestController;
import club.melmevex.web.core.spring.SpringUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

public class SecurityFilterTest {

  @Configuration
  @EnableWebMvc
  public static class MvcConfig {

    @Bean
    public TestController testController() {
      return new TestController();
    }

    @Bean
    public SpringUtil springUtil() {
      return new SpringUtil();
    }
  }

  @BeforeClass
  public static void startMvcContext() {
    // The context is not stored here. Refreshing it is enough, because SpringUtil keeps it in a
    // static field once the bean is initialised.
    AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
    context.setServletContext(new MockServletContext());
    context.register(MvcConfig.class);
    context.refresh();
  }

  private final SecurityFilter filter = new SecurityFilter();

  {
    // Each setter takes a comma-separated list. The first test shows that directory "user/save"
    // does not cover "/user/save.htm".
    filter.setExcludeTypes("js,css");
    filter.setExcludeDirectorys("static,user/save");
    filter.setExcludeUris("login.htm");
  }

  private MockHttpServletResponse response;

  /** 返回到达下一环节的请求，被拦截时为 null */
  private Object filter(String uri, String... params) throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
    // Parameters are passed as name, value pairs, so an odd count throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < params.length; i += 2) {
      request.setParameter(params[i], params[i + 1]);
    }
    response = new MockHttpServletResponse();
    MockFilterChain chain = new MockFilterChain();
    filter.doFilter(request, response, chain);
    // Returns null when the filter did not call the chain.
    return chain.getRequest();
  }

  @Test
  public void excludedDirectoryUriAndTypePass() throws Exception {
    assertNotNull(filter("/static/page.htm"));
    assertNotNull(filter("/login.htm"));
    assertNotNull(filter("/app.js"));
    assertNull(filter("/user/save.htm"));   // user/save.htm 不在 user/save 目录下
    // The ";x.js" path parameter does not make this count as a js request; it is still handled as
    // the mapped save.htm and blocked.
    assertNull(filter("/user/save.htm;x.js"));
    assertNotNull(filter("/staticpage.htm"));   // 无对应处理方法
  }

  @Test
  public void mappedHandlerChecksParameters() throws Exception {
    // "a" is one length unit, below the handler's minimum of 2, and the refusal is written as an
    // alert script.
    assertNull(filter("/user/save.htm", "name", "a"));
    assertEquals("<script type='text/javascript'>alert('name:字符串长度不满足（一个汉字算两个字节）');</script>", response.getContentAsString());
    // "ab中" is exactly 4 units and age converts to Integer. This request sends no token parameter,
    // yet it still reaches the chain.
    assertNotNull(filter("/user/save.htm", "name", "ab中", "age", "3"));
  }

  @Test(expected = IllegalStateException.class)
  public void handlerExceptionReachesCaller() throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", "/user/save.htm");
    request.setParameter("name", "ab");
    // The lambda chain throws as soon as it is reached, and the expected exception shows the
    // filter lets it propagate to the caller.
    filter.doFilter(request, new MockHttpServletResponse(), (req, res) -> {
      throw new IllegalStateException();
    });
  }
}
