package org.lorrevio.spring.mvc.converter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.util.FileCopyUtils;

public class GBKJacksonHttpMessageConverter extends MappingJacksonHttpMessageConverter {

	/**
	 * Every response from this converter is labelled text/plain with GBK, not application/json,
	 * whatever the request accepted.
	 */
	private static final MediaType gbk = new MediaType("text", "plain",
			Charset.forName("GBK"));
	private boolean writeAcceptCharset = true;

	public GBKJacksonHttpMessageConverter() {
		// Set before the first write: canWrite builds and keeps each class's serializer with the
		// mapper's inclusion of that time. The only media type is GBK, so the label matches the bytes.
		getObjectMapper().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
		setSupportedMediaTypes(Arrays.asList(gbk));
	}

	protected MediaType getDefaultContentType(String contenttype) {
		return gbk;
	}

	protected List<Charset> getAcceptedCharsets() {
		return Arrays.asList(gbk.getCharSet());
	}

	@Override
	protected void writeInternal(Object value, HttpOutputMessage message)
			throws IOException, HttpMessageNotWritableException {
		// Null-valued properties are left out (the constructor's setting; this one is too late for a
		// class canWrite has seen).
		getObjectMapper().setSerializationInclusion(
				JsonSerialize.Inclusion.NON_NULL);
		final String json = getObjectMapper().writeValueAsString(value);
		if (this.writeAcceptCharset) {
			message.getHeaders().setAcceptCharset(getAcceptedCharsets());
		}
		final Charset charSet = gbk.getCharSet();
		// Serialised to a String first, then encoded as GBK. The copy closes the writer, which
		// flushes the bytes and closes the response body.
		FileCopyUtils.copy(json, new OutputStreamWriter(message.getBody(),
				charSet));
	}

}
