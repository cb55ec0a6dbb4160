package com.briribex.org.widget.webview.protocol;

import java.util.Map;

/**
 * 通过price://协议回调给客户端的回调接口。
 * <p>
 * 	see {@link PriceAction}
 */
public interface PriceCallback {
	
	/**
	 * 
	 * @param priceAction Price协议请求
	 * @param nActionId 请求参数中带的callid，若无，默认传-1
	 * @param action 请求的操作
	 * @param param 请求传递的参数
	 */
	public void onPriceCall(PriceAction priceAction,int nActionId,String action,Map<String,Object> param);
}
