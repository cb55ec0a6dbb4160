/*
 * Runs JDBC work against the injected DataSource, namely stored procedure calls described by a
 * ProcedureCommand and deletes built from DeleteCommand conditions. Each of these takes a fresh
 * connection from getConnection and closes the statement and the connection in finally. SQL
 * failures are wrapped in ApplicationException, whose cause message carries a code: "-5" for
 * statement errors and "-1" for connection errors. parseClause turns #name# placeholders into ?
 * markers, and bind sets values on a statement by their Java type.
 */
package org.lorrevio.blue.dao.impl;

import java.io.ByteArrayInputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.lorrevio.blue.dao.iface.GeneralDao;
import org.lorrevio.blue.model.DeleteCommand;
import org.lorrevio.blue.model.DynamicBean;
import org.lorrevio.blue.model.GeneralPO;
import org.lorrevio.blue.model.InsertCommand;
import org.lorrevio.blue.model.Pair;
import org.lorrevio.blue.model.ProcedureCommand;
import org.lorrevio.blue.model.ProcedureCommand.Parameter;
import org.lorrevio.blue.model.UpdateCommand;
import org.lorrevio.core.exception.ApplicationException;
import org.lorrevio.core.utils.StringUtil;
import org.lorrevio.persistence.query.DynamicQuery;

public class DefaultDaoImpl implements GeneralDao {

	private DataSource dataSource;
	private Logger logger = Logger.getLogger(getClass().getName());

	/**
	 * Binds parameters by name. Every parameter not marked OUT is set as an input by its JDBC
	 * type, and every one not marked IN is registered as an output, so an INOUT parameter gets
	 * both. After execute, each output is read back into the returned bean under its parameter
	 * name.
	 */
	@Override
	public DynamicBean call(ProcedureCommand procedureCommand) {
		DynamicBean res = new DynamicBean();
		Connection conn = getConnection();
		CallableStatement call = null;
		try {
			call = conn.prepareCall(procedureCommand
					.getCall());
			List<Parameter> parameters = procedureCommand.getParameters();
			for (Parameter p : parameters) {
				if (!"OUT".equals(p.getIoType())) {
					if (Types.VARCHAR == p.getJdbcType()) {
						call.setString(p.getName(), (String) p.getValue());
						logger.info(p.getName() + "<-in->"
								+ (String) p.getValue());
					} else if (Types.INTEGER == p.getJdbcType()) {
						// A null INTEGER is bound with setNull, because unboxing null for setInt
						// would throw.
						if (p.getValue() != null) {
							call.setInt(p.getName(), (Integer) p.getValue());
						} else {
							call.setNull(p.getName(), Types.INTEGER);
						}
						logger.info(p.getName() + "<-in->"
								+ (Integer) p.getValue());
					} else if (Types.DECIMAL == p.getJdbcType()
							|| Types.DOUBLE == p.getJdbcType()) {
						call.setDouble(p.getName(), (Double) p.getValue());
						logger.info(p.getName() + "<-in->"
								+ (Double) p.getValue());
					} else if (Types.DATE == p.getJdbcType()) {
						if (p.getValue() != null) {
							// The java.util.Date is converted to java.sql.Date using its
							// millisecond time.
							Date d = (Date) p.getValue();
							java.sql.Date sqlDate = new java.sql.Date(d.getTime());
							call.setDate(p.getName(), sqlDate);
							logger.info(p.getName() + "<-in->"
									+ (Date) p.getValue());
						} else {
							call.setDate(p.getName(), null);
							logger.info(p.getName() + "<-in->");
						}

					} else if (Types.BINARY == p.getJdbcType()) {
						byte[] b = (byte[]) p.getValue();
						if (b != null) {
							call.setBinaryStream(p.getName(),
									new ByteArrayInputStream(b), b.length);
						} else {
							call.setBinaryStream(p.getName(), null);
						}

						logger.info(p.getName() + "<-in->binary data, size:"
								+ (b != null ? b.length : 0));
					} else {
						// Any JDBC type not handled above is bound with setString, so its value
						// must be a String or null.
						call.setString(p.getName(), (String) p.getValue());
						logger.info(p.getName() + "<-in->" + p.getValue());
					}
				}
				if (!"IN".equals(p.getIoType())) {
					call.registerOutParameter(p.getName(), p.getJdbcType());
					// The output name is put with null first, so its key is present in the result
					// before execute fills it in.
					res.put(p.getName(), null);
					logger.info(p.getName() + "<-out->");
				}
			}
			logger.info("run-->" + procedureCommand.getCall());
			call.execute();
			for (Parameter p : parameters) {
				if (!"IN".equals(p.getIoType())) {
					if (Types.VARCHAR == p.getJdbcType()) {
						String str = call.getString(p.getName());
						res.put(p.getName(), str);
					} else if (Types.INTEGER == p.getJdbcType()) {
						// getInt returns 0 for SQL NULL, so a null integer output comes back as 0;
						// getDouble likewise gives 0.0.
						Integer i = call.getInt(p.getName());
						res.put(p.getName(), i);
					} else if (Types.DECIMAL == p.getJdbcType()
							|| Types.DOUBLE == p.getJdbcType()) {
						Double d = call.getDouble(p.getName());
						res.put(p.getName(), d);
					} else {
						String str = call.getString(p.getName());
						res.put(p.getName(), str);
					}

				}
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			throw new ApplicationException(e.getMessage(), new Throwable("-5"));
		} finally {
			close(call, conn);
		}
	}

	@Override
	public int executeDelete(String statementId, DeleteCommand deleteCmd) {
		// Builds " delete from T" and, when there are conditions, " where " followed by the
		// conditions joined with " and ". A plain pair adds "key op ?" and queues its value for
		// binding, while a clause pair writes its value directly into the SQL. For example, plain
		// (status, =, "0") and clause (id, in, "(1,2)") give " delete from T where  status = ? and
		// id in (1,2)" with one bound value. With a null or empty condition list no where clause
		// is added. The method returns the row count from executeUpdate.
		StringBuilder sql = new StringBuilder();
		sql.append(" delete from ");
		sql.append(deleteCmd.getModuleTable());
		// index counts every pair to decide where " and " goes, while j counts only the bound
		// values, so the values stay in the same order as the ? markers.
		int index = 0, j = 0;
		ArrayList<Object> values = new ArrayList<Object>();
		List<Pair> fieldValues = deleteCmd.getFieldValueList();
		if (fieldValues != null && fieldValues.size() > 0) {
			sql.append(" where ");
			for (Pair f : fieldValues) {
				if (index++ > 0) {
					sql.append(" and ");
				}
				if (!f.isClause()) {
					sql.append(" ");
					sql.append(f.getKey());
					sql.append(" ");
					sql.append(f.getOperator());
					sql.append(" ");
					sql.append("?");
					values.add(j++, f.getValue());
				} else {
					sql.append(" ");
					sql.append(f.getKey());
					sql.append(" ");
					sql.append(f.getOperator());
					sql.append(" ");
					sql.append(f.getValue());
				}
			}
		}
		Connection connection = getConnection();
		int result = 0;
		PreparedStatement ps = null;
		try {
			ps = connection.prepareStatement(sql.toString());
			this.bind(ps, values);
			result = ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ApplicationException(e.getMessage(), new Throwable("-5"));
		} finally {
			close(ps, connection);
		}
		return result;
	}
	@Override
    public boolean isNotUnique(Object object, String uniquePropertyNames, String uniqueValue){
		return false;
	}
	
	@Override
	public DynamicBean executeDelete(String statementId) {

		return null;
	}

	@Override
	public DynamicBean executeGet(String statementId) {

		return null;
	}

	@Override
	public DynamicBean executeGet(String statementId, DynamicQuery condition)
			{
		return null;
	}

	@Override
	public Object executeInsert(String id, InsertCommand insertCommand) {

		return null;
	}

	@Override
	public Object executeInsert(String statementId, DynamicQuery param) {

		return null;
	}

	@Override
	public DynamicBean executeInsert(String id) {

		return null;
	}

	@Override
	public List<DynamicBean> executeQueryList(String id) {

		return null;
	}

	@Override
	public List<DynamicBean> executeQueryList(String statementId,
			Object condition) {

		return null;
	}

	@Override
	public List executeQueryList(String statementId, Object condition,
			int skip, int max) {

		return null;
	}

	@Override
	public List<DynamicBean> executeQueryList(String id, GeneralPO condition) {

		return null;
	}

	@Override
	public Object executeQueryObject(String statement, Object param) {

		return null;
	}

	@Override
	public int executeUpdate(String statementId, UpdateCommand updateCommand) {

		return 0;
	}

	@Override
	public DynamicBean executeUpdate(String id) {

		return null;
	}

	/**
	 * A failure is rethrown as ApplicationException with the cause message "-1".
	 */
	@Override
	public Connection getConnection() {

		try {
			return dataSource.getConnection();
		} catch (SQLException e) {
			e.printStackTrace();
			ApplicationException ae = new ApplicationException("数据库连接失败",
					new Throwable("-1"));
			throw ae;
		}
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Each close has its own try, so a failing statement close still lets the connection close.
	 * Errors are printed, not thrown. call passes its CallableStatement here, which works because
	 * it is a PreparedStatement.
	 */
	private void close(PreparedStatement statement, Connection connection) {
		try {
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			connection.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans the string for #name# pairs and records each name. Then, for each name whose value in
	 * bean is non-null, it replaces "#name#" with "?" and appends the value to params in scan
	 * order. Names with null values stay as text and add no param. An unclosed # returns the
	 * string unchanged. For example, with usrno=admin and status=1, "usrno=#usrno# and
	 * status=#status#" becomes "usrno=? and status=?" and params receives admin and then 1.
	 */
	public static String parseClause(String str, List<Object> params,
			DynamicBean bean) {

		char[] ch = str.toCharArray();
		List<Integer> startPos = new ArrayList<Integer>();
		List<Integer> endPos = new ArrayList<Integer>();
		List<String> names = new ArrayList<String>();
		boolean open = false;
		char pre = ' ';

		for (int i = 0; i < ch.length; i++) {
			// A # directly after another # is not taken as an opening mark.
			if (ch[i] == '#' && pre != '#' && !open) {
				startPos.add(new Integer(i));
				open = true;
			} else if (ch[i] == '#' && open) {
				endPos.add(new Integer(i));
				int startPosInt = startPos.get(startPos.size() - 1);
				char[] name = new char[i - startPosInt - 1];
				System.arraycopy(ch, startPosInt + 1, name, 0, name.length);
				System.out.println("detected " + new String(name));
				names.add(new String(name));
				open = false;
			}
			pre = ch[i];
		}
		if (endPos.size() != startPos.size() || startPos.size() != names.size()) {
			return str;
		}
		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			Object p = bean.get(name);
			if (p != null) {
				str = StringUtil.replace(str, "#" + name + "#", "?");
				params.add(p);
			}
		}
		return str;
	}

	/**
	 * Binds values to markers 1 to n by their runtime type. A null is bound as a VARCHAR NULL, any
	 * java.util.Date becomes a Timestamp, and other types go through setObject. A null or empty
	 * list binds nothing.
	 */
	public void bind(PreparedStatement ps, ArrayList values) throws SQLException {
		// bind parameters
		if (values == null || values.size() == 0) {
			return;
		}
		for (int i = 0; i < values.size(); i++) {
			Object o = values.get(i);
			if (o == null) {
				ps.setNull(i + 1, Types.VARCHAR);
				continue;
			}
			if (o instanceof String) {
				ps.setString(i + 1, (String) o);
			} else if (o instanceof Integer) {
				ps.setInt(i + 1, (Integer) o);
			} else if (o instanceof Long) {
				ps.setLong(i + 1, (Long) o);
			} else if (o instanceof Float) {
				ps.setFloat(i + 1, (Float) o);
			} else if (o instanceof Double) {
				ps.setDouble(i + 1, (Double) o);
			} else if (o instanceof Date) {
				ps.setTimestamp(i + 1, new Timestamp(((Date) o).getTime()));
			} else {
				ps.setObject(i + 1, o);
			}
		}
	}

	/**
	 * Runs parseClause on a sample clause with two bean values and prints the rewritten SQL and
	 * the collected params.
	 */
	public static void main(String[] args) {
		List<Object> params = new ArrayList<Object>();
		DynamicBean bean = new DynamicBean();
		bean.put("status", "1");
		bean.put("usrno", "admin");
		String str = parseClause(
				" ( select usrno from dstuser where usrno=#usrno# and status=#status#)",
				params, bean);
		System.out.println(str);
		for (Object o : params) {
			System.out.println(">>>>" + o);
		}

	}
}
