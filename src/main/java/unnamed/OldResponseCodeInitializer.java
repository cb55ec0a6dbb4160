/*
 * Overwrites the HttpResponseCodes fields with the old-set numeric values. It runs after
 * NewResponseCodeInitializer, so these values win for every field named here.
 */
package unnamed;

public class OldResponseCodeInitializer {
    private static final String logTag = "az";

    public static void initOldCodes() {
        Logger.debug(logTag, "Initializing...");
        HttpResponseCodes.responseOk = 0;
        HttpResponseCodes.dbFailed = 1;
        // Example: notLoggedIn becomes 10 here instead of 1101, so message lookups and isErrorCode
        // checks then use 10.
        HttpResponseCodes.notLoggedIn = 10;
        HttpResponseCodes.loggedInElsewhere = 11;
        HttpResponseCodes.noSuchUser = 12;
        HttpResponseCodes.userAlreadyRegistered = 13;
        HttpResponseCodes.wrongUserOrPassword = 14;
        HttpResponseCodes.responseCode1201 = 20;
        HttpResponseCodes.responseCode1202 = 21;
        HttpResponseCodes.responseCode999 = 30;
        HttpResponseCodes.guestKeyExpired = 40;
        HttpResponseCodes.guestKeyInvalid = 41;
        HttpResponseCodes.verifyCodeSendFailed = 51;
        HttpResponseCodes.verifyCodeWrong = 52;
        HttpResponseCodes.verifyCodeTooFrequent = 53;
        HttpResponseCodes.lockDuplicated = 60;
        HttpResponseCodes.lockPermissionDenied = 61;
        HttpResponseCodes.noSuchLock = 62;
        HttpResponseCodes.responseCode1504 = 63;
        HttpResponseCodes.responseCode1505 = 64;
        HttpResponseCodes.lockOrEkeyError = 65;
        HttpResponseCodes.noLockUrl = 68;
        HttpResponseCodes.responseCode1901 = 80;
        HttpResponseCodes.receiverNotRegistered = 90;
        HttpResponseCodes.receiverRoleError = 91;
        HttpResponseCodes.receiverHasEkey = 92;
        HttpResponseCodes.phoneNumberNotExist = 100;
        HttpResponseCodes.appVersionTooLow = 101;
        // Unlike the new set, this set gives the two app-version fields different values, 101 and
        // 110, so refreshMessages writes two map entries.
        HttpResponseCodes.appVersionTooLowOld = 110;
        HttpResponseCodes.wrongActionOrMissingParam = 404;
        // unknownError ends at 99999 under both sets.
        HttpResponseCodes.unknownError = 99999;
    }
}
