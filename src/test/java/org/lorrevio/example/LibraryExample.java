/*
 * Runs each feature of the library once in its host and prints the results. Most steps borrow
 * fixtures and helpers from the matching unit tests: the converter request, the order, the sql map
 * and config, the person store, the logged service, the Struts filter, and the mail sender. The
 * steps run in sequence with separate databases from Hosts. The temporary folder created for
 * iBATIS is reused for the Struts configuration, and the memcached client is shut down once its
 * step ends.
 */
package org.lorrevio.example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.apache.struts2.dispatcher.ng.filter.StrutsPrepareAndExecuteFilter;
import org.lorrevio.CacheInterceptorTest;
import org.lorrevio.ConvertersTest;
import org.lorrevio.Hosts;
import org.lorrevio.JsonProcessersTest;
import org.lorrevio.LogAroundTest;
import org.lorrevio.MailUtilTest;
import org.lorrevio.OptionProviderActionTest;
import org.lorrevio.StringTypeHandlerTest;
import org.lorrevio.blue.aop.interceptor.CacheInterceptor;
import org.lorrevio.blue.cache.MemcachedManager;
import org.lorrevio.blue.dao.impl.DefaultDaoImpl;
import org.lorrevio.blue.model.DeleteCommand;
import org.lorrevio.blue.model.QueryCommand;
import org.lorrevio.blue.model.ProcedureCommand;
import org.lorrevio.blue.model.UpdateCommand;
import org.lorrevio.core.aop.interceptor.LogAround;
import org.lorrevio.core.serializable.json.JsonProcesser;
import org.lorrevio.core.serializable.json.JsonProcesserFactory;
import org.lorrevio.core.utils.MailUtil;
import org.lorrevio.core.utils.XmlUtils;
import org.lorrevio.spring.mvc.converter.GBKJacksonHttpMessageConverter;
import org.lorrevio.spring.mvc.converter.UTF8JacksonHttpMessageConverter;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

/**
 * One run of each job of the org.lorrevio library in its host: Spring MVC, the JSON processors,
 * iBATIS over HSQLDB, DefaultDaoImpl over JDBC, CacheInterceptor on memcached, LogAround, Struts 2,
 * XmlUtils and MailUtil with javax.mail. memcached: -Dmemcached=host:port, else /usr/bin/memcached
 * is started on loopback.
 */
public class LibraryExample {

	/**
	 * Any step that throws ends the run, and later steps do not run.
	 */
	public static void main(String[] args) throws Exception {
		// 1. Spring MVC converters: GBK and UTF-8, nulls left out
		MockHttpServletResponse gbk = ConvertersTest.get(new GBKJacksonHttpMessageConverter(), "/user");
		// The body is decoded with the converter's own charset so the printed text is readable.
		System.out.println("GBK converter:   " + gbk.getContentType() + " " + new String(gbk.getContentAsByteArray(), "GBK"));
		MockHttpServletResponse utf8 = ConvertersTest.get(new UTF8JacksonHttpMessageConverter(), "/user");
		System.out.println("UTF-8 converter: " + utf8.getContentType() + " " + new String(utf8.getContentAsByteArray(), "UTF-8"));

		// 2. both JSON processors
		for (String name : new String[] { "JACKSON", "JSONLIB" }) {
			// The processor is picked by name from the factory.
			JsonProcesser p = JsonProcesserFactory.getProcesser(name);
			String json = p.toJsonString(JsonProcessersTest.order());
			// The JSON is read back into the same class to show the round trip.
			JsonProcessersTest.Order back = (JsonProcessersTest.Order) p.fromJsonString(json, JsonProcessersTest.Order.class);
			System.out.println(name + ": " + json + " -> " + back.getName() + ", " + back.getItems().size() + " items");
		}

		// 3. StringTypeHandler in iBATIS
		File dir = Files.createTempDirectory("lorrevio").toFile();
		File map = new File(dir, "Person.xml");
		try (Writer w = new OutputStreamWriter(new FileOutputStream(map), "UTF-8")) {
			w.write(StringTypeHandlerTest.MAP);
		}
		// The table is created over a plain connection to the database named ibatis before the
		// client inserts into it, as in StringTypeHandlerTest.
		try (Connection c = Hosts.database("ibatis").getConnection(); Statement st = c.createStatement()) {
			st.execute("create table person (id int primary key, name varchar(40), city varchar(40))");
		}
		SqlMapClient sqlMap = SqlMapClientBuilder.buildSqlMapClient(new StringReader(StringTypeHandlerTest.config(map)));
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("id", 1);
		p.put("name", "张三");
		p.put("city", "杭州");
		sqlMap.insert("insert", p);
		// The insert's map is reused as the query parameter; findByCity reads only its city.
		System.out.println("iBATIS: " + sqlMap.queryForList("findByCity", p));

		// 4. DefaultDaoImpl: a stored procedure and a delete
		DefaultDaoImpl dao = new DefaultDaoImpl();
		// A separate database keeps the account table and procedure apart from the other steps.
		dao.setDataSource(Hosts.database("dao"));
		try (Connection c = dao.getConnection(); Statement st = c.createStatement()) {
			st.execute("create table account (id int primary key, owner varchar(40), balance double, status varchar(2))");
			st.execute("insert into account values (1, 'ann', 100, '1'), (2, 'bob', 50, '0')");
			// The procedure adds p_amount to the balance of row p_id and returns the owner and new
			// balance as out parameters. For example, row 1 goes from 100 to 125.5.
			st.execute("create procedure deposit(in p_id int, in p_amount double, out p_owner varchar(40), out p_balance double)"
					+ " modifies sql data begin atomic update account set balance = balance + p_amount where id = p_id;"
					+ " select owner, balance into p_owner, p_balance from account where id = p_id; end");
		}
		// Inputs and outputs are added in the same order as the four placeholders.
		System.out.println("procedure: " + dao.call(new ProcedureCommand("{call deposit(?, ?, ?, ?)}")
				.addIn("p_id", Types.INTEGER, 1).addIn("p_amount", Types.DOUBLE, 25.5)
				.addOut("p_owner", Types.VARCHAR).addOut("p_balance", Types.DOUBLE)));
		DeleteCommand delete = new DeleteCommand("account");
		delete.addParameter("status", "0");
		// Only row 2 has status '0' among the rows inserted above.
		System.out.println("deleted rows: " + dao.executeDelete("account.delete", delete));

		// 5. CacheInterceptor with memcached
		MemcachedClient client = new XMemcachedClientBuilder(AddrUtil.getAddresses(Hosts.memcached())).build();
		MemcachedManager cache = new MemcachedManager();
		cache.setMemcachedClient(client);
		// Flushing drops entries left by earlier runs that could answer the query.
		cache.flushAll();
		try (Connection c = Hosts.database("cache").getConnection(); Statement st = c.createStatement()) {
			st.execute("create table person (id int primary key, name varchar(40), city varchar(40))");
			st.execute("insert into person values (1, '张三', 'hz'), (2, '李四', 'hz')");
		}
		// The target counts its database queries in the queries field, which is printed below.
		CacheInterceptorTest.JdbcPersonStore target = new CacheInterceptorTest.JdbcPersonStore(Hosts.database("cache"));
		CacheInterceptor interceptor = new CacheInterceptor();
		interceptor.setCacheManager(cache);
		ProxyFactory factory = new ProxyFactory(target);
		// The proxy implements the store interface, so every call through store passes the cache
		// advice before reaching target.
		factory.addInterface(CacheInterceptorTest.PersonStore.class);
		factory.addAdvice(interceptor);
		CacheInterceptorTest.PersonStore store = (CacheInterceptorTest.PersonStore) factory.getProxy();
		QueryCommand query = new QueryCommand("person").addParameter("city", "hz");
		// The command has caching turned on, so the interceptor may answer it from memcached.
		query.setCacheEnabled(true);
		// The same command runs twice, and the printed counter shows whether the second call
		// reached the database.
		System.out.println("query: " + store.queryForList(query) + ", again: " + store.queryForList(query)
				+ " (database queried " + target.queries + " time)");
		UpdateCommand update = new UpdateCommand("person");
		update.addFieldValue("name", "李斯").addParameter("id", 2);
		// The update goes through the proxy, and the query that follows shows the new name and the
		// counter after it.
		store.update(update);
		System.out.println("after update: " + store.queryForList(query) + " (database queried " + target.queries + " times)");
		// Shuts the memcached client down once caching has been shown.
		client.shutdown();

		// 6. LogAround fills returncode/returnmsg
		ProxyFactory logged = new ProxyFactory(new LogAroundTest.Service());
		logged.addInterface(LogAroundTest.AccountService.class);
		logged.addAdvice(new LogAround());
		LogAroundTest.AccountService service = (LogAroundTest.AccountService) logged.getProxy();
		// Both results print the returncode and returnmsg that LogAround set on them.
		LogAroundTest.Account ok = service.find("ann");
		LogAroundTest.Account poor = service.find("poor");
		System.out.println("LogAround: " + ok.getReturncode() + " " + ok.getReturnmsg() + "; " + poor.getReturncode() + " "
				+ poor.getReturnmsg());

		// 7. OptionProviderAction in Struts 2
		MockServletContext context = new MockServletContext("file:" + dir.getAbsolutePath());
		// start writes struts.xml into the same folder that the context uses as its base.
		StrutsPrepareAndExecuteFilter filter = OptionProviderActionTest.start(dir, context);
		System.out.println("options: " + OptionProviderActionTest.options(filter, context, "sex"));
		// Releases the filter once its one request is done.
		filter.destroy();

		// 8. XmlUtils: map -> XML -> map
		Map<String, Object> msg = new HashMap<String, Object>();
		msg.put("ToUserName", "toUser");
		msg.put("Content", "你好");
		String xml = XmlUtils.map2dom(msg, "xml").asXML();
		System.out.println("XML: " + xml + " -> " + XmlUtils.dom2map(org.dom4j.DocumentHelper.parseText(xml)));

		// 9. MailUtil: good and bad addresses, and a mailing to the good ones
		System.out.println("tom@corp.example good: " + MailUtil.checkGoodMail("tom@corp.example")
				+ ", bad@nodot good: " + MailUtil.checkGoodMail("bad@nodot"));
		// Try-with-resources closes the local SMTP receiver after the mailing.
		try (Hosts.SmtpReceiver smtp = new Hosts.SmtpReceiver()) {
			// The recipient list is semicolon-separated and mixes a good and a bad address; the
			// receiver records which recipients it got mail for.
			MailUtilTest.send(smtp.port(), "tom@corp.example; bad@nodot", null, null);
			System.out.println("SMTP receiver got mail for " + smtp.recipients);
		}
	}
}
