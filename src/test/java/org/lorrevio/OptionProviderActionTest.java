/*
 * Checks OptionProviderAction by sending real GET requests through a Struts 2 filter. The filter
 * is built once for the class from a struts.xml written into a temporary folder. Each test then
 * calls options(), which sends one request and returns the JSON body after checking the status and
 * content type. start and options are public static so LibraryExample can reuse them with its own
 * folder and servlet context.
 */
package org.lorrevio;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.struts2.dispatcher.ng.filter.StrutsPrepareAndExecuteFilter;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/** OptionProviderAction mapped in a struts.xml and requested through the Struts 2 filter. */
public class OptionProviderActionTest {

	/**
	 * The folder exists before setUp runs and holds the struts.xml that start writes.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Built once in setUp, shared by every test, and destroyed in tearDown, so requests must not
	 * depend on state left by earlier tests.
	 */
	static StrutsPrepareAndExecuteFilter filter;
	static MockServletContext context;

	/**
	 * Namespace /ajax plus action name options gives the path /ajax/options.action, which runs the
	 * action's load method. Extending struts-default is why start must also load
	 * struts-default.xml.
	 */
	static final String STRUTS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE struts PUBLIC \"-//Apache Software Foundation//DTD Struts Configuration 2.3//EN\""
			+ " \"http://struts.apache.org/dtds/struts-2.3.dtd\">\n"
			+ "<struts>\n"
			+ "  <package name=\"ajax\" namespace=\"/ajax\" extends=\"struts-default\">\n"
			+ "    <action name=\"options\" class=\"org.lorrevio.ajax.extjs.action.OptionProviderAction\" method=\"load\"/>\n"
			+ "  </package>\n"
			+ "</struts>\n";

	/** A Struts 2 filter that reads struts-default.xml and a struts.xml written into dir. */
	public static StrutsPrepareAndExecuteFilter start(File dir, MockServletContext context) throws Exception {
		// The file is rewritten on every call, so a reused folder always gets this mapping.
		File config = new File(dir, "struts.xml");
		try (Writer w = new OutputStreamWriter(new FileOutputStream(config), "UTF-8")) {
			w.write(STRUTS);
		}
		MockFilterConfig fc = new MockFilterConfig(context, "struts2");
		// The comma-separated list loads struts-default.xml first and then the absolute path of
		// the new file, so the package it extends already exists when the file is read.
		fc.addInitParameter("config", "struts-default.xml," + config.getAbsolutePath());
		StrutsPrepareAndExecuteFilter filter = new StrutsPrepareAndExecuteFilter();
		// init reads the configuration; doFilter may only be called after it.
		filter.init(fc);
		return filter;
	}

	/** The JSON body of GET /ajax/options.action?keyword=... */
	public static String options(StrutsPrepareAndExecuteFilter filter, MockServletContext context, String keyword)
			throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/ajax/options.action");
		// The mock does not derive the servlet path from the URI, and Struts takes the namespace
		// and action name from it, so it is set to the full action path.
		request.setServletPath("/ajax/options.action");
		// A null keyword sends no parameter at all; the last test expects the same body as for an
		// unknown keyword.
		if (keyword != null) {
			request.addParameter("keyword", keyword);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		// The chain is empty, so a request Struts leaves unhandled ends with no body and no
		// content type, and the assertions below fail.
		filter.doFilter(request, response, new MockFilterChain());
		assertEquals(200, response.getStatus());
		assertEquals("application/json;charset=UTF-8", response.getContentType());
		return response.getContentAsString();
	}

	@BeforeClass
	public static void setUp() throws Exception {
		File dir = tmp.getRoot();
		// The context's base path is the temporary folder, so resource lookups resolve inside it.
		context = new MockServletContext("file:" + dir.getAbsolutePath());
		filter = start(dir, context);
	}

	@AfterClass
	public static void tearDown() {
		filter.destroy();
	}

	@Test
	public void sexListsTwoOptions() throws Exception {
		ObjectMapper json = new ObjectMapper();
		// Both sides are parsed into trees, so key order and spacing do not matter, but list order
		// does. Single quotes are swapped for double quotes to keep the literal readable.
		assertEquals(json.readTree(("{'success':true,'msg':null,'totalCount':2,'list':["
				+ "{'value':'1','text':'男'},{'value':'0','text':'女'}]}").replace('\'', '"')),
				json.readTree(options(filter, context, "sex")));
	}

	@Test
	public void statusAndUserTypeListTheirOptions() throws Exception {
		// Plain substring checks rely on compact output with no spaces around colons or commas.
		assertEquals(true, options(filter, context, "status").contains("{\"value\":\"0\",\"text\":\"无效\"}"));
		assertEquals(true, options(filter, context, "user_type").contains("{\"value\":\"A\",\"text\":\"管理员\"}"));
	}

	@Test
	public void anUnknownKeywordGivesAnEmptyFailedResult() throws Exception {
		// An unknown keyword is expected to give an empty list, success false and totalCount 0,
		// and a request with no keyword must give the identical body.
		String json = options(filter, context, "colour");
		assertEquals(true, json.contains("\"list\":[]"));
		assertEquals(true, json.contains("\"success\":false"));
		assertEquals(true, json.contains("\"totalCount\":0"));
		assertEquals(json, options(filter, context, null));
	}
}
