/*
 * Round-trips maps through XmlUtils.map2dom and XmlUtils.dom2map and pins down how each one
 * handles nesting. A list of maps becomes repeated child elements named by each map's ClassName
 * entry, or by the map's class name when that entry is missing. Repeated leaves turn into lists on
 * the way back, and null inputs are handled at both ends.
 */
package org.lorrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;
import org.lorrevio.core.utils.XmlUtils;

/** XmlUtils: a map written as a dom4j document and read back, as a message of a WeChat-style XML API. */
public class XmlUtilsTest {

	@Test
	public void aMapBecomesXmlAndComesBack() throws Exception {
		// Insertion order is kept so ToUserName is the first child, which the contains check below
		// expects.
		Map<String, Object> msg = new LinkedHashMap<String, Object>();
		msg.put("ToUserName", "toUser");
		msg.put("Content", "你被盯上了 <b>&");
		// Each item's ClassName value becomes its element name and is not written as a child; the
		// second assertion shows item holding little directly.
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		Map<String, Object> item1 = new LinkedHashMap<String, Object>();
		item1.put("ClassName", "item");
		item1.put("little", "xx");
		Map<String, Object> item2 = new LinkedHashMap<String, Object>();
		item2.put("ClassName", "item");
		item2.put("little", "bb");
		items.add(item1);
		items.add(item2);
		msg.put("daemons", items);

		String xml = XmlUtils.map2dom(msg, "xml").asXML();
		// String values are written inside CDATA, so markup characters in Content come back
		// unchanged.
		assertTrue(xml, xml.contains("<xml><ToUserName><![CDATA[toUser]]></ToUserName>"));
		assertTrue(xml, xml.contains("<daemons><item><little><![CDATA[xx]]></little></item><item>"));

		Map<String, Object> back = XmlUtils.dom2map(DocumentHelper.parseText(xml));
		assertEquals("toUser", back.get("ToUserName"));
		assertEquals("你被盯上了 <b>&", back.get("Content"));
		Map<?, ?> daemons = (Map<?, ?>) back.get("daemons");
		// On the way back, the list wrapper becomes a map whose item key holds a list of both item
		// maps in order.
		List<?> itemsBack = (List<?>) daemons.get("item");
		assertEquals(2, itemsBack.size());
		assertEquals("bb", ((Map<?, ?>) itemsBack.get(1)).get("little"));
	}

	@Test
	public void listItemsWithoutClassNameAreNamedByTheirMapClass() {
		Map<String, Object> m = new HashMap<String, Object>();
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("a", "1");
		m.put("list", Arrays.asList(item));
		// With no ClassName entry, the element is named by the map's simple class name.
		assertEquals("<list><HashMap><a><![CDATA[1]]></a></HashMap></list>",
				XmlUtils.map2dom(m, "r").getRootElement().element("list").asXML());
	}

	@Test
	public void nullValuesAreWrittenAsNullText() {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("a", null);
		assertEquals("null", XmlUtils.map2dom(m, "r").getRootElement().elementText("a"));
	}

	@Test
	public void repeatedLeavesBecomeAList() throws Exception {
		// Inside g, the three a leaves collect into a list in document order while the single b
		// stays a string. For the repeated s directly under the root, the test expects only the
		// last value.
		Document doc = DocumentHelper.parseText("<r><g><a>1</a><a>2</a><a>3</a><b>x</b></g><s>last</s><s>only</s></r>");
		Map<String, Object> map = XmlUtils.dom2map(doc);
		assertEquals(Arrays.asList("1", "2", "3"), ((Map<?, ?>) map.get("g")).get("a"));
		assertEquals("x", ((Map<?, ?>) map.get("g")).get("b"));
		assertEquals("only", map.get("s"));
	}

	@Test
	public void nullInputs() {
		// A null document gives an empty map, a null map gives a null document, and a lone element
		// is keyed by its own name.
		assertTrue(XmlUtils.dom2map((Document) null).isEmpty());
		assertNull(XmlUtils.map2dom(null, "r"));
		assertEquals("7", XmlUtils.dom2map(DocumentHelper.createElement("id").addText("7")).get("id"));
	}
}
