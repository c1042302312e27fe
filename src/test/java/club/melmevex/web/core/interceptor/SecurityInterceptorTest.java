/*
 * Calls SecurityInterceptor.preHandle directly with a HandlerMethod for TestController.save. One
 * mock session is shared across submissions, so token state carries over between calls. A session
 * holding no token yet lets a submission through and stores a token. Later submissions must send
 * that token, and each token is accepted only once. The tests also pin the parameter rule messages
 * and the refusal format: JSON for .do URIs, an alert script otherwise.
 */
package club.melmevex.web.core.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import club.melmevex.web.core.TestController;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.method.HandlerMethod;

public class SecurityInterceptorTest {

  private final SecurityInterceptor interceptor = new SecurityInterceptor();

  /**
   * Replaced by refusal and by some tests, so later submits run against the new session.
   */
  private MockHttpSession session = new MockHttpSession();

  private MockHttpServletResponse response;

  private boolean submit(String uri, String... params) throws Exception {
    MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
    request.setSession(session);
    for (int i = 0; i < params.length; i += 2) {
      request.setParameter(params[i], params[i + 1]);
    }
    response = new MockHttpServletResponse();
    // Only the method's annotations matter here, so a new controller and HandlerMethod are built
    // on each call.
    return interceptor.preHandle(request, response, new HandlerMethod(new TestController(), "save", String.class, Integer.class));
  }

  /** 新会话中提交（只种下 token），返回拒绝信息，通过时为 null */
  private String refusal(String... params) throws Exception {
    session = new MockHttpSession();
    // A fresh session skips the token check on this first submission, isolating the parameter
    // rules. preHandle returning true means the submission passed.
    return submit("/user/save.do", params) ? null : msg();
  }

  private String msg() throws Exception {
    // Valid only after a refused .do request, whose body is JSON carrying a "msg" field.
    return JSON.parseObject(response.getContentAsString()).getString("msg");
  }

  private String token() {
    return (String) session.getAttribute("token");
  }

  @Test
  public void validSubmitPasses() throws Exception {
    assertTrue(submit("/user/save.do", "name", "ab", "age", "3"));
    assertEquals("", response.getContentAsString());
  }

  @Test
  public void tokenIsAcceptedOnce() throws Exception {
    assertTrue(submit("/user/save.do", "name", "ab"));
    // The session now holds a token, so omitting the parameter is refused.
    assertFalse(submit("/user/save.do", "name", "ab"));
    assertEquals("缺少 token 参数", msg());
    // A wrong token gives the same message as a reused one.
    assertFalse(submit("/user/save.do", "name", "ab", "token", "wrong"));
    assertEquals("请勿重复提交", msg());
    String token = token();
    // The token is read from the session, where it stayed through the two refusals above.
    assertTrue(submit("/user/save.do", "name", "ab", "token", token));
    assertFalse(submit("/user/save.do", "name", "ab", "token", token));
    assertEquals("请勿重复提交", msg());
  }

  @Test
  public void parameterRules() throws Exception {
    assertEquals("名称:参数不能为空", refusal("age", "3"));
    // "x" cannot be converted to the declared Integer type, and the message names the target
    // class.
    assertEquals("age:类型转换失败，目标类型[ java.lang.Integer ]", refusal("name", "ab", "age", "x"));
    // Markup in a value is refused as illegal content before length is checked.
    assertEquals("名称:存在非法参数，禁止提交", refusal("name", "<b>"));
    assertEquals("名称:字符串长度不满足（一个汉字算两个字节）", refusal("name", "a"));
    assertNull(refusal("name", "中"));
    assertNull(refusal("name", "ab中"));
    assertEquals("名称:字符串长度超出限制（一个汉字算两个字节）", refusal("name", "中中中"));
  }

  @Test
  public void refusalIsJsonForDoAndAlertOtherwise() throws Exception {
    // With no parameters, the required name fails. The JSON body carries success false and
    // errorcode "parameter".
    submit("/user/save.do");
    JSONObject json = JSON.parseObject(response.getContentAsString());
    assertEquals(Boolean.FALSE, json.get("success"));
    assertEquals("parameter", json.get("errorcode"));
    assertTrue(response.getContentType().startsWith("application/json"));

    // A fresh session makes the .htm submission hit the parameter check rather than the token
    // check.
    session = new MockHttpSession();
    submit("/user/save.htm");
    assertEquals("<script type='text/javascript'>alert('名称:参数不能为空');</script>", response.getContentAsString());
  }

  @Test
  public void parameterFailureKeepsSubmittedToken() throws Exception {
    // The first submission in a fresh session fails on parameters but still leaves a token in the
    // session.
    submit("/user/save.do");
    String token = token();
    assertFalse(submit("/user/save.do", "token", token));
    // A parameter failure leaves the session token unchanged, so the same token can be resent once
    // the input is corrected.
    assertEquals(token, token());
    assertTrue(submit("/user/save.do", "name", "ab", "token", token));
  }
}
