package club.melmevex.common.lang;

/**
 * 字符串工具
 */
public class StringUtil {

  /**
   * 字符串长度，一个汉字（双字节字符）算两个
   * @param value
   * @return
   */
  public static int getLength(String value) {
    int length = 0;
    for (int i = 0; i < value.length(); i++) {
      // Any char above 0xff counts 2, so "ab中" is 4; each half of a surrogate pair counts, making
      // one emoji 4. A null value throws NullPointerException.
      length += (value.charAt(i) > 0xff) ? 2 : 1;
    }
    return length;
  }

  /**
   * 去掉首尾空白，null 返回 ""
   * @param value
   * @return
   */
  public static String trims(String value) {
    return (value == null) ? "" : value.trim();
  }

  /**
   * 非 null 且非 ""
   * @param value
   * @return
   */
  public static boolean isNotNull(String value) {
    return value != null && value.length() > 0;
  }
}
