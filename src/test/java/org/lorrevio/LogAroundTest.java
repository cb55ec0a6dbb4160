/*
 * Wraps a sample service in a Spring AOP proxy carrying LogAround or EstimateAround and checks the
 * return codes the advice writes. The Service methods choose their outcome from the argument: a
 * normal result, a preset code, a business ApplicationException or any other exception. LogAround
 * marks BaseEntity results and lists of them. EstimateAround does the same for DynamicBean
 * results. Exceptions are expected to come back as a marked result rather than be thrown.
 */
package org.lorrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.junit.Test;
import org.lorrevio.blue.model.DynamicBean;
import org.lorrevio.core.aop.interceptor.EstimateAround;
import org.lorrevio.core.aop.interceptor.LogAround;
import org.lorrevio.core.exception.ApplicationException;
import org.lorrevio.core.object.BaseEntity;
import org.springframework.aop.framework.ProxyFactory;

/** LogAround and EstimateAround as Spring AOP advice around a service: they fill returncode/returnmsg. */
public class LogAroundTest {

	/**
	 * Subclass of BaseEntity so the advice has returncode and returnmsg to fill.
	 */
	public static class Account extends BaseEntity {
		private static final long serialVersionUID = 1L;
		private String owner;

		public String getOwner() {
			return owner;
		}

		public void setOwner(String owner) {
			this.owner = owner;
		}
	}

	public interface AccountService {
		Account find(String owner);

		List<Account> list(boolean any);

		void touch();

		List<DynamicBean> rows(boolean any);

		DynamicBean row(String code);
	}

	/**
	 * "poor" throws a business error whose cause carries -5, "bug" throws a plain runtime error,
	 * and "kept" returns an account whose code is already set.
	 */
	public static class Service implements AccountService {
		@Override
		public Account find(String owner) {
			if ("poor".equals(owner)) {
				throw new ApplicationException("余额不足", new Throwable("-5"));
			}
			if ("bug".equals(owner)) {
				throw new IllegalStateException("bug");
			}
			Account a = new Account();
			a.setOwner(owner);
			if ("kept".equals(owner)) {
				a.setReturncode("7");
				a.setReturnmsg("keep");
			}
			return a;
		}

		@Override
		public List<Account> list(boolean any) {
			List<Account> list = new ArrayList<Account>();
			if (any) {
				list.add(find("a"));
				list.add(find("b"));
			}
			return list;
		}

		@Override
		public void touch() {
		}

		@Override
		public List<DynamicBean> rows(boolean any) {
			List<DynamicBean> list = new ArrayList<DynamicBean>();
			if (any) {
				list.add(new DynamicBean());
			}
			return list;
		}

		@Override
		public DynamicBean row(String code) {
			if ("bad".equals(code)) {
				throw new ApplicationException("无权限", new Throwable("-3"));
			}
			DynamicBean bean = new DynamicBean();
			bean.put("returncode", code);
			return bean;
		}
	}

	/**
	 * Proxies through the interface, so every AccountService call passes through the advice.
	 */
	static AccountService advised(MethodInterceptor advice) {
		ProxyFactory factory = new ProxyFactory(new Service());
		factory.addInterface(AccountService.class);
		factory.addAdvice(advice);
		return (AccountService) factory.getProxy();
	}

	/**
	 * JUnit makes a new instance per test, so each test gets its own proxy.
	 */
	private final AccountService service = advised(new LogAround());

	@Test
	public void aResultGetsTheSuccessCode() {
		Account a = service.find("ann");
		assertEquals("ann", a.getOwner());
		assertEquals("0", a.getReturncode());
		assertEquals("交易成功", a.getReturnmsg());
	}

	@Test
	public void aCodeTheServiceSetIsKept() {
		Account a = service.find("kept");
		assertEquals("7", a.getReturncode());
		assertEquals("keep", a.getReturnmsg());
	}

	@Test
	public void aBusinessExceptionGivesItsCodeAndMessage() {
		// The exception is caught by the advice and a fresh account is returned with the error
		// code, so the owner is null.
		Account a = service.find("poor");
		assertEquals("-5", a.getReturncode());
		assertEquals("余额不足", a.getReturnmsg());
		assertNull(a.getOwner());
	}

	@Test
	public void anyOtherExceptionGivesMinus1() {
		Account a = service.find("bug");
		assertEquals("-1", a.getReturncode());
		assertEquals("系统异常", a.getReturnmsg());
	}

	@Test
	public void anEmptyListGivesOneEntityWithMinus2() {
		// An empty list is replaced by a one-element list whose entity carries -2.
		List<Account> list = service.list(false);
		assertEquals(1, list.size());
		assertEquals("-2", list.get(0).getReturncode());
		assertEquals("未找到相关记录", list.get(0).getReturnmsg());
	}

	@Test
	public void onlyTheFirstOfAListIsMarked() {
		// Only index 0 gets the success code; the second account keeps a null code.
		List<Account> list = service.list(true);
		assertEquals("0", list.get(0).getReturncode());
		assertNull(list.get(1).getReturncode());
	}

	@Test
	public void estimateAroundMarksDynamicBeans() {
		AccountService estimated = advised(new EstimateAround());
		// A blank or null returncode set by the service is replaced with the success code and
		// message.
		assertEquals("0", estimated.row("").getString("returncode"));
		assertEquals("交易成功", estimated.row(null).getString("returnmsg"));
		assertEquals("-3", estimated.row("bad").getString("returncode"));
		assertEquals("无权限", estimated.row("bad").getString("returnmsg"));
		// An empty DynamicBean list also becomes one bean carrying -2.
		List<DynamicBean> none = estimated.rows(false);
		assertEquals(1, none.size());
		assertEquals("-2", none.get(0).getString("returncode"));
		assertEquals("交易成功", estimated.rows(true).get(0).getString("returnmsg"));
	}
}
