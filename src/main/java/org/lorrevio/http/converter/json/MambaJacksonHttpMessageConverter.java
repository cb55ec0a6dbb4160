package org.lorrevio.http.converter.json;

import java.io.IOException;

import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;

public class MambaJacksonHttpMessageConverter extends MappingJacksonHttpMessageConverter {

	public MambaJacksonHttpMessageConverter() {
		// Set before the first write: canWrite builds and keeps each class's serializer with the
		// mapper's inclusion of that time.
		getObjectMapper().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
	}
	  
    /**
     * NON_NULL set here comes too late for a class canWrite has already seen; the constructor's
     * setting is what leaves null properties out.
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
