/*
 * Parses the instruction status reply into an ack code, a message and info.i_status. The status is
 * kept as an Integer so its absence stays visible as null.
 */
package com.sellaren.sdkdemo.lock;

import com.sellaren.sdkdemo.api.HttpResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InstructionStatusResponse extends HttpResult {
    private int ackCode;
    private String message;
    private Integer status;

    public InstructionStatusResponse(InstructionStatusRequest request, String responseBody) {
        super(request, responseBody);

        // parse json string
        try {
            JSONObject jsonObject = (JSONObject) new JSONTokener(responseBody).nextValue();
            ackCode = Integer.parseInt(jsonObject.getString("ack"));
            message = jsonObject.getString("msg");

            // On a nonzero ack status stays null and only msg describes the outcome.
            if (ackCode != 0) {
                return;
            }

            // getInt fails when i_status is missing or not a number, and that failure is
            // swallowed, so status stays null even with ack 0.
            try {
                JSONObject infoObject = jsonObject.getJSONObject("info");
                status = infoObject.getInt("i_status");
            } catch (Exception e) {
            }

        } catch (JSONException e) {
            // Unparseable JSON gives ackCode -1 with a local message.
            ackCode = -1;
            message = "Error happens locally when parsing JSON: " + e.getMessage();
        }
    }

    public int getAckCode() {
        return ackCode;
    }
    public String getMessage() {
        return message;
    }
    public Integer getStatus() { return status; }
}
