/*
 * Spring MVC interceptor that guards handler methods annotated with MethodInfo before they run.
 * preHandle reads the annotation and, for annotated methods, runs tokenValidation and then
 * parameterValidation, stopping at the first that returns false. Unannotated methods pass
 * untouched. The token check keeps a one-use value in the session attribute "token" and replaces
 * it on each checked request, while the parameter check tests each declared Param against the
 * request parameters. Both report rejections through failure, which writes a JSON or script body
 * to the response and returns false so the handler is skipped.
 */
package club.melmevex.web.core.interceptor;

import club.melmevex.common.lang.StringUtil;
import club.melmevex.web.core.annotation.MethodInfo;
import club.melmevex.web.core.annotation.Param;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.WebUtils;

public class SecurityInterceptor implements HandlerInterceptor {

    /**
     * Any find of any pattern rejects a string parameter that has xss enabled. The first pattern
     * alone matches any text between a '<' and a later '>', even across lines, so a value such as
     * "1 < 2 and 3 > 2" is refused just as a tag would be.
     */
    private Pattern[] xssPatterns = {
            Pattern.compile("<.*?>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL),
            Pattern.compile("<script>(.*?)</script>", Pattern.CASE_INSENSITIVE),
            Pattern.compile("src[\r\n]*=[\r\n]*\\'(.*?)\\'", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL),
            Pattern.compile("</script>", Pattern.CASE_INSENSITIVE),
            Pattern.compile("<script(.*?)>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL),
            Pattern.compile("eval\\((.*?)\\)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL),
            Pattern.compile("expression\\((.*?)\\)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL),
            Pattern.compile("javascript:", Pattern.CASE_INSENSITIVE),
            Pattern.compile("vbscript:", Pattern.CASE_INSENSITIVE),
            Pattern.compile("onload(.*?)=", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL),
            Pattern.compile("<iframe>(.*?)</iframe>", Pattern.CASE_INSENSITIVE),
            Pattern.compile("</iframe>", Pattern.CASE_INSENSITIVE),
            Pattern.compile("<iframe(.*?)>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL)
    };

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        HandlerMethod handlerMethod = (HandlerMethod) handler;
        Method method = handlerMethod.getMethod();
        MethodInfo methodInfo = method.getAnnotation(MethodInfo.class);
        // Methods without MethodInfo are let through with no checks.
        if (methodInfo != null) {
            // The token check runs first, so a rejected token stops the request before any
            // parameter is read.
            if (!tokenValidation(request, response, methodInfo)) return false;
            if (!parameterValidation(request, response, methodInfo)) return false;
        }
        return true;
    }


    /**
     * Rotates the session token on every checked request, whether it matched or not, so a
     * submitted token can be used only once. When the session has no token yet, the request passes
     * and a fresh one is stored for the next submission. Otherwise a missing or differing token
     * parameter fails.
     */
    public boolean tokenValidation(HttpServletRequest request, HttpServletResponse response, MethodInfo methodInfo) throws Exception {
        if (methodInfo.token()) {
            String sessionToken = (String) WebUtils.getSessionAttribute(request, "token");
            if (sessionToken != null) {
                String paramsToken = request.getParameter("token");
                if (paramsToken == null) {
                    WebUtils.setSessionAttribute(request, "token", UUID.randomUUID().toString());
                    return failure(request, response, "token", "缺少 token 参数");
                } else if (!sessionToken.equals(paramsToken)) {
                    WebUtils.setSessionAttribute(request, "token", UUID.randomUUID().toString());
                    // A differing token is treated as a repeated submission, because the earlier
                    // matching request has already replaced the session value.
                    return failure(request, response, "token", "请勿重复提交");
                } else {
                    // The value is replaced even on success, so sending the same form twice fails
                    // the second time.
                    WebUtils.setSessionAttribute(request, "token", UUID.randomUUID().toString());
                }
            } else {
                WebUtils.setSessionAttribute(request, "token", UUID.randomUUID().toString());
            }
        }
        return true;
    }

    /**
     * Checks the Param entries in declared order and rejects on the first failure. A null or empty
     * value fails only when required; otherwise all further checks for it are skipped. Non-empty
     * values are tested by the class name of the declared type, and types outside the six listed
     * below pass without checks.
     */
    public boolean parameterValidation(HttpServletRequest request, HttpServletResponse response, MethodInfo methodInfo) {
        for (Param param : methodInfo.validator().params()) {
            try {
                String value = request.getParameter(param.name());
                if (value == null || value.length() <= 0) {
                    if (param.required()) {
                        // The label is shown when set, and the parameter name when the label is
                        // empty; each message below makes the same choice.
                        return failure(request, response, "parameter", (!param.label().equals("") ? param.label() : param.name()) + ":参数不能为空");
                    }
                } else {
                    try {
                        // Parsing is done only to see whether it throws, and the parsed value is
                        // discarded. For example, type Integer with value 12.5 makes parseInt
                        // throw, and the catch below reports a conversion failure.
                        if("java.lang.Float".equals(param.type().getName())) Float.parseFloat(value);
                            else if("java.lang.Double".equals(param.type().getName())) Double.parseDouble(value);
                            else if("java.lang.Long".equals(param.type().getName())) Long.parseLong(value);
                            else if("java.lang.Integer".equals(param.type().getName())) Integer.parseInt(value);
                            else if("java.util.Date".equals(param.type().getName())){
                                // SimpleDateFormat.parse reads from the start of the text and need
                                // not consume all of it, so extra characters after a matching date
                                // are not rejected.
                                SimpleDateFormat sdf = new SimpleDateFormat(param.dateFormat());
                                sdf.parse(value);
                            }
                            else if("java.lang.String".equals(param.type().getName())){
                                if(param.xss()){
                                    for (Pattern p : xssPatterns) {
                                        if (p.matcher(value).find()) {
                                            return failure(request, response, "parameter", (!param.label().equals("") ? param.label() : param.name()) + ":存在非法参数，禁止提交");
                                        }
                                    }
                                }
                                // A bound of -1 turns that length check off. With minLength 4 and
                                // maxLength 10, a value whose StringUtil.getLength is 3 fails here
                                // and one of 11 fails the next check, while 4 through 10 pass.
                                if(param.minLength() != -1 && StringUtil.getLength(value) < param.minLength()){
                                    return failure(request, response, "parameter", (!param.label().equals("") ? param.label() : param.name()) + ":字符串长度不满足（一个汉字算两个字节）");
                                }
                                if(param.maxLength() != -1 && StringUtil.getLength(value) > param.maxLength()){
                                    return failure(request, response, "parameter", (!param.label().equals("") ? param.label() : param.name()) + ":字符串长度超出限制（一个汉字算两个字节）");
                                }
                            }
                    } catch (Exception e) {
                        return failure(request, response, "parameter", (!param.label().equals("") ? param.label() : param.name()) + ":类型转换失败，目标类型[ " + param.type().getName() + " ]");
                    }
                }
            } catch (Exception e) {
                // Errors outside the conversion block, such as a failed write of the rejection,
                // are printed and refuse the request.
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public boolean failure(HttpServletRequest request, HttpServletResponse response, String code, String msg) throws IOException {
        // Parameter failures happen after tokenValidation has already replaced the session token.
        // Putting the submitted token back lets the user correct the input and resubmit the same
        // form. Token failures keep the new value.
        if (!"token".equals(code) && request.getParameter("token") != null) {
            request.getSession().setAttribute("token", request.getParameter("token"));
        }
        if (msg == null) msg = "请求被拦截！";
        String uri = request.getRequestURI();
        // Requests whose URI contains ".do" get a JSON body with success false, errorcode set to
        // code, and msg. Any other URI gets an HTML page that shows msg in a script alert.
        if (uri.indexOf(".do") != -1) {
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
            OutputStream out = response.getOutputStream();
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, "utf-8"));
            pw.print("<script type='text/javascript'>");
            pw.print("alert('" + msg + "');");
            pw.print("</script>");
            pw.flush();
            pw.close();
            out.close();
        }
        // Always false, so callers can return its result directly to stop the handler.
        return false;
    }
}
