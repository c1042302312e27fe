/*
 * Routes each connection request to the data source whose key DataSourceSwitch currently holds.
 */
package club.melmevex.web.core.datasource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 动态数据源
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

  @Override
  protected Object determineCurrentLookupKey() {
    // A null key makes AbstractRoutingDataSource use its default target.
    return DataSourceSwitch.getDataSourceType();
  }
}
