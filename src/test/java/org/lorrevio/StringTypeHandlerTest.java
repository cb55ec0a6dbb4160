/*
 * Checks that StringTypeHandler, registered as the handler for every String in an iBATIS 2
 * SqlMapClient, changes how text is stored and turns it back on read. setUp creates the person
 * table over a plain JDBC connection, builds the client from a generated config and sql map, and
 * inserts three rows through it. The tests compare what plain JDBC sees (rawName, a count) with
 * what the client returns, and one registers a count statement at runtime. MAP and config are
 * public so LibraryExample can build the same client.
 */
package org.lorrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorrevio.ibatis.utils.CountStatementUtil;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;
import com.ibatis.sqlmap.engine.impl.ExtendedSqlMapClient;
import com.ibatis.sqlmap.engine.impl.SqlMapExecutorDelegate;

/**
 * StringTypeHandler registered in an iBATIS 2 SqlMapConfig as the handler of every String, over a
 * HSQLDB table that holds GBK bytes as ISO-8859-1 characters (a latin1 database of old).
 */
public class StringTypeHandlerTest {

	/**
	 * Holds the Person.xml sql map that the config points to by file URI.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by all tests; every insert and query through it passes through the String handler.
	 */
	static SqlMapClient client;
	/**
	 * A plain connection that reads stored values without the handler. It is used both to create
	 * the table and to inspect rows. The test relies on it reaching the same in-memory database as
	 * the client.
	 */
	static Connection raw;

	/**
	 * The result map marks NAME and CITY as string, so the handler decodes both. The insert gives
	 * city an explicit VARCHAR type, so the null city of row 3 has a JDBC type to bind.
	 */
	public static final String MAP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<!DOCTYPE sqlMap PUBLIC \"-//ibatis.apache.org//DTD SQL Map 2.0//EN\" \"http://ibatis.apache.org/dtd/sql-map-2.dtd\">\n"
			+ "<sqlMap namespace=\"Person\">\n"
			+ "  <resultMap id=\"person\" class=\"java.util.HashMap\">\n"
			+ "    <result property=\"id\" column=\"ID\" javaType=\"int\"/>\n"
			+ "    <result property=\"name\" column=\"NAME\" javaType=\"string\"/>\n"
			+ "    <result property=\"city\" column=\"CITY\" javaType=\"string\"/>\n"
			+ "  </resultMap>\n"
			+ "  <insert id=\"insert\" parameterClass=\"java.util.Map\">insert into person(id, name, city) values (#id#, #name#, #city:VARCHAR#)</insert>\n"
			+ "  <select id=\"findByCity\" parameterClass=\"java.util.Map\" resultMap=\"person\">select id, name, city from person where city = #city# order by id</select>\n"
			+ "  <select id=\"findById\" parameterClass=\"java.util.Map\" resultMap=\"person\">select id, name, city from person where id = #id#</select>\n"
			+ "</sqlMap>\n";

	/**
	 * Autocommit is on, so rows inserted through the client are visible to the raw connection
	 * without a commit.
	 */
	public static String config(File map) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE sqlMapConfig PUBLIC \"-//ibatis.apache.org//DTD SQL Map Config 2.0//EN\" \"http://ibatis.apache.org/dtd/sql-map-config-2.dtd\">\n"
				+ "<sqlMapConfig>\n"
				+ "  <typeHandler javaType=\"string\" callback=\"org.lorrevio.ibatis.typehandler.StringTypeHandler\"/>\n"
				+ "  <transactionManager type=\"JDBC\">\n"
				+ "    <dataSource type=\"SIMPLE\">\n"
				+ "      <property name=\"JDBC.Driver\" value=\"org.hsqldb.jdbc.JDBCDriver\"/>\n"
				+ "      <property name=\"JDBC.ConnectionURL\" value=\"jdbc:hsqldb:mem:ibatis\"/>\n"
				+ "      <property name=\"JDBC.Username\" value=\"SA\"/>\n"
				+ "      <property name=\"JDBC.Password\" value=\"\"/>\n"
				+ "      <property name=\"JDBC.DefaultAutoCommit\" value=\"true\"/>\n"
				+ "    </dataSource>\n"
				+ "  </transactionManager>\n"
				+ "  <sqlMap url=\"" + map.toURI() + "\"/>\n"
				+ "</sqlMapConfig>\n";
	}

	@BeforeClass
	public static void setUp() throws Exception {
		raw = Hosts.database("ibatis").getConnection();
		try (Statement st = raw.createStatement()) {
			// The table must exist before the client's first insert.
			st.execute("create table person (id int primary key, name varchar(40), city varchar(40))");
		}
		File map = tmp.newFile("Person.xml");
		try (Writer w = new OutputStreamWriter(new FileOutputStream(map), "UTF-8")) {
			w.write(MAP);
		}
		client = SqlMapClientBuilder.buildSqlMapClient(new StringReader(config(map)));
		insert(1, "张三", "杭州");
		insert(2, "李四", "杭州");
		// Row 3 has a null city, which nullColumnStaysNull inspects.
		insert(3, "王五", null);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		raw.close();
	}

	static void insert(int id, String name, String city) throws Exception {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("id", id);
		p.put("name", name);
		p.put("city", city);
		client.insert("insert", p);
	}

	/**
	 * Needs an existing id: the result of rs.next() is not checked before getString.
	 */
	static String rawName(int id) throws Exception {
		try (PreparedStatement st = raw.prepareStatement("select name from person where id = ?")) {
			st.setInt(1, id);
			try (ResultSet rs = st.executeQuery()) {
				rs.next();
				return rs.getString(1);
			}
		}
	}

	static Map<String, Object> city(String city) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("city", city);
		return p;
	}

	@Test
	public void stringsAreStoredAsGbkBytesAndReadBack() throws Exception {
		// The stored value is expected to hold each GBK byte as one ISO-8859-1 character. For
		// example, two CJK characters become four GBK bytes, which read back raw as four Latin-1
		// characters.
		assertEquals(new String("张三".getBytes("GBK"), "ISO8859_1"), rawName(1));
		// The city parameter also passes through the handler, so it matches the encoded stored
		// value. Ordering by id puts row 1 first.
		List<?> rows = client.queryForList("findByCity", city("杭州"));
		assertEquals(2, rows.size());
		assertEquals("张三", ((Map<?, ?>) rows.get(0)).get("name"));
		assertEquals("杭州", ((Map<?, ?>) rows.get(1)).get("city"));
	}

	@Test
	public void nullColumnStaysNull() throws Exception {
		// A raw count of 1 shows the null city was stored as SQL NULL, not as encoded text.
		try (Statement st = raw.createStatement(); ResultSet rs = st.executeQuery("select count(*) from person where city is null")) {
			rs.next();
			assertEquals(1, rs.getInt(1));
		}
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("id", 3);
		Map<?, ?> row = (Map<?, ?>) client.queryForObject("findById", p);
		assertEquals("王五", row.get("name"));
		assertNull(row.get("city"));
	}

	@Test
	public void textGbkCannotHoldIsStoredInPlatformBytes() throws Exception {
		// Text GBK cannot represent is expected to be stored as the JVM default charset's bytes,
		// so this result depends on the platform's default encoding.
		insert(4, "ภาษา", "x");
		String platform = new String("ภาษา".getBytes(), "ISO8859_1");
		assertEquals(platform, rawName(4));
	}

	@Test
	public void countStatementCountsTheRowsOfASelect() throws Exception {
		// The cast reaches the delegate, which lets a statement be registered after the client is
		// built.
		SqlMapExecutorDelegate delegate = ((ExtendedSqlMapClient) client).getDelegate();
		String countId = CountStatementUtil.getCountStatementId("findByCity");
		// The count statement is derived from findByCity's mapped statement and registered under
		// the id that getCountStatementId gives, asserted on the next line.
		delegate.addMappedStatement(CountStatementUtil.createCountStatement(delegate.getMappedStatement("findByCity")));
		assertEquals("__findByCityCount__", countId);
		// The count statement takes the same parameter map as findByCity: two rows match the
		// shared city, none match the other, and the result is an Integer.
		assertEquals(Integer.valueOf(2), client.queryForObject(countId, city("杭州")));
		assertEquals(Integer.valueOf(0), client.queryForObject(countId, city("上海")));
	}
}
