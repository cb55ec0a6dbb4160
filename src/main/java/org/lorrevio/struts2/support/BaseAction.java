/*
 * Gives Struts 2 actions a shared logger and a helper that serialises an object with the factory's
 * JSON processer and writes the result into the current servlet response.
 */
package org.lorrevio.struts2.support;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts2.ServletActionContext;
import org.lorrevio.core.serializable.json.JsonProcesserFactory;

import com.opensymphony.xwork2.ActionSupport;

/**
 * Base of the Struts 2 actions that answer Ajax calls with JSON.
 */
public class BaseAction extends ActionSupport {

	private static final long serialVersionUID = 1L;

	/**
	 * The logger is named after the runtime subclass, so each action logs under its own class
	 * name.
	 */
	protected Logger logger = Logger.getLogger(this.getClass().getName());

	/**
	 * Writes the object as UTF-8 JSON into the current response.
	 */
	protected void outputJson(Object object) {
		String json = JsonProcesserFactory.getProcesser().toJsonString(object);
		HttpServletResponse response = ServletActionContext.getResponse();
		// The content type with its charset is set before getWriter is called, which is what makes
		// the writer encode as UTF-8.
		response.setContentType("application/json;charset=UTF-8");
		response.setHeader("Cache-Control", "no-cache");
		PrintWriter writer = null;
		try {
			writer = response.getWriter();
			// A null JSON result writes an empty body instead of the text "null".
			writer.write(json == null ? "" : json);
			writer.flush();
		} catch (IOException e) {
			logger.error("outputJson failed", e);
		} finally {
			// The writer is closed even after an IOException, and closing it completes the
			// response.
			if (writer != null) {
				writer.close();
			}
		}
	}
}
