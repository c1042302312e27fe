/*
 * Keeps a data source key per thread in a ThreadLocal, so concurrent requests never see each
 * other's choice. clear removes the entry instead of storing null.
 */
package club.melmevex.web.core.datasource;

/**
 * 当前线程的数据源标识
 */
public class DataSourceSwitch {

  private static final ThreadLocal<String> dataSourceType = new ThreadLocal<String>();

  public static void setDataSourceType(String type) {
    dataSourceType.set(type);
  }

  public static String getDataSourceType() {
    return dataSourceType.get();
  }

  public static void clearDataSourceType() {
    dataSourceType.remove();
  }
}
