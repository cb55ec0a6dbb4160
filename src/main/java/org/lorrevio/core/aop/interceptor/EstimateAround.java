/*
 * Wraps intercepted methods so their results carry returncode and returnmsg in a DynamicBean.
 * After the call proceeds, a DynamicBean result or the first element of a non-empty list has
 * missing codes filled by setReturnmsg. An empty list, a null result or a caught Exception is
 * replaced by a new object that injectReturn builds from the method's declared generic return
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
import org.lorrevio.blue.model.DynamicBean;
import org.lorrevio.core.exception.ApplicationException;
import org.lorrevio.core.pagination.PaginatedList;

public class EstimateAround implements MethodInterceptor {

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
						// 对于查询，当没有碰到数据时，填充一个空的DynamicBean 做返回码"-2"
						rvalue = injectReturn(invocation.getMethod()
								.getGenericReturnType(), "-2", "未找到相关记录");
						// The status object is returned in place of the empty list the method
						// returned.
					} else {
						// Only the first element is checked and filled; later beans in the list
						// stay as they are.
						Object first = ls.get(0);
						if (first instanceof DynamicBean) {
							DynamicBean e = (DynamicBean) first;
							if (e != null) {
								setReturnmsg(e);
							}
						}
					}
				} else if (rvalue instanceof DynamicBean) {
					DynamicBean e = (DynamicBean) rvalue;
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
				// The exception message becomes returnmsg and its cause's message the returncode,
				// so the ApplicationException needs a cause; a null cause makes this catch block
				// throw NullPointerException.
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
	 * Parses the type's string form: "java.util.List<a.B>" yields a.B and a list result, a
	 * PaginatedList type likewise, and "class a.B" loses its six-character "class " prefix. void,
	 * a raw List, a type variable T, nested generics or a class without a public no-argument
	 * constructor give null.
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
			if (ts instanceof DynamicBean) {
				DynamicBean dy = (DynamicBean) ts;
				// Codes 0 and -2 get fixed messages and ignore rmsg; -1 and any other code use
				// rmsg unless it is null, which falls back to the -1 text.
				if ("0".equals(rcode)) {
					dy.put("returncode", "0");
					dy.put("returnmsg", "交易成功");
				} else if ("-2".equals(rcode)) {
					dy.put("returncode", "-2");
					dy.put("returnmsg", "未找到相关记录");
				} else if ("-1".equals(rcode)) {
					dy.put("returncode", "-1");
					dy.put("returnmsg", rmsg == null ? "系统异常" : rmsg);
				} else {
					dy.put("returncode", rcode);
					if (rmsg != null) {
						dy.put("returnmsg", rmsg);
					} else {
						dy.put("returnmsg", "系统异常");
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
				// An instance that is not a DynamicBean is returned bare, even when the declared
				// type is a list.
				return ts;
			}
		}
		return null;
	}

	/**
	 * Fills only gaps: a null or blank returncode becomes 0 with its message, code 0 with a blank
	 * message gets the message, and any other code is left untouched.
	 */
	private static void setReturnmsg(DynamicBean e) {
		if (e.getString("returncode") == null
				|| e.getString("returncode").trim().equals("")) {
			e.put("returncode", "0");
			e.put("returnmsg", "交易成功");
		} else if (e.getString("returncode").equals("0")
				&& (e.getString("returnmsg") == null || e
						.getString("returnmsg").trim().equals(""))) {
			e.put("returnmsg", "交易成功");
		}
	}
}
