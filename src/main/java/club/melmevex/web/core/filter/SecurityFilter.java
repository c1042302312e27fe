/*
 * Screens each request before it reaches a controller. Requests under excluded directories, at
 * excluded URIs or with excluded file suffixes pass straight through. Otherwise the filter
 * resolves the handler method and, if that method carries @MethodInfo, runs the token check and
 * then the @Validator parameter checks, continuing the chain only when both return true. On a
 * failed check, failure writes the response itself: JSON for URIs containing ".do", or an alert
 * script otherwise. The exclusion lists are comma-separated strings supplied through the setters.
 */
package club.melmevex.web.core.filter;

import club.melmevex.common.lang.StringUtil;
import club.melmevex.web.core.annotation.MethodInfo;
import club.melmevex.web.core.annotation.Param;
import club.melmevex.web.core.spring.SpringUtil;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.UrlPathHelper;
import org.springframework.web.util.WebUtils;

/**
 * 安全拦截器
 */
public class SecurityFilter extends OncePerRequestFilter {
  
  /**
   * 资源文件后缀
   */
  private String excludeTypes;
  
  /**
   * 资源文件目录
   */
  private String excludeDirectorys;

  /**
   * URI 过滤
   */
  private String excludeUris;
  
  /**
   * 设置资源文件后缀 ,分割
   * @param excludeTypes
   */
  public void setExcludeTypes(String excludeTypes) {
    // The raw strings are split on commas on every request, and a null value means no exclusions
    // of that kind.
    this.excludeTypes = excludeTypes;
  }

  /**
   * 设置资源文件目录 ,分割
   * @param excludeDirectorys
   */
  public void setExcludeDirectorys(String excludeDirectorys) {
    this.excludeDirectorys = excludeDirectorys;
  }


  /**
   * 设置 可以访问的uri
   * @param excludeUris
   */
  public void setExcludeUris(String excludeUris) {
    this.excludeUris = excludeUris;
  }

  /**
   * 跨站攻击检查规则
   */
  private Pattern[] xssPatterns = new Pattern[]{

    // Script insertion
    Pattern.compile("<.*?>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE),

    // Script fragments
    Pattern.compile("<script>(.*?)</script>", Pattern.CASE_INSENSITIVE),

    // src='...'
    Pattern.compile("src[\r\n]*=[\r\n]*\\\'(.*?)\\\'",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE),

    // End script fragments
    Pattern.compile("</script>", Pattern.CASE_INSENSITIVE),

    // Anything starting with script fragments
    Pattern.compile("<script(.*?)>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE),

    // eval(...)
    Pattern.compile("eval\\((.*?)\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE),

    // expression(...)
    Pattern.compile("expression\\((.*?)\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE),

    // JavaScript protocol
    Pattern.compile("javascript:", Pattern.CASE_INSENSITIVE),

    // VBScript protocol
    Pattern.compile("vbscript:", Pattern.CASE_INSENSITIVE),

    // onload= ...
    Pattern.compile("onload(.*?)=", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE),

    // iframe
    Pattern.compile("<iframe>(.*?)</iframe>", Pattern.CASE_INSENSITIVE),
    Pattern.compile("</iframe>", Pattern.CASE_INSENSITIVE),
    Pattern.compile("<iframe(.*?)>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE)

  };

  /* (非 Javadoc)
   * @Title: doFilterInternal
   * @param request
   * @param response
   * @param filterChain
   * @throws ServletException
   * @throws IOException
   * @see org.springframework.web.filter.OncePerRequestFilter#doFilterInternal(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, javax.servlet.FilterChain)
   */
  @Override
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
      throws ServletException, IOException {
    
    // Makes the path relative to the context and drops its leading slash, e.g. "/app/static/a.js"
    // with context "/app" gives "static/a.js".
    String uri = request.getRequestURI().substring(request.getContextPath().length() + 1);

    // 放行资源文件目录
    String[] _excludeDirectorys = (excludeDirectorys != null) ? excludeDirectorys.split(",") : new String[]{};
    // An entry must be a prefix of the path, and what remains after removing it must start with
    // "/". With "static", "static/a.js" leaves "/a.js" and passes, but "staticfile" leaves "file"
    // and does not.
    if (_excludeDirectorys != null && _excludeDirectorys.length > 0) {
      for (String s : _excludeDirectorys) {
        if (uri.indexOf(s) == 0) {
          String _uri = uri.replace(s, "");
          if (_uri.length() > 0 && _uri.indexOf("/") == 0) {
            filterChain.doFilter(request, response);
            return;
          }
        }
      }
    }
    
    // 放行指定 URI
    String[] _excludeUris = (excludeUris != null) ? excludeUris.split(",") : new String[]{};
    // Entries are matched exactly and case-sensitively, with no trimming, so spaces around commas
    // in the setting become part of an entry.
    if (Arrays.asList(_excludeUris).contains(uri)) {
      filterChain.doFilter(request, response);
      return;
    }
    
    // 放行资源文件后缀
    String[] _excludeTypes = (excludeTypes != null) ? excludeTypes.split(",") : new String[]{};
    // The suffix is the part after the last dot of the full URI once ";..." path parameters are
    // removed, e.g. "/app/css/x.min.css;jsessionid=1" gives "css". A URI without a dot yields the
    // whole URI.
    String[] type = UrlPathHelper.defaultInstance.removeSemicolonContent(request.getRequestURI()).split("[.]");
    if (Arrays.asList(_excludeTypes).contains(type[type.length - 1])) {
      filterChain.doFilter(request, response);
      return;
    }
    
    // The handler is looked up with the method fixed as "GET". A null result means no mapped
    // handler, and the request passes unchecked.
    Map<String, Object> handler = SpringUtil.getHandler(request, request.getRequestURI(), "GET");
    if (handler != null) {
      Method method = (Method) handler.get("method");
      MethodInfo methodInfo = method.getAnnotation(MethodInfo.class);
      try {
        if (methodInfo == null) {
          filterChain.doFilter(request, response);
        } else {
          // token 与参数校验都通过后才放行
          if (tokenValidation(request, response, methodInfo) && parameterValidation(request, response, methodInfo)) {
            filterChain.doFilter(request, response);
          }
        }
      } catch (IOException | ServletException | RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new ServletException(e);
      }
    } else {
      filterChain.doFilter(request, response);
    }
  }

  /**
   * token 验证
   * @param request
   * @param response
   * @param methodInfo
   * @throws Exception
   */
  public boolean tokenValidation(HttpServletRequest request, HttpServletResponse response, MethodInfo methodInfo) throws Exception {
    
    // When the session holds a token, the request parameter must equal it, and the session token
    // is replaced by a new random UUID whether the check succeeds or fails. Example: session "A"
    // and param "A" pass and the session becomes "B"; resubmitting "A" then fails as a duplicate.
    // With no session token, one is stored and the request passes.
    if (methodInfo.token()) {
      String sessionToken = (String) WebUtils.getSessionAttribute(request, "token");
      if (sessionToken != null) {
        String paramsToken = request.getParameter("token");
        if (paramsToken == null) {
          // 如果session中存在token，但是参数中的token为空
          WebUtils.setSessionAttribute(request, "token", UUID.randomUUID().toString());  // 重置token防止重复使用过期token
          return failure(request, response, "token", "缺少 token 参数");
        }
        if (!sessionToken.equals(paramsToken)) {
          // 如果session中存在token，但是参数中的token和session中的不一致
          WebUtils.setSessionAttribute(request, "token", UUID.randomUUID().toString());
          return failure(request, response, "token", "请勿重复提交");
        }
        WebUtils.setSessionAttribute(request, "token", UUID.randomUUID().toString());
      } else {
        // 如果session不存在token，直接填入一个
        WebUtils.setSessionAttribute(request, "token", UUID.randomUUID().toString());
      }
    }
    return true;
  }
  
  /**
   * 参数验证
   * @param request
   * @param response
   * @param methodInfo
   * @return
   */
  public boolean parameterValidation(HttpServletRequest request, HttpServletResponse response, MethodInfo methodInfo) {
    
    // Parameters are checked in declaration order, and the first failure ends the loop with false.
    // An empty string counts as missing.
    for (Param param : methodInfo.validator().params()) {
      try {
        String value = request.getParameter(param.name());
        if (value == null || value.length() <= 0) {
          if (param.required()) {
            return failure(request, response, "parameter", param.name() + ":参数不能为空");
          } else {
            continue;
          }
        } else {
          try {
            // Each type is checked only by parsing the value; a parse exception is reported by the
            // inner catch as a conversion failure. Types other than the six listed are not
            // checked.
            if ("java.lang.Float".equals(param.type().getName())) {
              Float.parseFloat(value);
            } else if ("java.lang.Double".equals(param.type().getName())) {
              Double.parseDouble(value);
            } else if ("java.lang.Long".equals(param.type().getName())) {
              Long.parseLong(value);
            } else if ("java.lang.Integer".equals(param.type().getName())) {
              Integer.parseInt(value);
            } else if ("java.util.Date".equals(param.type().getName())) {
              // SimpleDateFormat is lenient by default, and parse(String) needs only a leading
              // match, so "2020-01-01xyz" is accepted with "yyyy-MM-dd".
              SimpleDateFormat sdf = new SimpleDateFormat(param.dateFormat());
              sdf.parse(value);
            } else if ("java.lang.String".equals(param.type().getName())) {
              // 参数强校验
              if (param.xss()) {
                // Any single match rejects the value. The first pattern matches any "<...>" span,
                // so "a<b>c" is refused.
                for (Pattern p : xssPatterns) {
                  if (p.matcher(value).find()) {
                    return failure(request, response, "parameter", param.name() + ":存在非法参数，禁止提交");
                  }
                }
              }
              // A bound of -1 disables the check; both bounds are inclusive and compare against
              // StringUtil.getLength.
              if (param.minLength() != -1) {
                if (StringUtil.getLength(value) < param.minLength()) {
                  return failure(request, response, "parameter", param.name() + ":字符串长度不满足（一个汉字算两个字节）");
                }
              }
              if (param.maxLength() != -1) {
                if (StringUtil.getLength(value) > param.maxLength()) {
                  return failure(request, response, "parameter", param.name() + ":字符串长度超出限制（一个汉字算两个字节）");
                }
              }
            }
          } catch (Exception e) {
            return failure(request, response, "parameter", param.name() + ":类型转换失败，目标类型[ " + param.type().getName() + " ]");
          }
        }
      } catch (Exception e) {
        // An exception that escapes the inner catch, including one raised while it writes a
        // failure response, is printed, and validation ends with false.
        e.printStackTrace();
        return false;
      }
    }
    return true;
  }
  
  /**
   * 请求校验失败，返回异常信息
   */
  public boolean failure(HttpServletRequest request, HttpServletResponse response, String code, String msg) throws IOException {
    
    if (msg == null) {
      msg = "请求被拦截！";
    }

    String uri = request.getRequestURI();
    // Any URI containing ".do" gets JSON, e.g.
    // {"success":false,"errorcode":"token","msg":"请勿重复提交"}.
    if ((uri.indexOf(".do") != -1)) {
      Map<String, Object> map = new HashMap<String, Object>();
      map.put("success", false);
      map.put("errorcode", code);
      map.put("msg", msg);

      response.setCharacterEncoding("UTF-8");
      response.setContentType("application/json;charset=UTF-8");
      response.getWriter().write(JSON.toJSONString(map));
    } else {
      response.setCharacterEncoding("utf-8");
      response.setContentType("text/html;charset=UTF-8");
      // This branch writes through getOutputStream and closes it, so nothing may have called
      // getWriter on this response; the servlet API allows only one of the two.
      OutputStream out = response.getOutputStream();
      PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, "utf-8"));
      pw.print("<script type='text/javascript'>");
      pw.print("alert('" + msg + "');");
      pw.print("</script>");
      pw.flush();
      pw.close();
      out.close();
    }
    // failure always returns false, so callers can return its result directly as the outcome of a
    // check.
    return false;
  }


}
