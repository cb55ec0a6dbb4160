/*
 * A lazily created singleton that parses the raw XML resource named database. The root element
 * gives the schema version and whether ids are namespaced. Each include element names another
 * resource whose insert, delete, update, select and script elements become Statement objects keyed
 * by id. The static version field is only set after getInstance has run, which DatabaseManager
 * relies on. Any exception during loading is printed and stops the load, leaving whatever
 * statements were already stored.
 */
package com.briribex.common.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.briribex.activity.application.ApplicationBase;
import com.briribex.common.util.ResourceUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SqlMapRegistry {
	/**
	 * Zero until loadConfig parses the root version attribute.
	 */
	public static int version;
	private static SqlMapRegistry instance;
	private static final String[] statementTags = { "insert", "delete",
			"update", "select", "script" };
	/**
	 * Maps each statement id, with the namespace prefix when enabled, to its parsed statement.
	 */
	private Map<String, Statement> statements = new HashMap<String, Statement>();
	/**
	 * Read from the root namespace attribute and true only for the exact text "true".
	 */
	private boolean namespaced;

	/**
	 * Returns null for unknown tags, which loadStatements then skips.
	 */
	private Statement createStatement(String tag) {
		if ("insert".equals(tag)) {
			return new InsertStatement();
		}
		if ("select".equals(tag)) {
			return new SelectStatement();
		}
		if ("delete".equals(tag)) {
			return new DeleteStatement();
		}
		if ("update".equals(tag)) {
			return new UpdateStatement();
		}

		if ("script".equals(tag)) {
			return new ScriptStatement();
		}
		return null;
	}

	private SqlMapRegistry() {
		try {
			loadConfig();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The first call parses all resources, and later calls return the same object.
	 */
	public static SqlMapRegistry getInstance() {
		if (instance == null) {
			instance = new SqlMapRegistry();
		}

		return instance;
	}

	private void loadConfig() throws Exception {
		Context context = ApplicationBase.getInstance()
				.getApplicationContext();
		Resources res = context.getResources();
		int resId = ResourceUtil.getRawId(context, "database");
		InputStream in = res.openRawResource(resId);

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc;
		try {
			doc = db.parse(in);
		} finally {
			in.close();
		}

		Element root = doc.getDocumentElement();
		String versionStr = root.getAttribute("version");
		// A missing version attribute reads as an empty string, so parsing throws and loading
		// stops before any include file is read.
		version = Integer.valueOf(versionStr).intValue();
		this.namespaced = "true".equals(root.getAttribute("namespace"));
		NodeList listNodes = root.getElementsByTagName("include");
		for (int i = 0; i < listNodes.getLength(); i++) {
			Element elSqlMap = (Element) listNodes.item(i);
			String fileName = elSqlMap.getAttribute("file");
			String fileType = elSqlMap.getAttribute("source");
			// Resolves the resource by name and type in this package, e.g. file="user" with
			// source="raw".
			int id = context.getResources().getIdentifier(fileName, fileType,
					context.getPackageName());
			InputStream input = context.getResources().openRawResource(id);
			try {
				loadStatements(input);
			} finally {
				input.close();
			}
		}
	}

	private void loadStatements(InputStream in) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(in);
		Element root = doc.getDocumentElement();

		String namespace = root.getAttribute("namespace");
		for (int i = 0; i < statementTags.length; i++) {
			String tag = statementTags[i];
			// Matches descendants at any depth, not only direct children of the root.
			NodeList list = root.getElementsByTagName(tag);
			if ((list == null) || (list.getLength() == 0)) {
				continue;
			}
			for (int j = 0; j < list.getLength(); j++) {
				Element element = (Element) list.item(j);
				Statement statement = createStatement(tag);

				if (statement != null) {
					String id = element.getAttribute("id");
					if (this.namespaced) {
						// For example, namespace "user" with id "find" gives the key "user.find".
						id = namespace + "." + id;
					}
					statement.setId(id);
					statement.setSql(getNodeText(element));
					// The cases match the type codes set by each subclass constructor.
					switch (statement.getType()) {
					case 3:
						((InsertStatement) statement).setParameterClass(element
								.getAttribute("parameterClass"));
						break;
					case 6:
						SelectStatement select = (SelectStatement) statement;
						select.setParameterClass(element
								.getAttribute("parameterClass"));
						select.setResultClass(element
								.getAttribute("resultClass"));
						boolean cached = (element.hasAttribute("cached"))
								&& ("true".equals(element.getAttribute("cached")));
						select.setCached(cached);
						break;
					case 4:
						((DeleteStatement) statement).setParameterClass(element
								.getAttribute("parameterClass"));
						break;
					case 5:
						((UpdateStatement) statement).setParameterClass(element
								.getAttribute("parameterClass"));
						break;
					case 9:
						((ScriptStatement) statement).setRegular(element
								.getAttribute("regular"));
						break;
					}
					// A duplicate id replaces the statement stored earlier.
					this.statements.put(statement.getId(), statement);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private static final String getNodeText(Node node) {
		String nodeValue = "";
		// On SDK 8 and later, returns all text content, trimmed. Otherwise it returns the first
		// child value whose trimmed length exceeds 10 characters. If no child qualifies, it
		// returns the last child's raw value, which may be null.
		if (Build.VERSION.SDK_INT >= 8) {
			nodeValue = node.getTextContent().trim();
		} else {
			for (Node value = node.getFirstChild(); value != null; value = value
					.getNextSibling()) {
				nodeValue = value.getNodeValue();
				if ((nodeValue != null) && (nodeValue.trim().length() > 10)) {
					return nodeValue.trim();
				}
			}
		}
		return nodeValue;
	}
}
