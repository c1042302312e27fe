/*
 * Reads the NAME column of table T as a list of strings. slaveNames runs the identical query under
 * the "slave" data source key.
 */
package club.melmevex.example;

import club.melmevex.web.core.annotation.DataSource;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 示例服务：默认数据源与 slave 数据源
 */
@Service
public class ExampleService {

  @Autowired
  private JdbcTemplate jdbcTemplate;

  public List<String> names() {
    return jdbcTemplate.queryForList("SELECT NAME FROM T", String.class);
  }

  /**
   * The body only delegates to names(), so the annotation's key is the sole difference between the
   * two reads.
   */
  @DataSource(key = "slave")
  public List<String> slaveNames() {
    return names();
  }
}
