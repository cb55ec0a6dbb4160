/*
 * Round-trips an Order bean through both JSON processors that JsonProcesserFactory returns and
 * checks how each handles dates, nulls, arrays and bad input. order() builds a fixed sample with a
 * null note, a set date and two items. assertRoundTrip serializes that sample and reads it back
 * with the same processor. The remaining tests cover how a name selects the processor, a changed
 * date format, and lenient or malformed text.
 */
package org.lorrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.lorrevio.core.serializable.json.JacksonJsonProcesser;
import org.lorrevio.core.serializable.json.JsonLibJsonProcesser;
import org.lorrevio.core.serializable.json.JsonProcesser;
import org.lorrevio.core.serializable.json.JsonProcesserFactory;

/** Both JSON processors, as JsonProcesserFactory hands them out. */
public class JsonProcessersTest {

	/**
	 * Public no-argument constructor and setter let both processors create items when reading
	 * JSON.
	 */
	public static class Item {
		private String code;

		public Item() {
		}

		Item(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}
	}

	public static class Order {
		private String name;
		private String note;
		/**
		 * Note is left null in the sample, so the tests can see how each processor writes a null
		 * String.
		 */
		private Date created;
		private List<Item> items = new ArrayList<Item>();

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getNote() {
			return note;
		}

		public void setNote(String note) {
			this.note = note;
		}

		public Date getCreated() {
			return created;
		}

		public void setCreated(Date created) {
			this.created = created;
		}

		public List<Item> getItems() {
			return items;
		}

		public void setItems(List<Item> items) {
			this.items = items;
		}
	}

	public static Order order() throws Exception {
		Order o = new Order();
		o.setName("订单");
		// Parsed in the default time zone; the round trip compares against a second call of
		// order(), so both sides agree.
		o.setCreated(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2014-03-05 08:09:10"));
		o.getItems().add(new Item("A1"));
		o.getItems().add(new Item("B2"));
		return o;
	}

	static void assertRoundTrip(JsonProcesser processer) throws Exception {
		String json = processer.toJsonString(order());
		// Both processors are expected to write dates as yyyy-MM-dd HH:mm:ss by default.
		assertTrue(json, json.contains("\"created\":\"2014-03-05 08:09:10\""));
		Order back = (Order) processer.fromJsonString(json, Order.class);
		assertEquals("订单", back.getName());
		assertNull(back.getNote());
		assertEquals(order().getCreated(), back.getCreated());
		assertEquals(2, back.getItems().size());
		assertEquals("B2", back.getItems().get(1).getCode());
	}

	@Test
	public void jacksonRoundTrip() throws Exception {
		JsonProcesser processer = JsonProcesserFactory.getProcesser();
		assertTrue(processer instanceof JacksonJsonProcesser);
		assertRoundTrip(processer);
	}

	@Test
	public void jsonLibRoundTrip() throws Exception {
		JsonProcesser processer = JsonProcesserFactory.getProcesser("JSONLIB");
		assertTrue(processer instanceof JsonLibJsonProcesser);
		assertRoundTrip(processer);
	}

	@Test
	public void onlyJsonlibNameChoosesJsonLib() {
		// The name is matched case-sensitively: lowercase "jsonlib" and null both give Jackson.
		assertTrue(JsonProcesserFactory.getProcesser("jsonlib") instanceof JacksonJsonProcesser);
		assertTrue(JsonProcesserFactory.getProcesser(null) instanceof JacksonJsonProcesser);
	}

	@Test
	public void jsonLibWritesNullStringAsNull() throws Exception {
		String json = JsonProcesserFactory.getProcesser("JSONLIB").toJsonString(order());
		assertTrue(json, json.contains("\"note\":null"));
	}

	@Test
	public void arrayTextGivesList() {
		for (String name : new String[] { "JACKSON", "JSONLIB" }) {
			// Array text given an element class comes back as a List of that class, here two
			// Items.
			List<?> list = (List<?>) JsonProcesserFactory.getProcesser(name)
					.fromJsonString("[{\"code\":\"X\"},{\"code\":\"Y\"}]", Item.class);
			assertEquals(name, 2, list.size());
			assertEquals(name, "Y", ((Item) list.get(1)).getCode());
		}
	}

	@Test
	public void dateFormatIsTheProcessersOwn() throws Exception {
		JsonProcesser processer = JsonProcesserFactory.getProcesser();
		// The format must apply to this processor; with only the date kept, the read-back value is
		// midnight of that day.
		processer.setDateFormat("yyyy/MM/dd");
		String json = processer.toJsonString(order());
		assertTrue(json, json.contains("\"created\":\"2014/03/05\""));
		Order back = (Order) processer.fromJsonString(json, Order.class);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2014-03-05"), back.getCreated());
	}

	@Test
	public void blankOrBadTextGivesNull() {
		JsonProcesser jackson = JsonProcesserFactory.getProcesser();
		assertNull(jackson.fromJsonString("  ", Order.class));
		assertNull(jackson.fromJsonString(null, Order.class));
		// Blank, null and malformed text give null instead of an exception.
		assertNull(jackson.fromJsonString("{name:", Order.class));
		assertNull(JsonProcesserFactory.getProcesser("JSONLIB").fromJsonString(" ", Order.class));
	}

	@Test
	public void jacksonTakesSingleQuotesAndBareNames() {
		// Jackson is expected to read unquoted field names and single-quoted strings.
		Order o = (Order) JsonProcesserFactory.getProcesser().fromJsonString("{name:'x'}", Order.class);
		assertEquals("x", o.getName());
	}
}
