/*
 * Gives intercepted methods a result whose BaseEntity carries returncode and returnmsg, set
 * through its setters. The invocation proceeds first; then a BaseEntity result, or the first
 * element of a non-empty list, has missing codes filled. An empty list, a null result or a caught
 * Exception is swapped for a fresh object from injectReturn, chosen by the declared generic return
 * type.
 */
package org.lorrevio.core.aop.interceptor;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.lorrevio.core.exception.ApplicationException;
import org.lorrevio.core.object.BaseEntity;
import org.lorrevio.core.pagination.PaginatedList;

public class LogAround implements MethodInterceptor {

	private Logger logger = Logger.getLogger(this.getClass().getName());

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {

		logger.info("This transaction called "
				+ invocation.getThis().getClass().getSimpleName()
				+ "'s method " + invocation.getMethod().getName());

		Object rvalue = null;
		try {
			rvalue = invocation.proceed();

			// 对返回值做控制
			if (rvalue != null) {
				if (rvalue instanceof List) {
					List ls = (List) rvalue;
					if (ls.size() == 0) {
						// 对于查询，当没有碰到数据时，填充一个空的BaseEntity 做返回码
						rvalue = injectReturn(invocation.getMethod()
								.getGenericReturnType(), "-2", "未找到相关记录");
					} else {
						// Only element zero is inspected; a list whose first item is not a
						// BaseEntity passes through unchanged.
						Object first = ls.get(0);
						if (first instanceof BaseEntity) {
							BaseEntity e = (BaseEntity) first;
							if (e != null) {
								setReturnmsg(e);
							}
						}
					}
				} else if (rvalue instanceof BaseEntity) {
					BaseEntity e = (BaseEntity) rvalue;
					setReturnmsg(e);
				}
			} else {
				// invocation.proceed()的返回类型为void时就会出现这种情况
				rvalue = injectReturn(invocation.getMethod()
						.getGenericReturnType(), "-2", "未找到相关记录");
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.ERROR, e);
			// 业务异常
			if (e instanceof ApplicationException) {
				// Message maps to returnmsg and the cause's message to returncode; without a
				// cause, getCause() is null and the catch block itself throws
				// NullPointerException.
				String rmsg = e.getMessage();
				String rcode = e.getCause().getMessage();
				rvalue = injectReturn(invocation.getMethod()
						.getGenericReturnType(), rcode, rmsg);
			} else {
				// 系统异常
				rvalue = injectReturn(invocation.getMethod()
						.getGenericReturnType(), "-1", "系统异常");
			}
		}
		return rvalue;
	}

	/**
	 * Turns the type name into a class to instantiate. Example: "java.util.List<a.Item>" builds
	 * a.Item, sets its codes and returns it inside a new ArrayList; "class a.Item" drops "class "
	 * via substring(6) and returns the bare object. void, raw or T-typed results, nested generics
	 * and classes that cannot be instantiated end as null.
	 */
	private final static Object injectReturn(Type resultt, String rcode,
			String rmsg) {
		String s = "";
		boolean isOutList = false;
		boolean isOutPaginatedList = false;
		String rtype = resultt.toString();
		int i = rtype.indexOf("java.util.List");
		if (i >= 0) {
			if (rtype.indexOf("<") >= 0) {
				s = rtype.substring(rtype.indexOf("<") + 1, rtype.indexOf(">"));
			}
			isOutList = true;
		} else if (rtype
				.indexOf(PaginatedList.class.getName()) >= 0) {
			s = rtype.substring(rtype.indexOf("<") + 1, rtype.indexOf(">"));
			isOutPaginatedList = true;
		} else {
			if (rtype.indexOf("class") >= 0) {
				s = rtype.substring(6, rtype.length());
			}
		}
		if (!"T".equals(s) && s != null && !"".equals(s.trim())) {
			Object ts = null;
			try {
				ts = Class.forName(s).newInstance();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			if (ts instanceof BaseEntity) {
				BaseEntity dy = (BaseEntity) ts;
				// rmsg is ignored for 0 and -2; for -1 and unknown codes it is used unless null,
				// which falls back to the -1 text.
				if ("0".equals(rcode)) {
					dy.setReturncode("0");
					dy.setReturnmsg("交易成功");
				} else if ("-2".equals(rcode)) {
					dy.setReturncode("-2");
					dy.setReturnmsg("未找到相关记录");
				} else if ("-1".equals(rcode)) {
					dy.setReturncode("-1");
					dy.setReturnmsg(rmsg == null ? "系统异常" : rmsg);
				} else {
					dy.setReturncode(rcode);
					if (rmsg != null) {
						dy.setReturnmsg(rmsg);
					} else {
						dy.setReturnmsg("系统异常");
					}
				}
				if (isOutList) {
					List ly = new ArrayList();
					ly.add(ts);
					return ly;
				} else if (isOutPaginatedList) {
					PaginatedList ly = new PaginatedList();
					ly.add(ts);
					return ly;
				} else {
					return ts;
				}
			} else {
				// Objects that are not a BaseEntity come back as created, with no codes and no
				// list wrapping.
				return ts;
			}
		}
		return null;
	}

	/**
	 * Leaves a set code alone, only giving code 0 its message when that is blank; a null or blank
	 * code is set to 0 with the message.
	 */
	private static void setReturnmsg(BaseEntity e) {
		if (e.getReturncode() == null || e.getReturncode().trim().equals("")) {
			e.setReturncode("0");
			e.setReturnmsg("交易成功");
		} else if (e.getReturncode().equals("0")
				&& (e.getReturnmsg() == null || e.getReturnmsg().trim()
						.equals(""))) {
			e.setReturnmsg("交易成功");
		}
	}
}
