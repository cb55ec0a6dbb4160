/*
 * Holds the server result codes as mutable static ints, plus a singleton map from code to
 * localized message text. NewResponseCodeInitializer assigns the code values first, and
 * OldResponseCodeInitializer then overwrites the fields the two sets share. refreshMessages keys
 * each message by whatever value its field holds at that moment. The map is never cleared, so
 * class initialization leaves entries under both the new-set and the old-set numbers, and
 * getMessage returns null for a code in neither.
 */
package unnamed;

import android.annotation.SuppressLint;

import com.sellaren.ulocksdk.ErrorMessages;

import java.util.HashMap;

public class HttpResponseCodes {
    private static final String logTag = "aw";
    /**
     * None of these fields has an initializer here. After class initialization each field holds
     * its old-set value where OldResponseCodeInitializer names it, and its new-set value
     * otherwise. For example, notLoggedIn is 10 while responseCode10000 stays 10000.
     */
    public static int appVersionTooLow;
    public static int appVersionTooLowOld;
    public static int dbFailed;
    public static int guestKeyExpired;
    public static int guestKeyInvalid;
    public static int loggedInElsewhere;
    public static int lockDuplicated;
    public static int lockOrEkeyError;
    public static int lockPermissionDenied;
    public static int noLockUrl;
    public static int noSuchLock;
    public static int noSuchUser;
    public static int notLoggedIn;
    public static int phoneNumberNotExist;
    public static int receiverHasEkey;
    public static int receiverNotRegistered;
    public static int receiverRoleError;
    public static int responseCode10000;
    public static int responseCode10001;
    public static int responseCode10002;
    public static int responseCode10003;
    public static int responseCode1201;
    public static int responseCode1202;
    public static int responseCode1504;
    public static int responseCode1505;
    public static int responseCode1512;
    public static int responseCode1901;
    public static int responseCode999;
    public static int responseOk;
    public static int unknownError;
    public static int userAlreadyRegistered;
    public static int verifyCodeSendFailed;
    public static int verifyCodeTooFrequent;
    public static int verifyCodeWrong;
    public static int wrongActionOrMissingParam;
    /**
     * The singleton shares this map with every caller. Entries are added and replaced but never
     * removed.
     */
    @SuppressLint({"UseSparseArrays"})
    private HashMap<Integer, String> messagesByCode;
    public static int wrongUserOrPassword;
    private static HttpResponseCodes instance;

    private static boolean useOldVersionCodes;

    private HttpResponseCodes() {
        this.messagesByCode = new HashMap();
        this.refreshMessages();
    }

    public static HttpResponseCodes getInstance() {
        // The static block creates instance, so it is non-null once the class has initialized.
        return instance;
    }

    // The argument is ignored; old version codes are always enabled.
    public static void setUseOldVersionCodes(boolean useOldVersionCodes) {
        if (Logger.isLoggable()) {
            Logger.debug(logTag, "setUseOldVersionCodes: " + true);
        }

        // The flag is already true after class initialization, so this refresh rewrites existing
        // entries with the same keys and text.
        HttpResponseCodes.useOldVersionCodes = true;
        if (instance != null) {
            instance.refreshMessages();
        }

    }

    private void refreshMessages() {
        NewResponseCodeInitializer.initNewCodes();
        if (useOldVersionCodes == true) {
            OldResponseCodeInitializer.initOldCodes();
        }

        if (Logger.isLoggable()) {
            Logger.debug(logTag, "Refreshing response code, useOldVersionCodes: " + useOldVersionCodes);
        }

        // Each put uses the field's current value as its key, so this must run after the
        // initializers above. Two fields that share a value end up in one entry, such as
        // appVersionTooLow and appVersionTooLowOld at 1801 in the new set.
        this.messagesByCode.put(0, ErrorMessages.getMessage("HttpResponseOK"));
        this.messagesByCode.put(dbFailed, ErrorMessages.getMessage("HttpResponseDBFailed"));
        this.messagesByCode.put(notLoggedIn, ErrorMessages.getMessage("HttpResponseNotLoginYet"));
        this.messagesByCode.put(loggedInElsewhere, ErrorMessages.getMessage("HttpResponseLoginInAnotherDevice"));
        this.messagesByCode.put(noSuchUser, ErrorMessages.getMessage("HttpResponseNoSuchUser"));
        this.messagesByCode.put(userAlreadyRegistered, ErrorMessages.getMessage("HttpResponseUserRegisterRepeatly"));
        this.messagesByCode.put(wrongUserOrPassword, ErrorMessages.getMessage("HttpResponseUserErrorOrPasswordError"));
        this.messagesByCode.put(guestKeyExpired, ErrorMessages.getMessage("HttpResponseGuestEkeyExpired"));
        this.messagesByCode.put(guestKeyInvalid, ErrorMessages.getMessage("HttpResponseGuestEkeyInvalid"));
        this.messagesByCode.put(verifyCodeSendFailed, ErrorMessages.getMessage("HttpResponseVerifyCodeSendFailed"));
        this.messagesByCode.put(verifyCodeWrong, ErrorMessages.getMessage("HttpResponseVerifyCodeVerifyError"));
        this.messagesByCode.put(verifyCodeTooFrequent, ErrorMessages.getMessage("HttpResponseVerifyCodeGetFrequently"));
        this.messagesByCode.put(lockDuplicated, ErrorMessages.getMessage("HttpResponseLockErrorDuplicated"));
        this.messagesByCode.put(lockPermissionDenied, ErrorMessages.getMessage("HttpResponseLockErrorOrPermissionError"));
        this.messagesByCode.put(noSuchLock, ErrorMessages.getMessage("HttpResponseNoSuchLock"));
        this.messagesByCode.put(lockOrEkeyError, ErrorMessages.getMessage("HttpResponseLockErrorOrEkeyError"));
        this.messagesByCode.put(noLockUrl, ErrorMessages.getMessage("HttpResponseNoLockURL"));
        this.messagesByCode.put(receiverNotRegistered, ErrorMessages.getMessage("HttpResponseReceiverNotRegister"));
        this.messagesByCode.put(receiverRoleError, ErrorMessages.getMessage("HttpResponseReceiverRoleError"));
        this.messagesByCode.put(receiverHasEkey, ErrorMessages.getMessage("HttpResponseReceiverHasEkeyAlready"));
        this.messagesByCode.put(phoneNumberNotExist, ErrorMessages.getMessage("HttpResponsePhoneNumNotExist"));
        this.messagesByCode.put(appVersionTooLow, ErrorMessages.getMessage("HttpResponseAppVersionTooLow"));
        this.messagesByCode.put(appVersionTooLowOld, ErrorMessages.getMessage("HttpResponseAppVersionTooLow"));
        this.messagesByCode.put(wrongActionOrMissingParam, ErrorMessages.getMessage("HttpResponseWrongActionOrMissingParameter"));
    }

    public final String getMessage(int code) {
        // Example: after initialization both 1105 and 14 return the wrong-user-or-password text.
        return this.messagesByCode.get(code);
    }

    static {
        // The constructor runs while useOldVersionCodes is still false, so its refresh keys every
        // message by the new-set numbers only.
        instance = new HttpResponseCodes();
        // After the constructor has run, the fields are switched to old-set values, and the
        // message map is rebuilt here so that it also holds the old-set keys.
        useOldVersionCodes = true;
        NewResponseCodeInitializer.initNewCodes();
        if (useOldVersionCodes == true) {
            OldResponseCodeInitializer.initOldCodes();
        }
        instance.refreshMessages();

    }
}
