/*
 * Common envelope for server replies: a result code, a message and two textual success flags,
 * inherited by ListResponse and ObjectResponse. defaultParser reduces an envelope to a single pass
 * or fail. On token errors it also broadcasts a login conflict, and on other failures it can toast
 * the server message. showResultToast posts its toast to the main looper.
 */
package com.britevio.eccalc.ichat.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.britevio.eccalc.ichat.session.LoginSession;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;

/**接口说明：
 * 网络请求返回数据的基类
 */
public class BaseResponse {

    /**
     * JSON key names for the envelope fields. They are not read inside this class.
     */
    public static final String RESULT_CODE="resultCode";
    public static final String RESULT_MSG ="resultMsg";
    public static final String RESULT_SUCCESS="success";
    public static final String DATA="data";

    /***
     * 成功
     **/
    public static final int CODE_SUCCESS = 1;
    /***
     * 未知错误，查看错误信息 resultMsg
     **/
    public static final int CODE_ERROE = 0;
    /**
     * 用户账户不存在
     **/
    public static final int CODE_ACCOUNT_INEXISTENCE = 1040101;
    /**
     * 用户账户错误
     **/
    public static final int CODE_ACCOUNT_ERROE = 1040102;
    /***
     * 参数错误--参数为空
     **/
    public static final int CODE_ARGUMENT_ERROR1 = 1010101;

    /***
     * 参数错误
     **/
    public static final int CODE_ARGUMENT_ERROR2 = 1010102;

    /**
     * 服务器内部错误
     */
    public static final int CODE_INTERNAL_ERROR = 1020101;
    /**
     * 账户信息丢失,没有token
     */
    public static final int CODE_NO_TOKEN = 1030101;
    /**
     * 账号验证错误
     */
    public static final int CODE_TOKEN_ERROR = 1030102;

    /**
     * Stays 0 when the reply carries no code. 0 equals CODE_ERROE, so such a reply fails
     * defaultParser unless a success flag is "true".
     */
    private int resultCode;
    private String resultMsg;
    /**
     * Both flags are compared with the exact string "true". Any other text, including other
     * casing, does not count as success.
     */
    private String resultSuccess;
    private String success;


    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }

    public String getResultSuccess() {
        return resultSuccess;
    }

    public void setResultSuccess(String resultSuccess) {
        this.resultSuccess = resultSuccess;
    }


    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    @Override
    public String toString() {
        // fastjson builds the JSON from the getters, so the output lists the bean properties.
        return JSON.toJSON(this).toString();
    }

    /**
     * Checks run in this order: a null response fails; codes 1030101 and 1030102 fail and
     * broadcast a conflict; either flag equal to "true" or resultCode 1 passes; anything else
     * fails. For example, resultCode 1030102 with resultSuccess "true" returns false, because the
     * token check comes first.
     */
    public static boolean defaultParser(final Context context, BaseResponse response,
                                        boolean isShowError) {
        final BaseResponse data = response;
        if (data == null) {
            if (isShowError) {
                // Unlike the other toasts, this one is made directly on the calling thread.
                Toast.makeText(context, InternationalizationHelper.getString("JX_data_exception"),
                        Toast.LENGTH_SHORT).show();
            }
            return false;
        } else if (data.resultCode == CODE_NO_TOKEN || data.resultCode == CODE_TOKEN_ERROR) {
            //登录冲突
            LoginSession.sendConflictBroadcast(context);
            // Token failures toast even when isShowError is false.
            showResultToast(context, data);
            return false;
        } else if ("true".equals(data.getResultSuccess())) {
            return true;
        } else if ("true".equals(data.getSuccess())) {
            return true;
        } else if (data.getResultCode() == 1) {
            return true;
        } else {
            if (isShowError) {
                showResultToast(context, data);
            }
            return false;
        }
    }

    /**
     * A single static handler on the main looper, shared by every call to showResultToast.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    private static void showResultToast(final Context context, final BaseResponse data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // An empty or null message falls back to the localized generic error text.
                if (TextUtils.isEmpty(data.resultMsg)) {
                    Toast.makeText(context, InternationalizationHelper.getString("JX_data_exception"), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, data.resultMsg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
