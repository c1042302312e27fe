/*
 * Fixture handler mapped under a .do and a .htm URI, with a token flag and parameter rules. Its
 * empty body means tests see only the checks applied around it.
 */
package club.melmevex.web.core;

import club.melmevex.web.core.annotation.MethodInfo;
import club.melmevex.web.core.annotation.Param;
import club.melmevex.web.core.annotation.Validator;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 测试用的表单提交处理方法
 */
@Controller
public class TestController {

  /**
   * Per the tests, name must be 2 to 4 length units, with a Chinese character counting two. So "中"
   * is 2 and passes, "ab中" is 4 and passes, and "中中中" is 6 and is refused.
   */
  @RequestMapping({"/user/save.do", "/user/save.htm"})
  @MethodInfo(token = true, validator = @Validator(params = {
      @Param(name = "name", label = "名称", type = String.class, required = true, minLength = 2, maxLength = 4),
      @Param(name = "age", type = Integer.class)}))
  public void save(String name, Integer age) {
  }
}
