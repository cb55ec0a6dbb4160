/*
 * Wraps a select MappedStatement in a CountStatement and names count statements by framing the
 * original id, so findUser gives __findUserCount__.
 */
package org.lorrevio.ibatis.utils;

import com.ibatis.sqlmap.engine.mapping.statement.MappedStatement;
import com.ibatis.sqlmap.engine.mapping.statement.SelectStatement;

public class CountStatementUtil {
	public static MappedStatement createCountStatement(MappedStatement orgiMappedStatement) {
		// Any input that is not a SelectStatement fails the cast with a ClassCastException.
		return new CountStatement((SelectStatement) orgiMappedStatement);
	}

	public static String getCountStatementId(String originId) {
		return "__" + originId + "Count__";
	}
}
