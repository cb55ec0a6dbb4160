/*
 * Answers an option-list request by writing a fixed code/label list as JSON through the inherited
 * outputJson, choosing the list from the keyword property. Each known keyword gives two options;
 * an unknown or null keyword gives an empty AjaxResult.
 */
package org.lorrevio.ajax.extjs.action;

import org.lorrevio.ajax.model.AjaxOption;
import org.lorrevio.ajax.model.AjaxResult;
import org.lorrevio.struts2.support.BaseAction;

public class OptionProviderAction extends BaseAction  {
	public static final String OPTIONS_STATUS = "status";
	public static final String OPTIONS_SEX = "sex";
	public static final String OPTIONS_USER_TYPE = "user_type";

	/**
	 * Selects the list that load writes out. It is compared against the three OPTIONS_ constants.
	 */
	private String keyword;

	/**
	 * Each matching branch builds a new AjaxResult, adds two AjaxOption(code, label) entries, and
	 * sets totalCount to 2 and success to true before output. The constant is the receiver of
	 * equals, so a null keyword falls through to the last branch instead of throwing.
	 */
	public void load() {
		
		if (OPTIONS_STATUS.equals(keyword)) {
			AjaxResult result = new AjaxResult();
			AjaxOption option1 = new AjaxOption("1", "有效");
			AjaxOption option2 = new AjaxOption("0", "无效");
			result.getList().add(option1);
			result.getList().add(option2);
			result.setTotalCount(2);
			result.setSuccess(true);
			outputJson(result);
		} else if (OPTIONS_SEX.equals(keyword)) {
			AjaxResult result = new AjaxResult();
			AjaxOption option1 = new AjaxOption("1", "男");
			AjaxOption option2 = new AjaxOption("0", "女");
			result.getList().add(option1);
			result.getList().add(option2);
			result.setTotalCount(2);
			result.setSuccess(true);
			outputJson(result);
		}else if (OPTIONS_USER_TYPE.equals(keyword)) {
			AjaxResult result = new AjaxResult();
			AjaxOption option1 = new AjaxOption("U", "用户");
			AjaxOption option2 = new AjaxOption("A", "管理员");
			result.getList().add(option1);
			result.getList().add(option2);
			result.setTotalCount(2);
			result.setSuccess(true);
			outputJson(result);
		}else {
			// No keyword matched, so a bare AjaxResult is written without any options and without
			// setting totalCount or success.
			AjaxResult result = new AjaxResult();
			outputJson(result);
		}
	}

	/**
	 * @return the keyword
	 */
	public String getKeyword() {
		return keyword;
	}

	/**
	 * @param keyword
	 *            the keyword to set
	 */
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
}
