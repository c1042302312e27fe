/*
 * Checks that SpringPropertyConfigurer decrypts properties named in jdbc.crypt.fields before
 * placeholders are resolved into bean definitions, when jdbc.crypt.enable is "true". When it is
 * "false", the value is injected unchanged. The target is a DriverManagerDataSource bean whose
 * password is the placeholder ${jdbc.password}, and the ciphertext is produced by CryptUtil.
 */
package club.melmevex.web.core.spring;

import static org.junit.Assert.assertEquals;

import club.melmevex.common.security.CryptUtil;

import java.util.Properties;

import org.junit.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class SpringPropertyConfigurerTest {

  /**
   * A new bean factory is built on each call, so the enabled and disabled runs share no resolved
   * values.
   */
  private String password(String enable, String encrypted) {
    DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
    RootBeanDefinition definition = new RootBeanDefinition(DriverManagerDataSource.class);
    definition.getPropertyValues().add("password", "${jdbc.password}");
    factory.registerBeanDefinition("dataSource", definition);
    Properties props = new Properties();
    props.setProperty("jdbc.password", encrypted);
    props.setProperty("jdbc.crypt.enable", enable);
    // jdbc.url is listed but not set, and the test still expects processing to complete.
    props.setProperty("jdbc.crypt.fields", "jdbc.url,jdbc.password");
    SpringPropertyConfigurer configurer = new SpringPropertyConfigurer();
    configurer.setProperties(props);
    configurer.postProcessBeanFactory(factory);
    // getBean creates the data source after placeholder substitution, so the password is the value
    // actually injected.
    return factory.getBean(DriverManagerDataSource.class).getPassword();
  }

  @Test
  public void listedPropertyIsDecryptedWhenEnabled() throws Exception {
    // The plaintext mixes Chinese and ASCII characters, so the round trip also checks UTF-8
    // handling.
    String encrypted = new CryptUtil().encrypt("密码secret");
    assertEquals("密码secret", password("true", encrypted));
    assertEquals(encrypted, password("false", encrypted));
  }
}
