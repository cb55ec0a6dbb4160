/*
 * Runs each custom Jackson or String message converter through a real Spring MVC dispatch and
 * checks the bytes, charset and headers of the response it writes. The static get helper builds a
 * fresh context whose handler adapter holds only the converter under test, and sends one GET to
 * the UserController. The body helper then decodes the bytes the way a client would. Each test
 * picks a converter and a path, /user for a bean or /hello for a String, and asserts on the
 * result.
 */
package org.lorrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.lorrevio.spring.mvc.converter.GBKJacksonHttpMessageConverter;
import org.lorrevio.spring.mvc.converter.GBKStringHttpMessageConverter;
import org.lorrevio.spring.mvc.converter.MambaJacksonHttpMessageConverter;
import org.lorrevio.spring.mvc.converter.UTF8JacksonHttpMessageConverter;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.support.StaticWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * The message converters in Spring MVC: a @ResponseBody answer goes through DispatcherServlet and
 * the one converter the application registers.
 */
public class ConvertersTest {

	/**
	 * Bean written by /user: name starts non-ASCII so the charset matters, and email stays null so
	 * the tests can see whether nulls are left out.
	 */
	public static class User {
		private String name = "张三";
		private String email;

		public String getName() {
			return name;
		}

		public String getEmail() {
			return email;
		}
	}

	/**
	 * Controller found by RequestMappingHandlerMapping once the context is refreshed; both methods
	 * hand their return value straight to the converter.
	 */
	@Controller
	public static class UserController {
		@RequestMapping("/user")
		@ResponseBody
		public User user() {
			return new User();
		}

		@RequestMapping("/hello")
		@ResponseBody
		public String hello() {
			return "你好";
		}
	}

	/** GET path with a browser's Accept header through a DispatcherServlet that has only the converter. */
	public static MockHttpServletResponse get(HttpMessageConverter<?> converter, String path) throws Exception {
		MockServletContext sc = new MockServletContext();
		StaticWebApplicationContext ctx = new StaticWebApplicationContext();
		ctx.setServletContext(sc);
		// Beans are registered by class, so the context creates them when refresh runs.
		ctx.registerSingleton("userController", UserController.class);
		ctx.registerSingleton("handlerMapping", RequestMappingHandlerMapping.class);
		// The singleton list replaces the adapter's default converters, so only the converter
		// under test can write the body; if it cannot write the type, the request does not reach
		// 200.
		ctx.registerSingleton("handlerAdapter", RequestMappingHandlerAdapter.class,
				new MutablePropertyValues().add("messageConverters", Collections.singletonList(converter)));
		// Refresh must come before the servlet is built on the context, or the mapping and adapter
		// beans would not exist yet.
		ctx.refresh();
		DispatcherServlet servlet = new DispatcherServlet(ctx);
		servlet.init(new MockServletConfig(sc, "app"));
		MockHttpServletRequest request = new MockHttpServletRequest(sc, "GET", path);
		request.addHeader("Accept", "text/html,application/xhtml+xml,*/*;q=0.8");
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		// A failed dispatch, such as 406 when no converter fits, stops here before any body check.
		assertEquals(200, response.getStatus());
		return response;
	}

	/** The body read as a client does: in the charset its Content-Type names. */
	static String body(MockHttpServletResponse response) throws Exception {
		// Assumes the converter put a charset in Content-Type; otherwise getCharSet gives no
		// charset to decode with.
		MediaType type = MediaType.parseMediaType(response.getContentType());
		return new String(response.getContentAsByteArray(), type.getCharSet());
	}

	@Test
	public void gbkJacksonWritesGbkJsonWithoutNulls() throws Exception {
		MockHttpServletResponse response = get(new GBKJacksonHttpMessageConverter(), "/user");
		// Decoding the raw bytes as GBK and then through the declared charset checks the actual
		// encoding and the header separately; the missing email shows nulls are dropped.
		assertEquals("{\"name\":\"张三\"}", new String(response.getContentAsByteArray(), "GBK"));
		assertEquals("{\"name\":\"张三\"}", body(response));
		// The GBK Jackson converter is expected to label its JSON as text/plain rather than
		// application/json.
		assertTrue(response.getContentType().startsWith("text/plain"));
		assertEquals("gbk", response.getHeader("Accept-Charset").toLowerCase());
	}

	@Test
	public void utf8JacksonWritesUtf8JsonWithoutNulls() throws Exception {
		MockHttpServletResponse response = get(new UTF8JacksonHttpMessageConverter(), "/user");
		assertTrue(response.getContentType().startsWith("application/json"));
		assertEquals("{\"name\":\"张三\"}", new String(response.getContentAsByteArray(), "UTF-8"));
		assertEquals("{\"name\":\"张三\"}", body(response));
	}

	@Test
	public void mambaJacksonLeavesNullsOut() throws Exception {
		assertEquals("{\"name\":\"张三\"}", body(get(new MambaJacksonHttpMessageConverter(), "/user")));
		// A converter with the same simple name in another package is held to the same result.
		assertEquals("{\"name\":\"张三\"}",
				body(get(new org.lorrevio.http.converter.json.MambaJacksonHttpMessageConverter(), "/user")));
	}

	@Test
	public void gbkStringWritesGbkText() throws Exception {
		MockHttpServletResponse response = get(new GBKStringHttpMessageConverter(), "/hello");
		assertEquals("你好", new String(response.getContentAsByteArray(), "GBK"));
		assertEquals("你好", body(response));
		// Each of the two characters takes two bytes in GBK, so the body is 2 × 2 = 4 bytes long.
		assertEquals(4, response.getContentLength());
		assertEquals("gbk", response.getHeader("Accept-Charset").toLowerCase());
	}

	@Test
	public void gbkStringCanLeaveAcceptCharsetOut() throws Exception {
		GBKStringHttpMessageConverter converter = new GBKStringHttpMessageConverter();
		// Turning the flag off must remove the Accept-Charset header and leave the body unchanged.
		converter.setWriteAcceptCharset(false);
		MockHttpServletResponse response = get(converter, "/hello");
		assertFalse(response.containsHeader("Accept-Charset"));
		assertEquals("你好", body(response));
	}
}
