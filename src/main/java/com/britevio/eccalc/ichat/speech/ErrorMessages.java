/*
 * Turns an integer speech-recognition error code into a Chinese text for display. Codes 1 through
 * 9 each map to a fixed text. Any other value yields an unknown-error text with the code appended.
 */
package com.britevio.eccalc.ichat.speech;

public class ErrorMessages {

    public static String getErrorMessage(int error) {
        String message;
        switch (error) {
            case 2:
                message = "网络问题";
                break;
            case 3:
                message = "音频问题";
                break;
            case 4:
                message = "服务端错误";
                break;
            case 5:
                message = "其它客户端错误";
                break;
            case 6:
                message = "没有语音输入";
                break;
            case 7:
                message = "没有匹配的识别结果";
                break;
            case 8:
                message = "引擎忙";
                break;
            case 1:
                message = "连接超时";
                break;
            case 9:
                message = "权限不足";
                break;
            // Example: error 12 returns the unknown-error prefix followed by "12", so unmapped
            // codes stay visible to the user.
            default:
                message = "未知错误:" + error;
        }

        return message;
    }
}
