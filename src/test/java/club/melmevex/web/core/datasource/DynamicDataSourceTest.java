/*
 * Checks that calling a method annotated with @DataSource(key = "slave") reads through the keyed
 * data source. It also checks that no key is left on the thread afterwards, and that a following
 * plain call reads the default source. The assertions expect the query to return "slave" from the
 * keyed source and "master" from the default one.
 */
package club.melmevex.web.core.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import club.melmevex.web.core.annotation.DataSource;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

public class DynamicDataSourceTest {

  public static class Service {

    private JdbcTemplate jdbcTemplate;

    public void setDataSource(javax.sql.DataSource dataSource) {
      jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public String name() {
      return jdbcTemplate.queryForObject("SELECT NAME FROM T", String.class);
    }

    @DataSource(key = "slave")
    public String slaveName() {
      // Delegates to name(), so any different result can come only from the annotation being in
      // effect during this call.
      return name();
    }
  }

  @Test
  public void annotatedMethodReadsKeyedDataSource() {
    ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("datasource-test.xml");
    Service service = context.getBean(Service.class);
    assertEquals("slave", service.slaveName());
    // If a key were left on the thread here, the unannotated read below would still return
    // "slave".
    assertNull(DataSourceSwitch.getDataSourceType());
    assertEquals("master", service.name());
    context.close();
  }
}
