package com.sellaren.sdkdemo.lock;

import com.sellaren.sdkdemo.api.HttpRequest;
import com.sellaren.sdkdemo.api.HttpResult;
import com.sellaren.sdkdemo.api.ServerConfig;

/**
 * GET on the instruction endpoint. The id is not in the URL path; it is carried only as
 * instruction_id in getContent.
 */
public class InstructionStatusRequest extends HttpRequest {

    private String instructionId;

    public InstructionStatusRequest(String instructionId) {
        super(0, "GET");
        url = "https://" + ServerConfig.getHost() + "/ilocks/api/apps/v1/instruction";
        this.instructionId = instructionId;
    }

    @Override
    public String getContent() {
        // HttpTask puts a GET's content into the query string, where JSON's braces and quotes are
        // not allowed, so the id goes as form text.
        return "instruction_id=" + instructionId;
    }

    @Override
    public HttpResult parseResponse(String responseBody) {
        return new InstructionStatusResponse(this, responseBody);
    }

}
