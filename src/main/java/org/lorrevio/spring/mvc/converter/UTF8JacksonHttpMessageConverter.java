package org.lorrevio.spring.mvc.converter;

import java.io.IOException;

import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;

public class UTF8JacksonHttpMessageConverter extends
		MappingJacksonHttpMessageConverter {

	public UTF8JacksonHttpMessageConverter() {
		// Set before the first write: canWrite builds and keeps each class's serializer with the
		// mapper's inclusion of that time.
		getObjectMapper().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
	}

	@Override
	protected void writeInternal(Object value, HttpOutputMessage message)
			throws IOException, HttpMessageNotWritableException {
		// Null-valued properties are left out (the constructor's setting; this one is too late for
		// a class canWrite has seen);
		// encoding is left to the base class.
		getObjectMapper().setSerializationInclusion(
				JsonSerialize.Inclusion.NON_NULL);
		super.writeInternal(value, message);
	}
}
