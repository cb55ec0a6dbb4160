/*
 * Wraps a JDBC-backed person store in a Spring proxy advised by CacheInterceptor, backed by a
 * memcached client and a database that each test wipes and reseeds first. Each test counts real
 * trips to the database through the target's queries field, which shows whether a call was
 * answered from the cache. An update registers the changed row's cache key on CacheThreadLocal
 * before it runs. The tests then check that the key is gone from memcached, that the thread-local
 * is cleared, and that the next query reaches the database again.
 */
package org.lorrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import net.rubyeye.xmemcached.MemcachedClient;
import net.rubyeye.xmemcached.XMemcachedClientBuilder;
import net.rubyeye.xmemcached.utils.AddrUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.lorrevio.blue.aop.interceptor.CacheInterceptor;
import org.lorrevio.blue.aop.interceptor.CacheThreadLocal;
import org.lorrevio.blue.cache.MemcachedManager;
import org.lorrevio.blue.model.DynamicBean;
import org.lorrevio.blue.model.Pair;
import org.lorrevio.blue.model.QueryCommand;
import org.lorrevio.blue.model.UpdateCommand;
import org.lorrevio.core.pagination.PaginatedList;
import org.springframework.aop.framework.ProxyFactory;

/**
 * CacheInterceptor as Spring AOP advice around a store of rows, with MemcachedManager on a real
 * memcached: queries are answered from the cache, and an update drops the rows it changed.
 */
public class CacheInterceptorTest {

	/** The advised service: the interceptor caches get and queryForList. */
	public interface PersonStore {
		List<DynamicBean> queryForList(QueryCommand cmd);

		DynamicBean get(QueryCommand cmd);

		int update(UpdateCommand cmd);
	}

	/** Rows of table person, counting its trips to the database. */
	public static class JdbcPersonStore implements PersonStore {
		final DataSource ds;
		/**
		 * Incremented on every select, including ones that fail, so tests can tell cache hits from
		 * database trips.
		 */
		public int queries;

		public JdbcPersonStore(DataSource ds) {
			this.ds = ds;
		}

		/**
		 * Only the first pair of the command is used: its key is put into the SQL as a column name
		 * and its value is bound as the parameter. Rows come back ordered by id, so for city hz
		 * index 1 is row 2.
		 */
		private List<DynamicBean> select(QueryCommand cmd, List<DynamicBean> rows) {
			queries++;
			Pair p = cmd.getFieldValueList().get(0);
			try (Connection c = ds.getConnection();
					PreparedStatement ps = c.prepareStatement("select id, name from person where " + p.getKey() + " = ? order by id")) {
				ps.setObject(1, p.getValue());
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						DynamicBean bean = new DynamicBean();
						bean.put("id", rs.getInt(1));
						bean.put("name", rs.getString(2));
						rows.add(bean);
					}
				}
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
			return rows;
		}

		@Override
		public List<DynamicBean> queryForList(QueryCommand cmd) {
			// A command with a positive limit gets a PaginatedList whose total count is the row
			// count, 2 for city hz, which lets the paging test check that the count survives
			// caching.
			List<DynamicBean> rows = select(cmd, cmd.getLimit() > 0 ? new PaginatedList<DynamicBean>()
					: new java.util.ArrayList<DynamicBean>());
			if (rows instanceof PaginatedList) {
				((PaginatedList<DynamicBean>) rows).setTotalCount(rows.size());
			}
			return rows;
		}

		@Override
		public DynamicBean get(QueryCommand cmd) {
			List<DynamicBean> rows = select(cmd, new java.util.ArrayList<DynamicBean>());
			return rows.isEmpty() ? null : rows.get(0);
		}

		@Override
		public int update(UpdateCommand cmd) {
			// The new value is read from the first pair and the row id from the second, matching
			// the test's addFieldValue call followed by addParameter("id", ...).
			Pair value = cmd.getFieldValueList().get(0);
			Pair id = cmd.getFieldValueList().get(1);
			try (Connection c = ds.getConnection();
					PreparedStatement ps = c.prepareStatement("update person set " + value.getKey() + " = ? where id = ?")) {
				ps.setObject(1, value.getValue());
				ps.setObject(2, id.getValue());
				DynamicBean row = new DynamicBean();
				row.put("id", id.getValue());
				// The key is registered before the update runs, so it is queued even when
				// executeUpdate then throws.
				CacheThreadLocal.addCacheKey(row.toCacheKey(cmd.getModuleTable(), cmd.getIdField()));
				return ps.executeUpdate();
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private MemcachedClient client;
	private MemcachedManager cache;
	private JdbcPersonStore target;
	private PersonStore store;

	@Before
	public void setUp() throws Exception {
		client = new XMemcachedClientBuilder(AddrUtil.getAddresses(Hosts.memcached())).build();
		cache = new MemcachedManager();
		cache.setMemcachedClient(client);
		// Flushing removes entries left by earlier runs that could otherwise answer a query
		// without touching the database.
		cache.flushAll();
		DataSource ds = Hosts.database("cache");
		try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
			// Dropping the schema lets every test start from the same three rows, two in hz and
			// one in sh.
			st.execute("drop schema public cascade");
			st.execute("create table person (id int primary key, name varchar(40), city varchar(40))");
			st.execute("insert into person values (1, '张三', 'hz'), (2, '李四', 'hz'), (3, '王五', 'sh')");
		}
		target = new JdbcPersonStore(ds);
		CacheInterceptor interceptor = new CacheInterceptor();
		interceptor.setCacheManager(cache);
		ProxyFactory factory = new ProxyFactory(target);
		// Adding the interface lets the proxy be cast to PersonStore, so every call passes through
		// the interceptor.
		factory.addInterface(PersonStore.class);
		factory.addAdvice(interceptor);
		store = (PersonStore) factory.getProxy();
	}

	@After
	public void tearDown() throws Exception {
		client.shutdown();
	}

	/**
	 * Caching must be switched on per command; the last-but-one test shows that without it, each
	 * call reaches the database.
	 */
	private static QueryCommand byCity(String city) {
		QueryCommand cmd = new QueryCommand("person").addParameter("city", city);
		cmd.setCacheEnabled(true);
		return cmd;
	}

	@Test
	public void aQueryIsCachedAndAnUpdateEvictsItsRow() throws Exception {
		List<DynamicBean> first = store.queryForList(byCity("hz"));
		List<DynamicBean> second = store.queryForList(byCity("hz"));
		assertEquals(1, target.queries);
		assertEquals(first, second);
		assertEquals("李四", second.get(1).get("name"));
		// Rows from a cached list are also stored one by one under keys made from table name and
		// id.
		assertNotNull(client.get("CACHE_person_ROW_2"));

		UpdateCommand update = new UpdateCommand("person");
		update.addFieldValue("name", "李斯").addParameter("id", 2);
		assertEquals(1, store.update(update));
		assertNull(client.get("CACHE_person_ROW_2"));
		assertNull(CacheThreadLocal.cacheKeyThreadLocal.get());

		List<DynamicBean> third = store.queryForList(byCity("hz"));
		// After the row is evicted, the same list query goes to the database again, so the count
		// rises from 1 to 2 and the new name is seen.
		assertEquals(2, target.queries);
		assertEquals("李斯", third.get(1).get("name"));
	}

	@Test
	public void aSingleRowIsCachedUnderItsRowKey() throws Exception {
		QueryCommand cmd = byCity("sh");
		assertEquals("王五", store.get(cmd).get("name"));
		// For a single-row get, the query key holds the row key string rather than the row itself.
		assertEquals("CACHE_person_ROW_3", client.get(cmd.toCacheKey()));
		assertEquals("王五", store.get(byCity("sh")).get("name"));
		assertEquals(1, target.queries);
	}

	@Test
	public void aPageComesBackWithItsTotalCount() throws Exception {
		QueryCommand cmd = byCity("hz");
		cmd.setLimit(10);
		store.queryForList(cmd);
		List<DynamicBean> cached = store.queryForList(cmd);
		assertEquals(1, target.queries);
		assertTrue(cached instanceof PaginatedList);
		assertEquals(2, ((PaginatedList<DynamicBean>) cached).getTotalCount());
	}

	@Test
	public void aQueryOnAnotherColumnWithTheSameValueIsNotAnsweredFromTheCache() {
		// The same value on another column must produce a different key, so the second query
		// reaches the database and finds no rows.
		assertEquals(2, store.queryForList(byCity("hz")).size());
		QueryCommand byName = new QueryCommand("person").addParameter("name", "hz");
		byName.setCacheEnabled(true);
		assertTrue(store.queryForList(byName).isEmpty());
		assertEquals(2, target.queries);
	}

	@Test
	public void commandsWithoutCachingAlwaysGoToTheDatabase() {
		QueryCommand cmd = new QueryCommand("person").addParameter("city", "hz");
		store.queryForList(cmd);
		store.queryForList(cmd);
		assertEquals(2, target.queries);
	}

	@Test
	public void theKeyOfAQueryDoesNotDependOnTheOrderOfItsParameters() {
		QueryCommand a = new QueryCommand("person").addParameter("city", "hz").addParameter("name", "x");
		QueryCommand b = new QueryCommand("person").addParameter("name", "x").addParameter("city", "hz");
		// Parameters are put into the key in a fixed order, so the order in which they are added
		// does not matter.
		assertEquals(a.toCacheKey(), b.toCacheKey());
		assertTrue(a.toCacheKey().startsWith("CACHE_person_"));
		assertTrue(!a.toCacheKey().equals(new QueryCommand("person").addParameter("city", "sh").toCacheKey()));
	}
}
