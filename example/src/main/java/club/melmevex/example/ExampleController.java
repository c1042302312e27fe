/*
 * Serves two JSON endpoints. save echoes the submitted name together with the session's "token"
 * attribute. names returns the NAME column read twice: once through ExampleService's plain query,
 * and once through its method carrying the "slave" data source key. The save body does no checking
 * of its own; its token flag and parameter rules sit in the @MethodInfo annotation.
 */
package club.melmevex.example;

import club.melmevex.web.core.annotation.MethodInfo;
import club.melmevex.web.core.annotation.Param;
import club.melmevex.web.core.annotation.Validator;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 示例控制器：save.do 由 SecurityInterceptor 检查，save.htm 由 SecurityFilter 检查
 */
@Controller
public class ExampleController {

  @Autowired
  private ExampleService exampleService;

  /**
   * Both URIs reach this one method. The rules make name a required String of at most 10 length
   * units, and leave age an optional Integer.
   */
  @RequestMapping(value = {"/save.do", "/save.htm"}, produces = "application/json;charset=UTF-8")
  @ResponseBody
  @MethodInfo(token = true, validator = @Validator(params = {
      @Param(name = "name", label = "名称", type = String.class, required = true, maxLength = 10),
      @Param(name = "age", type = Integer.class)}))
  public String save(String name, Integer age, HttpSession session) {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("success", true);
    map.put("name", name);
    // The token is read from the session as it stands at response time. It is not taken from the
    // request parameters.
    map.put("token", session.getAttribute("token"));
    return JSON.toJSONString(map);
  }

  @RequestMapping(value = "/names.do", produces = "application/json;charset=UTF-8")
  @ResponseBody
  public String names() {
    Map<String, Object> map = new HashMap<String, Object>();
    // Both lists come from the same SQL and differ only in which data source key is in effect for
    // the call.
    map.put("master", exampleService.names());
    map.put("slave", exampleService.slaveNames());
    return JSON.toJSONString(map);
  }
}
