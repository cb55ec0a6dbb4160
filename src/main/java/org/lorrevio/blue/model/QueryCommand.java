/*
 * Collects the parts of a query on one module table: output columns, key/operator/value pairs,
 * ordering, grouping, a tail and paging bounds. The add methods append to shared lists and return
 * this, so calls chain. Each Pair carries parameter, insertable, updatable and clause flags that
 * decide how later code treats it. Only parameter pairs, together with paging, columns and
 * ordering, feed toCacheKey.
 */
package org.lorrevio.blue.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class QueryCommand extends Command {
	/**
	 * Requested output columns, each a Mapping of column name to property name, kept in the order
	 * addField was called; the list is serialized into the cache key as is.
	 */
	private List<Mapping> fieldList = new ArrayList<Mapping>();
	/**
	 * Free-form attributes from addAttribute; toCacheKey never reads them, so they do not change
	 * the key.
	 */
	private DynamicBean attrs = new DynamicBean();
	protected OrderBy orderBy;
	protected String groupBy;
	protected String tail;
	/**
	 * Paging bounds stay -1 and 0 until set; both are written into the cache key, so the same
	 * criteria on another page give a different key.
	 */
	private int limit = -1;
	private int start = 0;
	/**
	 * Pairs in insertion order until toCacheKey sorts this list in place by key; setFieldValueList
	 * swaps the reference, so later add calls write into the caller's list.
	 */
	protected List<Pair> fieldValueList = new ArrayList<Pair>();

	public QueryCommand() {
	}

	public QueryCommand(String moduleTable) {
		this.moduleTable = moduleTable;
	}

	public QueryCommand(String moduleTable, String concreteTable,
			String versionTable, String hisTable) {
		super(moduleTable, concreteTable, versionTable, hisTable);
	}

	public List<Pair> getFieldValueList() {
		return fieldValueList;
	}

	public void setFieldValueList(List<Pair> fieldValueList) {
		this.fieldValueList = fieldValueList;
	}

	public QueryCommand addField(String columnName) {
		Mapping mapping = new Mapping();
		mapping.setColumnName(columnName);
		mapping.setPropertyName("");
		fieldList.add(mapping);
		return this;
	}

	public QueryCommand addField(String columnName, String proeprtyName) {
		Mapping mapping = new Mapping();
		mapping.setColumnName(columnName);
		mapping.setPropertyName(proeprtyName);
		fieldList.add(mapping);
		return this;
	}

	/**
	 * Skips null values and strings that are blank after trim, so optional filters can be passed
	 * straight through. Example: "  " adds nothing, while 0 or "x" adds key = value as a parameter
	 * pair.
	 */
	public QueryCommand addParameterDynamic(String key, Object value) {
		if (value == null) {
			return this;
		}
		if (value != null && value instanceof String
				&& ((String) value).trim().length() == 0) {
			return this;
		}
		return addFieldValue(key, "=", value, true, false, false);
	}

	/**
	 * Adds the equality parameter pair unconditionally, even for a null value.
	 */
	public QueryCommand addParameter(String key, Object value) {
		return addFieldValue(key, "=", value, true, false, false);
	}

	public QueryCommand addParameterDynamic(String key, String operator,
			Object value) {
		if (value == null) {
			return this;
		}
		if (value != null && value instanceof String
				&& ((String) value).trim().length() == 0) {
			return this;
		}
		return addFieldValue(key, operator, value, true, false, false);
	}

	public QueryCommand addParameter(String key, String operator, Object value) {
		return addFieldValue(key, operator, value, true, false, false);
	}

	/**
	 * Adds an updatable pair that is not a parameter, so toCacheKey leaves it out of the key.
	 */
	public QueryCommand addFieldValue(String key, Object value) {
		return addFieldValue(key, "=", value, false, false, true);
	}

	private QueryCommand addFieldValue(String key, String operator,
			Object value, boolean isParameter, boolean isInsertable,
			boolean isUpdatable) {
		Pair pair = new Pair();
		pair.setKey(key);
		pair.setValue(value);
		pair.setParameter(isParameter);
		pair.setInsertable(isInsertable);
		pair.setUpdateable(isUpdatable);
		pair.setOperator(operator);
		fieldValueList.add(pair);
		return this;
	}

	/**
	 * Changes only the first pair whose key matches; an absent key changes nothing, and key must
	 * not be null.
	 */
	private QueryCommand setFieldValue(String key, Object value,
			boolean isParameter, boolean isInsertable, boolean isUpdatable) {
		for (Pair pair : fieldValueList) {
			if (key.equals(pair.getKey())) {
				pair.setValue(value);
				pair.setParameter(isParameter);
				pair.setInsertable(isInsertable);
				pair.setUpdateable(isUpdatable);
				break;
			}
		}
		return this;
	}

	/**
	 * Writes the value into every pair flagged as primary key; with none flagged nothing changes.
	 */
	public QueryCommand setPKValue(Object pkValue) {
		for (Pair pair : fieldValueList) {
			if (pair.isPk()) {
				pair.setValue(pkValue);
			}
		}
		return this;
	}

	/**
	 * Clause pair that is updatable but not a parameter, so it stays out of the cache key; the
	 * three-argument form lets the caller make it a parameter.
	 */
	public QueryCommand addFieldClause(String key, Object value) {
		Pair pair = new Pair();
		pair.setKey(key);
		pair.setValue(value);
		pair.setParameter(false);
		pair.setInsertable(false);
		pair.setUpdateable(true);
		pair.setClause(true);
		fieldValueList.add(pair);
		return this;
	}

	public QueryCommand addFieldClause(String key, Object value, boolean flag) {
		Pair pair = new Pair();
		pair.setKey(key);
		pair.setValue(value);
		pair.setParameter(flag);
		pair.setInsertable(false);
		pair.setUpdateable(true);
		pair.setClause(true);
		fieldValueList.add(pair);
		return this;
	}

	public QueryCommand addParameterClauseDynamic(String key, Object value) {
		if (value == null) {
			return this;
		}
		if (value != null && value instanceof String
				&& ((String) value).trim().length() == 0) {
			return this;
		}
		return addParameterClause(key, value);
	}

	public QueryCommand addParameterClause(String key, Object value) {
		Pair pair = new Pair();
		pair.setKey(key);
		pair.setValue(value);
		pair.setParameter(true);
		pair.setInsertable(false);
		pair.setUpdateable(false);
		pair.setClause(true);
		fieldValueList.add(pair);
		return this;
	}

	/**
	 * The blank check runs on checkValue, not value: the pair is stored with value only when
	 * checkValue is neither null nor a blank string.
	 */
	public QueryCommand addParameterClauseDynamic(String key, String operator,
			String value, Object checkValue) {
		if (checkValue == null) {
			return this;
		}
		if (checkValue != null && checkValue instanceof String
				&& ((String) checkValue).trim().length() == 0) {
			return this;
		}
		return addParameterClause(key, operator, value);
	}

	public QueryCommand addParameterClause(String key, String operator,
			String value) {
		Pair pair = new Pair();
		pair.setKey(key);
		pair.setValue(value);
		pair.setParameter(true);
		pair.setInsertable(false);
		pair.setUpdateable(false);
		pair.setClause(true);
		pair.setOperator(operator);
		fieldValueList.add(pair);
		return this;
	}

	/**
	 * Adds a clause with empty value and operator; in the cache key it shows as the key and two
	 * spaces, e.g. "k  ".
	 */
	public QueryCommand addParameterClause(String key) {
		Pair pair = new Pair();
		pair.setKey(key);
		pair.setValue("");
		pair.setParameter(true);
		pair.setInsertable(false);
		pair.setUpdateable(false);
		pair.setClause(true);
		pair.setOperator("");
		fieldValueList.add(pair);
		return this;
	}

	/**
	 * Builds the key from paging, fields, the parameters (key, operator, value) and the ordering, so
	 * the same query in a different call order gives the same key.
	 */
	@Override
	public String toCacheKey() {
		StringBuilder b = new StringBuilder();
		// getFieldValueList returns the live list, so the sort below reorders the command's own
		// pairs.
		List<Pair> paramList = getFieldValueList();
		Collections.sort(paramList, new Comparator<Pair>() {

			@Override
			public int compare(Pair pair1, Pair pair2) {
				// Every pair needs a non-null key or compareTo throws. The sort is stable, so
				// equal keys keep insertion order: a=1 then a=2 gives a different key from a=2
				// then a=1.
				return pair1.getKey().compareTo(pair2.getKey());
			}

		});
		// Only parameter pairs are joined, each as key, operator and value. Example: a=1 and b=2
		// give "a = 1|b = 2", whatever order they were added in.
		for (Pair p : paramList) {
			if (p.isParameter()) {
				if (b.length() > 0) {
					b.append("|");
				}
				b.append(p.getKey()).append(" ").append(p.getOperator())
						.append(" ").append(p.getValue());
			}
		}

		DynamicBean bean = new DynamicBean();
		bean.put("start", start);
		bean.put("limit", limit);
		bean.put("fields", fieldList);
		bean.put("oredCriteria", b.toString());
		bean.put("orderBy", orderBy == null ? "" : orderBy.toString());

		// processer and getMD5String come from Command; the result is "CACHE_", the trimmed module
		// table, "_" and that digest of the JSON. groupBy, tail and attrs are not in the JSON, so
		// commands differing only there share a key.
		String param = processer.toJsonString(bean);
		return "CACHE_" + getModuleTable().trim() + "_" + getMD5String(param);
	}

	public List<Mapping> getFieldList() {
		return fieldList;
	}

	public void setFieldList(List<Mapping> fieldList) {
		this.fieldList = fieldList;
	}

	public static class Order {
		public static final String ASC = "ASC";
		public static final String DESC = "DESC";
	}

	/**
	 * Holds ordering terms as "key ORDER" strings; the order argument is not checked. Example:
	 * add("name").add("age", Order.DESC) prints "name ASC,age DESC".
	 */
	public static class OrderBy implements Serializable {
		protected List<String> clause = new ArrayList<String>();

		protected OrderBy() {
		}

		public OrderBy add(String key, String order) {
			clause.add(key + " " + order);
			return this;
		}

		public OrderBy add(String key) {
			clause.add(key + " " + Order.ASC);
			return this;
		}

		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			for (String c : clause) {
				if (result.length() > 0) {
					result.append(",");
				}
				result.append(c);
			}
			return result.toString();
		}

	}

	public OrderBy getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(OrderBy orderBy) {
		this.orderBy = orderBy;
	}

	public String getGroupBy() {
		return groupBy;
	}

	public void setGroupBy(String groupBy) {
		this.groupBy = groupBy;
	}

	public String getTail() {
		return tail;
	}

	public void setTail(String tail) {
		this.tail = tail;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	/**
	 * Creates the OrderBy on the first call and returns that same instance afterwards, so repeated
	 * calls extend one ordering.
	 */
	public OrderBy createOrderBy() {
		if (orderBy == null) {
			orderBy = new OrderBy();
		}
		return orderBy;
	}

	public DynamicBean getAttrs() {
		return this.attrs;
	}

	public QueryCommand addAttribute(String key, Object value) {
		this.attrs.put(key, value);
		return this;
	}
}
