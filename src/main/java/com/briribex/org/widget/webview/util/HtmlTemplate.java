/*
 * Builds a self-contained error page as one HTML string: a fixed red header bar, an icon loaded by
 * relative path, the message, and a reload link pointing at the given URL. Both caller values pass
 * through escapeAttribute before insertion, so markup characters in them appear as text rather
 * than being parsed as tags or attributes.
 */
package com.briribex.org.widget.webview.util;

/**
 * html内容构造模板
 */
public class HtmlTemplate {

	/**
	 * 错误页面模板
	 */
	public static String buildErrorPage(String msg, String reloadUrl) {

		// The tabs only indent the markup; no newlines are appended, so the whole page comes out
		// as a single line.
		StringBuffer htmlBuffer = new StringBuffer();
		htmlBuffer.append("<!DOCTYPE html>");
		htmlBuffer.append("<html lang=\"zh-CN\">");
		htmlBuffer.append("\t<head>");
		htmlBuffer.append("\t\t<meta charset=\"utf-8\">");
		htmlBuffer
				.append("\t\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" >");
		htmlBuffer
				.append("\t\t<meta name=\"viewport\" content=\"width=device-width, initial-scale=1,user-scalable=no\">");
		htmlBuffer
				.append("\t\t<meta name=\"format-detection\" content=\"telephone=no\">");
		htmlBuffer
				.append("\t\t<meta http-equiv=\"X-UA-Compatible\" content=\"IE=EDGE\">");
		htmlBuffer.append("\t\t<style type=\"text/css\">");
		htmlBuffer
				.append("\t\t.m-header{position:fixed;top:0;left:0;width:100%;height:50px;line-height:50px;text-align:center;background:#980303;color:#ffffff;font-size:18px;}\t\t\t");
		htmlBuffer
				.append("\t\t.i-back{position:absolute;left:10px;top:15px;height:20px;width:20px;-webkit-tap-highlight-color:rgba(0, 0, 0, 0);}");
		htmlBuffer
				.append("\t\t.btn,.btn:link,.btn:active,.btn:visited{");
		htmlBuffer.append("\t\t\tdisplay:block;");
		htmlBuffer.append("\t\t\theight:30px;");
		htmlBuffer.append("\t\t\tline-height:30px;");
		htmlBuffer.append("\t\t\tmargin:10px auto;");
		htmlBuffer.append("\t\t\twidth:100px;");
		htmlBuffer.append("\t\t\tbackground:#980303;");
		htmlBuffer.append("\t\t\tcolor:#fff;");
		htmlBuffer.append("\t\t\ttext-align:center;");
		htmlBuffer.append("\t\t\tfont-size:16px;");
		htmlBuffer.append("\t\t\tborder-radius:5px;");
		htmlBuffer.append("\t\t\ttext-decoration:none;");
		htmlBuffer.append("\t\t}");
		htmlBuffer.append("\t\t</style>");
		htmlBuffer.append("\t</head>");
		htmlBuffer.append("\t<body>");
		htmlBuffer
				.append("\t\t<div class=\"m-header\" >");
		htmlBuffer
				.append("\t\t\t警告信息");
		htmlBuffer
				.append("\t\t</div>");
		htmlBuffer
				.append("\t\t");
		htmlBuffer
				.append("\t\t<img style=\"display:block;width:50%;margin:50px auto;margin-bottom:0;\" src=\"icon_webview_error.png\" />");
		// A null msg yields null from escapeAttribute, which string concatenation writes as the
		// text null.
		htmlBuffer
				.append("\t\t<div style=\"margin:20px auto;text-align:center;line-height:30px;\" >"
						+ escapeAttribute(msg) + "</div>");
		// Escaping stops a quote in reloadUrl from closing the href, so a&b"c is written as
		// a&amp;b&quot;c.
		htmlBuffer.append("\t\t<a class=\"btn\" href=\"" + escapeAttribute(reloadUrl)
				+ "\" >刷&nbsp;新</a>");
		htmlBuffer.append("\t</body>");
		htmlBuffer.append("</html>");

		return htmlBuffer.toString();
	}

	// Escapes a value placed in HTML text or inside a double-quoted HTML attribute.
	private static String escapeAttribute(String value) {
		// Null passes through unchanged instead of throwing.
		if (value == null) {
			return null;
		}
		// '&' is replaced first so later entities are not escaped twice. "<" becomes "&lt;", not
		// "&amp;lt;".
		return value.replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}

}
