/*
 * Declares the data access a caller needs. Statements are named by id and run with a command
 * object, a DynamicQuery, a GeneralPO, a plain object or no argument. getConnection returns a
 * java.sql.Connection.
 */
package org.lorrevio.blue.dao.iface;

import java.sql.Connection;
import java.util.List;

import org.lorrevio.blue.model.DeleteCommand;
import org.lorrevio.blue.model.DynamicBean;
import org.lorrevio.blue.model.GeneralPO;
import org.lorrevio.blue.model.InsertCommand;
import org.lorrevio.blue.model.ProcedureCommand;
import org.lorrevio.blue.model.UpdateCommand;
import org.lorrevio.persistence.query.DynamicQuery;

/**
 * Data access by statement id or by command.
 */
public interface GeneralDao {

	DynamicBean call(ProcedureCommand procedureCommand);

	int executeDelete(String statementId, DeleteCommand deleteCmd);

	boolean isNotUnique(Object object, String uniquePropertyNames, String uniqueValue);

	/**
	 * The overloads taking only an id return a DynamicBean, while the command forms of delete and
	 * update return an int.
	 */
	DynamicBean executeDelete(String statementId);

	DynamicBean executeGet(String statementId);

	DynamicBean executeGet(String statementId, DynamicQuery condition);

	Object executeInsert(String id, InsertCommand insertCommand);

	Object executeInsert(String statementId, DynamicQuery param);

	DynamicBean executeInsert(String id);

	List<DynamicBean> executeQueryList(String id);

	List<DynamicBean> executeQueryList(String statementId, Object condition);

	/**
	 * Unlike the other query overloads, this returns a raw List, so callers cast its elements.
	 */
	List executeQueryList(String statementId, Object condition, int skip, int max);

	List<DynamicBean> executeQueryList(String id, GeneralPO condition);

	Object executeQueryObject(String statement, Object param);

	int executeUpdate(String statementId, UpdateCommand updateCommand);

	DynamicBean executeUpdate(String id);

	Connection getConnection();
}
