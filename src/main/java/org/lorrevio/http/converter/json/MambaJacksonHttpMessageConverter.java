package org.lorrevio.http.converter.json;

import java.io.IOException;

import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;

public class MambaJacksonHttpMessageConverter extends MappingJacksonHttpMessageConverter {
	  
    /**
     * NON_NULL is set on the shared ObjectMapper before every write, so null properties are left
     * out. This setting stays on the mapper afterwards.
     */
    @Override   
    protected void writeInternal(Object object, HttpOutputMessage outputMessage)   
            throws IOException, HttpMessageNotWritableException { 
    	// 设置不输出值为null的属性
    	this.getObjectMapper().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    	// 执行父类
        super.writeInternal(object, outputMessage);   
    }   
}
