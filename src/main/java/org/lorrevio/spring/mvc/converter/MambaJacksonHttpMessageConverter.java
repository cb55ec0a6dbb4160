package org.lorrevio.spring.mvc.converter;

import java.io.IOException;

import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;

public class MambaJacksonHttpMessageConverter extends
		MappingJacksonHttpMessageConverter {

	@Override
	protected void writeInternal(Object value, HttpOutputMessage message)
			throws IOException, HttpMessageNotWritableException {
		// Null-valued properties are left out. The setting persists on the shared ObjectMapper;
		// the base class then writes the body.
		getObjectMapper().setSerializationInclusion(
				JsonSerialize.Inclusion.NON_NULL);
		super.writeInternal(value, message);
	}
}
