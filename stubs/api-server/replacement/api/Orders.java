// Replacement for the app's HTTP API (the real server can't be had): the payment order a web page
// pays for (AppConfig.orderInfoUrl).
package replacement.api;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * /order/info?outtradeno=N (the price://toPay bridge) answers data {"orderinfo": ...}: the order string the payment SDK is
 * handed (method, charset, the trade number in biz_content, url-encoded). Nothing is signed and no
 * payment provider is reached: the app's payment stand-in answers every order unpaid.
 */
final class Orders {

    void mount(HttpServer http) {
        http.createContext("/order/info", Http.handler(this::info));
        http.createContext("/mall/wechatorder/appAlipay.php", Http.handler(this::alipayOrder));
    }

    /**
     * The mall's Alipay order (the "hvac" page bridge's JSCallPay): ?orderid=N answers
     * {"returncode": "0", "orderInfo": ..., "out_trade_no": N}; no order id: returncode "-1".
     */
    private JSONObject alipayOrder(Map<String, String> params, HttpExchange exchange) throws UnsupportedEncodingException {
        String orderId = params.get("orderid");
        JSONObject reply = new JSONObject();
        if (Http.empty(orderId)) {
            reply.put("returncode", "-1");
            return reply;
        }
        reply.put("returncode", "0");
        reply.put("orderInfo", orderString(orderId));
        reply.put("out_trade_no", orderId);
        return reply;
    }

    private JSONObject info(Map<String, String> params, HttpExchange exchange) throws UnsupportedEncodingException {
        String tradeNo = params.get("outtradeno");
        if (Http.empty(tradeNo)) {
            return Http.fail(Http.ARGUMENT_EMPTY, "outtradeno is empty");
        }
        JSONObject data = new JSONObject();
        data.put("orderinfo", orderString(tradeNo));
        return Http.ok(data);
    }

    private static String orderString(String tradeNo) throws UnsupportedEncodingException {
        JSONObject biz = new JSONObject();
        biz.put("out_trade_no", tradeNo);
        biz.put("product_code", "QUICK_MSECURITY_PAY");
        return "method=alipay.trade.app.pay&charset=utf-8&biz_content=" + URLEncoder.encode(biz.toJSONString(), "UTF-8");
    }
}
