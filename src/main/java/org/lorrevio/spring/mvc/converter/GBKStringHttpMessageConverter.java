/*
 * Writes String bodies as GBK-encoded text/plain: the overrides report GBK as the default type and
 * sole accepted charset, and writeInternal uses them to label the response and encode the text.
 */
package org.lorrevio.spring.mvc.converter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.FileCopyUtils;

public class GBKStringHttpMessageConverter extends StringHttpMessageConverter {

	private static final MediaType gbk = new MediaType("text", "plain",
			Charset.forName("GBK"));

	/**
	 * When true (the default), each write adds an Accept-Charset header naming only GBK;
	 * setWriteAcceptCharset turns it off.
	 */
	private boolean writeAcceptCharset = true;

	public GBKStringHttpMessageConverter() {
		// The only media type is GBK, so the label and the Content-Length match the bytes written.
		setSupportedMediaTypes(Arrays.asList(gbk));
	}

	@Override
	protected MediaType getDefaultContentType(String contentType) {
		return gbk;
	}

	@Override
	protected List<Charset> getAcceptedCharsets() {
		return Arrays.asList(gbk.getCharSet());
	}

	@Override
	protected void writeInternal(String text, HttpOutputMessage message)
			throws IOException {
		if (this.writeAcceptCharset) {
			message.getHeaders().setAcceptCharset(getAcceptedCharsets());
		}
		// The charset comes from the fixed media type, not from the response's Content-Type
		// header.
		final Charset charSet = gbk.getCharSet();
		// The copy closes the writer, which flushes the buffered bytes to the body.
		FileCopyUtils.copy(text, new OutputStreamWriter(message.getBody(),
				charSet));
	}

	public boolean isWriteAcceptCharset() {
		return writeAcceptCharset;
	}

	public void setWriteAcceptCharset(boolean writeAcceptCharset) {
		this.writeAcceptCharset = writeAcceptCharset;
	}
}
