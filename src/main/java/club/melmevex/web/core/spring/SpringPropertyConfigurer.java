/*
 * Decrypts selected properties before Spring resolves placeholders with them. processProperties
 * reads the on/off flag and the comma-separated list of property names. It replaces each named
 * non-empty value with its decrypted form, then hands the altered Properties to the parent
 * configurer.
 */
package club.melmevex.web.core.spring;

import club.melmevex.common.lang.StringUtil;
import club.melmevex.common.security.CryptUtil;

import java.util.Properties;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/** 
 * 解密配置文件中已加密的数据库密码
 */ 
public class SpringPropertyConfigurer extends PropertyPlaceholderConfigurer{ 
      
    private final String ENCRYPT = "jdbc.crypt.enable"; //是否启用加密
      
      
    private final String CRYPTFIELDS = "jdbc.crypt.fields"; //已加密的字段
      
     
    @Override  
    protected void processProperties(  
            ConfigurableListableBeanFactory beanFactory, Properties props)  
            throws BeansException {  
          
        String fields = StringUtil.trims(props.getProperty(CRYPTFIELDS));  
        // commons-lang toBoolean treats "true", "on" and "yes", in any letter case, as true; any
        // other value leaves every property as read.
        boolean encrypt = BooleanUtils.toBoolean(StringUtil.trims(props.getProperty(ENCRYPT)));  
          
        if(encrypt&&fields.length()>0){  
            String[] field = fields.split(","); 
            try {  
            	// One CryptUtil instance decrypts every listed field.
            	CryptUtil cu = new CryptUtil();
            	for (String f : field){
            		 String password = props.getProperty(f);
                     if(StringUtil.isNotNull(password))props.setProperty(f, cu.decrypt(password));
            	}           
            } catch (Exception e) {  
                // A decryption failure stops startup rather than leaving a value encrypted.
                throw new BeanInitializationException("Could not decrypt properties", e);
            }  
        }  
        // Runs after decryption so placeholders in bean definitions receive the plain values.
        super.processProperties(beanFactory, props);  
    }  
      
     
}
