/*
 * Checks DefaultDaoImpl against an in-memory HSQLDB: calling a stored procedure with named IN and
 * OUT parameters, deleting rows through DeleteCommand conditions, and expanding #name#
 * placeholders in SQL text. setUp rebuilds the account table and the deposit procedure before
 * every test. It works on the connection the DAO itself hands out, which the ids helper also reads
 * after each delete. Database errors are expected to come back as ApplicationException whose cause
 * message is the code "-5".
 */
package org.lorrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.lorrevio.blue.dao.impl.DefaultDaoImpl;
import org.lorrevio.blue.model.DeleteCommand;
import org.lorrevio.blue.model.DynamicBean;
import org.lorrevio.blue.model.ProcedureCommand;
import org.lorrevio.core.exception.ApplicationException;

/** DefaultDaoImpl over JDBC on HSQLDB: stored procedures with named IN/OUT parameters and deletes. */
public class DefaultDaoImplTest {

	private DefaultDaoImpl dao;
	private Connection conn;

	@Before
	public void setUp() throws Exception {
		dao = new DefaultDaoImpl();
		dao.setDataSource(Hosts.database("dao"));
		// The connection is taken from the DAO, so the schema built here is the one the DAO sees;
		// tearDown closes it.
		conn = dao.getConnection();
		try (Statement st = conn.createStatement()) {
			// The in-memory database named "dao" is shared by every test in the JVM, so tables and
			// procedures left by an earlier test are dropped first.
			st.execute("drop schema public cascade");
			st.execute("create table account (id int primary key, owner varchar(40), balance double, status varchar(2))");
			// Status '0' rows are ids 2 and 3, with balances 50 and 10; the delete tests rely on
			// these numbers.
			st.execute("insert into account values (1, 'ann', 100, '1'), (2, 'bob', 50, '0'), (3, 'cid', 10, '0')");
			st.execute("create procedure deposit(in p_id int, in p_amount double, out p_owner varchar(40), out p_balance double)"
					+ " modifies sql data begin atomic"
					+ " update account set balance = balance + p_amount where id = p_id;"
					+ " select owner, balance into p_owner, p_balance from account where id = p_id;"
					+ " end");
		}
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	/**
	 * Current ids in ascending order, so the tests can compare them against a fixed list.
	 */
	private List<Integer> ids() throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select id from account order by id")) {
			while (rs.next()) {
				ids.add(rs.getInt(1));
			}
		}
		return ids;
	}

	@Test
	public void callRunsAProcedureAndReturnsItsOutParameters() {
		ProcedureCommand cmd = new ProcedureCommand("{call deposit(?, ?, ?, ?)}")
				.addIn("p_id", Types.INTEGER, 1).addIn("p_amount", Types.DOUBLE, 25.5)
				.addOut("p_owner", Types.VARCHAR).addOut("p_balance", Types.DOUBLE);
		// The returned bean holds only the OUT parameters by name; the balance is 100 + 25.5 =
		// 125.5, so size is 2.
		DynamicBean out = dao.call(cmd);
		assertEquals("ann", out.get("p_owner"));
		assertEquals(125.5, (Double) out.get("p_balance"), 0.0001);
		assertEquals(2, out.size());
	}

	@Test
	public void callOfAMissingProcedureGivesCodeMinus5() {
		try {
			dao.call(new ProcedureCommand("{call nothing_here(?)}").addIn("p", Types.VARCHAR, "x"));
			fail();
		} catch (ApplicationException e) {
			// The code travels as the message of the exception's cause, not of the
			// ApplicationException itself.
			assertEquals("-5", e.getCause().getMessage());
		}
	}

	@Test
	public void deleteRemovesTheRowsItsParametersSelect() throws Exception {
		DeleteCommand cmd = new DeleteCommand("account");
		// Conditions are joined: status '0' matches ids 2 and 3, and balance > 20 keeps only id 2
		// (50), so one row goes.
		cmd.addParameter("status", "0").addParameter("balance", ">", 20.0);
		assertEquals(1, dao.executeDelete("account.delete", cmd));
		assertEquals(Arrays.asList(1, 3), ids());
	}

	@Test
	public void deleteTakesAClauseAsItIs() throws Exception {
		DeleteCommand cmd = new DeleteCommand("account");
		// The clause text is used as written, so "in (1, 3)" removes two rows and leaves id 2.
		cmd.addParameterClause("id", "in", "(1, 3)");
		assertEquals(2, dao.executeDelete("account.delete", cmd));
		assertEquals(Arrays.asList(2), ids());
	}

	@Test
	public void deleteWithANullValueDeletesNothing() throws Exception {
		DeleteCommand cmd = new DeleteCommand("account");
		// A null condition value is expected to match no row and to raise no error.
		cmd.addParameter("owner", null);
		assertEquals(0, dao.executeDelete("account.delete", cmd));
		assertEquals(Arrays.asList(1, 2, 3), ids());
	}

	@Test
	public void aDeleteTheDatabaseRefusesGivesCodeMinus5() throws Exception {
		try (Statement st = conn.createStatement()) {
			// The foreign key from payment to account 2 makes the database refuse the delete
			// below.
			st.execute("create table payment (id int primary key, account_id int references account(id))");
			st.execute("insert into payment values (1, 2)");
		}
		DeleteCommand cmd = new DeleteCommand("account");
		cmd.addParameter("id", 2);
		try {
			dao.executeDelete("account.delete", cmd);
			fail();
		} catch (ApplicationException e) {
			assertEquals("-5", e.getCause().getMessage());
		}
		// The refused delete must leave every row in place.
		assertEquals(Arrays.asList(1, 2, 3), ids());
	}

	@Test
	public void parseClauseTurnsKnownNamesIntoParameters() {
		List<Object> params = new ArrayList<Object>();
		DynamicBean bean = new DynamicBean();
		bean.put("status", "1");
		bean.put("usrno", "admin");
		// Each #name# whose key is in the bean becomes ? and its value is appended to params in
		// the order of appearance; #dept# has no key and stays as text.
		String sql = DefaultDaoImpl.parseClause(
				"select usrno from dstuser where usrno=#usrno# and status=#status# and dept=#dept#", params, bean);
		assertEquals("select usrno from dstuser where usrno=? and status=? and dept=#dept#", sql);
		assertEquals(Arrays.<Object> asList("admin", "1"), params);
	}

	@Test
	public void parseClauseLeavesAnOddHashAlone() {
		List<Object> params = new ArrayList<Object>();
		DynamicBean bean = new DynamicBean();
		bean.put("a", "1");
		// With three hashes the text comes back untouched, even the known #a#, and no parameter is
		// collected.
		assertEquals("x=#a# and y='#'", DefaultDaoImpl.parseClause("x=#a# and y='#'", params, bean));
		assertTrue(params.isEmpty());
	}
}
