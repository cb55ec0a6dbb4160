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
 * /order/info?outtradeno=N answers data {"orderinfo": ...}: the order string the payment SDK is
 * handed (method, charset, the trade number in biz_content, url-encoded). Nothing is signed and no
 * payment provider is reached: the app's payment stand-in answers every order unpaid.
 */
final class Orders {

    void mount(HttpServer http) {
        http.createContext("/order/info", Http.handler(this::info));
    }

    private JSONObject info(Map<String, String> params, HttpExchange exchange) throws UnsupportedEncodingException {
        String tradeNo = params.get("outtradeno");
        if (Http.empty(tradeNo)) {
            return Http.fail(Http.ARGUMENT_EMPTY, "outtradeno is empty");
        }
        JSONObject biz = new JSONObject();
        biz.put("out_trade_no", tradeNo);
        biz.put("product_code", "QUICK_MSECURITY_PAY");
        String orderInfo = "method=alipay.trade.app.pay&charset=utf-8&biz_content="
                + URLEncoder.encode(biz.toJSONString(), "UTF-8");
        JSONObject data = new JSONObject();
        data.put("orderinfo", orderInfo);
        return Http.ok(data);
    }
}
