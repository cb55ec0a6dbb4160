/*
 * Base class for parsed server replies that carry a numeric result code and a message; it turns
 * the code into text for the user. getDisplayMessage tries a subclass override first, then the
 * shared HttpResponseCodes table, then a generic formatted message. isErrorCode tests the code
 * against a fixed group of HttpResponseCodes fields.
 */
package unnamed;

import android.content.Context;

import com.sellaren.ulocksdk.ErrorMessages;

public abstract class ApiResponse extends HttpResponse {
    /**
     * This class never sets code, so it stays 0 unless a subclass assigns it, and 0 maps to the OK
     * message.
     */
    protected int code;
    protected String message;

    static {
        ApiResponse.class.getSimpleName();
    }

    public ApiResponse(MethodRequest request, String body) {
        super(request, body);
    }

    public final int getCode() {
        return this.code;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getDisplayMessage(Context context) {
        if (context == null) {
            return "";
        } else {
            String displayMessage = this.resolveMessage(context);
            if (displayMessage != null) {
                return displayMessage;
            } else {
                displayMessage = HttpResponseCodes.getInstance().getMessage(this.code);
                // A code with no table entry, for example 777, falls through to the
                // "HttpResponseUnspecified" text formatted with that number.
                return displayMessage == null ? String.format(ErrorMessages.getMessage("HttpResponseUnspecified"), new Object[]{this.code}) : displayMessage;
            }
        }
    }

    /**
     * Returning null sends getDisplayMessage on to the code table. A subclass returns non-null
     * text to take precedence.
     */
    public String resolveMessage(Context context) {
        return null;
    }

    public final boolean isErrorCode() {
        // The comparison uses the current field values, which hold the old-set codes once
        // HttpResponseCodes has initialized. So code 10 counts as not logged in but 1101 does not,
        // while 10000 to 10003 keep their single value.
        return this.code == HttpResponseCodes.notLoggedIn ?
                true :
                this.code == HttpResponseCodes.loggedInElsewhere ?
                        true :
                        this.code == HttpResponseCodes.noSuchUser ?
                                true :
                                this.code == HttpResponseCodes.userAlreadyRegistered ?
                                        true :
                                        this.code == HttpResponseCodes.wrongUserOrPassword ?
                                                true :
                                                this.code == HttpResponseCodes.responseCode10000 ?
                                                        true :
                                                        this.code == HttpResponseCodes.responseCode10001 ?
                                                                true :
                                                                this.code == HttpResponseCodes.responseCode10002 ?
                                                                        true :
                                                                        this.code == HttpResponseCodes.responseCode10003;
    }
}
