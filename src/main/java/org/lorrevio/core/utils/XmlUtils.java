/*
 * Converts between dom4j XML trees and nested Maps in both directions. dom2map(Document) walks the
 * root's children, stores leaf text under each element name, and recurses through dom2map(Element)
 * for elements that have children; the Element form also gathers repeated sibling names into an
 * ArrayList. map2dom reverses this under a named root, writing scalar values as CDATA children and
 * turning each Map inside a List into a child element. main builds a sample document and a sample
 * Map and prints both conversions.
 */
package org.lorrevio.core.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 提供Dom4j方面工具类。
 */
public class XmlUtils {

	/**
	 * dom树转换成Map，如果有CDATA，记得用xpath解析。
	 * 
	 * @param doc
	 * @return
	 */
	public static Map<String, Object> dom2map(Document doc) {
		// 初始变量
		Map<String, Object> map = new HashMap<String, Object>();
		// A null document gives an empty map rather than null.
		if (doc == null)
			return map;
		// 转换
		Element root = doc.getRootElement();
		Iterator it = root.elementIterator();
		while (it.hasNext()) {
			Element chil = (org.dom4j.Element) it.next();
			// At this top level a repeated child name overwrites the earlier entry, unlike the
			// Element overload, which collects repeats into a list.
			if (chil.elements().size() > 0) {
				map.put(chil.getName(), dom2map(chil));
			} else {
				// Leaf text is stored as is, and an empty element gives an empty string; for
				// example, <TemplateId>2</TemplateId> becomes TemplateId -> "2".
				map.put(chil.getName(), chil.getText());
			}
		}
		return map;
	}

	/**
	 * 将Element转换成Map。
	 * 
	 * @param element
	 * @return
	 */
	public static Map dom2map(Element element) {
		Map map = new HashMap();
		List jiedian = element.elements();
		// 如果有子节点，逐个转换成Map。
		if (jiedian.size() > 0) {
			for (int i = 0; i < jiedian.size(); i++) {
				Element foo = (Element) jiedian.get(i);
				List list = new ArrayList();
				// 子节点。先转换。在判断
				if (foo.elements().size() > 0) {
					Map cc = dom2map(foo);// 拿到子MAP
					// 判断是否有重复节点：有：先转ArrayList、再加入数据
					if (map.get(foo.getName()) != null) {
						Object obj = null;
						obj = map.get(foo.getName());
						// The first repeat wraps the stored value and the new one in a fresh
						// ArrayList, and later repeats find that list and append to it, so three
						// <a> siblings give a -> [v1, v2, v3]. The check matches the exact class
						// name.
						if (!obj.getClass().getName().equals("java.util.ArrayList")) {
							list = new ArrayList();
							list.add(obj);
							list.add(cc);
						}
						if (obj.getClass().getName().equals("java.util.ArrayList")) {
							list = (List) obj;
							list.add(cc);
						}
						map.put(foo.getName(), list);
					} else {
						// 不是重复标签、直接加入
						map.put(foo.getName(), cc);
					}
				}// 没有子节点的标签：先判断是否重复、有：加入List 、再加入list、判断是否是集合、最后put
				else {
					// This applies the same repeat rule to leaf text, so a name that already holds
					// a child map and then meets a leaf collects both kinds in one list.
					if (map.get(foo.getName()) != null) {
						Object obj = null;
						obj = map.get(foo.getName());
						if (!obj.getClass().getName().equals("java.util.ArrayList")) {
							list = new ArrayList();
							list.add(obj);
							list.add(foo.getText());
						}
						if (obj.getClass().getName().equals("java.util.ArrayList")) {
							list = (List) obj;
							list.add(foo.getText());
						}
						map.put(foo.getName(), list);
					}
					// 不是重复标签、直接加入
					else {
						map.put(foo.getName(), foo.getText());
					}
				}
			}
		}else{
			// This runs only when the given element has no children, for example when it is called
			// directly on a leaf; the result then maps the element's own name to its text.
			map.put(element.getName(), element.getText());
		}
		return map;
	}

	/**
	 * 将Map转为Document对象。
	 * 
	 * @param m
	 * @return
	 */
	public static Document map2dom(Map<String, Object> m, String rootName) {
		if (m == null)
			return null;
		Document document = DocumentHelper.createDocument();
		Element rootEle = document.addElement(rootName);
		for (String key : m.keySet()) {
			Object obj = m.get(key);
			map2dom(rootEle, key, obj);
		}
		return document;
	}

	/**
	 * 将键值写入父节点下；List中的每个Map转成一个子节点。
	 */
	public static void map2dom(Element parent, String key, Object obj) {
		// Only a List causes nesting: it gives one wrapper element named by the key, with one
		// child per list item. Every item must be a Map, or the cast fails.
		if (obj instanceof List) {
			List children = (List) obj;
			Element childEl = parent.addElement(key);
			for (int i = 0; i < children.size(); i++) {
				Map mapChild = (Map) children.get(i);
				// 有就拿出类名，no的话，就simple拿用
				String className = (String) mapChild.get("ClassName");
				// The item's ClassName value names the child element; otherwise the map's simple
				// class name is used, so a HashMap item without ClassName becomes <HashMap>.
				if(className==null) className = mapChild.getClass().getSimpleName(); 
				Element el = childEl.addElement(className);
				// 开始循环
				Set<String> set = mapChild.keySet();
				for (String li : set) {
					if("ClassName".equals(li)) continue;
					// 回调
					Object objcng = mapChild.get(li);
					map2dom(el, li, objcng);
				}
			}

		} else {
			if(!"ClassName".equals(key)){
				Element el = parent.addElement(key);
				// Any other value, including a nested Map, is written as CDATA of its string form,
				// so a null value becomes the text null.
				el.addCDATA(""+obj);
			}
			
		}
	}

	/**
	 * 测试、演示、Dom4j方面的使用。
	 * @param args
	 */
	 public static void main(String args[]){
		 Document document = DocumentHelper.createDocument();
		 Element root = document.addElement("DemoMail");
		 Element id= root.addElement("TemplateId");
		 id.setText("2");
		 Element to_addr=root.addElement("to_address");
		 to_addr.setText("test@corp.example");
		 root.addElement("to_alias").setText("tom");
		 root.addElement("message").setText("XML-未来世界 Message");
		 root.addElement("recipient_name").setText("xml-tom");
		 root.addElement("send_address").setText("xml-test@mail.example");
		 root.addElement("sender_comp_name").setText("xml-demo");
		 root.addElement("subject").setText("xml-hello guys");
		 String xml= document.asXML();
		 System.out.println(xml);
		 Map<String, Object> maps= dom2map(document);
		 // 测试
		 System.out.println(maps.get("TemplateId"));
		 
		 // --------------------------------复杂型对象转换--------------------------------
		 Map<String, Object> des= new HashMap<String, Object>();
		 des.put("ToUserName", "toUser");
		 des.put("FromUserName","fromUser");
		 des.put("CreateTime","1348831860");
		 des.put("MsgType","text"); 
		 des.put("Content","你被盯上了");
		 des.put("MsgId","1234567890123456");//消息ID
		 // 设置集合类型
		 List li = new ArrayList();
		 // The first item names itself item through ClassName; the second has no ClassName, so its
		 // element is named HashMap.
		 Map lis1= new HashMap();
		 lis1.put("ClassName", "item");
		 lis1.put("little", "xx");
		 lis1.put("big", "yy");
		 Map lis2= new HashMap();
		 lis2.put("little", "bb");
		 lis2.put("big", "jj");
		 li.add(lis1);
		 li.add(lis2);
		 des.put("daemons", li);
		 // This yields <xml> with one CDATA child per scalar key and a <daemons> element holding
		 // <item> and <HashMap> children.
		 Document doc= XmlUtils.map2dom(des, "xml");
		 System.out.println(doc.asXML());
		
	 }
}
