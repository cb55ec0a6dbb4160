/*
 * Builds a second iBATIS statement from an existing select that returns that select's row count.
 * The constructor copies the select's resource, parameter class, parameter map, timeout and
 * client. It then replaces the SQL with a CountSql wrapper and the result map with an auto map
 * read as Integer.
 */
package org.lorrevio.ibatis.utils;

import com.ibatis.sqlmap.engine.impl.ExtendedSqlMapClient;
import com.ibatis.sqlmap.engine.mapping.parameter.ParameterMap;
import com.ibatis.sqlmap.engine.mapping.result.AutoResultMap;
import com.ibatis.sqlmap.engine.mapping.result.ResultMap;
import com.ibatis.sqlmap.engine.mapping.sql.Sql;
import com.ibatis.sqlmap.engine.mapping.statement.SelectStatement;
import com.ibatis.sqlmap.engine.scope.StatementScope;

/**
 * The row count of a select statement: the same SQL and parameters, wrapped in
 * "select count(1) from (...)", read as an Integer. Its id comes from
 * CountStatementUtil.getCountStatementId.
 */
public class CountStatement extends SelectStatement {

	public CountStatement(SelectStatement selectStatement) {
		setId(CountStatementUtil.getCountStatementId(selectStatement.getId()));
		setResource(selectStatement.getResource());
		setParameterClass(selectStatement.getParameterClass());
		setParameterMap(selectStatement.getParameterMap());
		setTimeout(selectStatement.getTimeout());
		setSqlMapClient(selectStatement.getSqlMapClient());
		// CountSql asks the original Sql for its text on every run, so dynamic SQL is still
		// resolved per parameter object before it is wrapped.
		setSql(new CountSql(selectStatement.getSql()));

		// The select's client must be an ExtendedSqlMapClient, or this cast throws
		// ClassCastException.
		ResultMap resultMap = new AutoResultMap(
				((ExtendedSqlMapClient) selectStatement.getSqlMapClient()).getDelegate(), false);
		// For example, a count statement with id "X" gets a result map with id "X-AutoResultMap".
		resultMap.setId(getId() + "-AutoResultMap");
		resultMap.setResultClass(Integer.class);
		setResultMap(resultMap);
	}

	private static class CountSql implements Sql {
		private final Sql sql;

		CountSql(Sql sql) {
			this.sql = sql;
		}

		@Override
		public String getSql(StatementScope statementScope, Object parameterObject) {
			// For example, "select * from t where a=?" becomes "select count(1) from (select *
			// from t where a=?) count_table".
			return "select count(1) from (" + sql.getSql(statementScope, parameterObject) + ") count_table";
		}

		@Override
		public ParameterMap getParameterMap(StatementScope statementScope, Object parameterObject) {
			// The wrapped text keeps the original placeholders in the same order, so the original
			// parameter map still binds them.
			return sql.getParameterMap(statementScope, parameterObject);
		}

		@Override
		public ResultMap getResultMap(StatementScope statementScope, Object parameterObject) {
			// the count statement's own Integer map, not the original rows' map
			return statementScope.getStatement().getResultMap();
		}

		@Override
		public void cleanup(StatementScope statementScope) {
			// Cleanup is passed on to the wrapped Sql, which produced the text for this scope.
			sql.cleanup(statementScope);
		}
	}
}
