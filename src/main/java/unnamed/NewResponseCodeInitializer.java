/*
 * Assigns the new-set numeric values to the HttpResponseCodes static fields.
 * HttpResponseCodes.refreshMessages calls this first and then, while old codes are enabled, calls
 * OldResponseCodeInitializer, which overwrites every field both sets name. Only responseCode1512
 * and responseCode10000 to 10003 keep the values given here.
 */
package unnamed;

public class NewResponseCodeInitializer {
    private static final String logTag = "ay";

    public static void initNewCodes() {
        Logger.debug(logTag, "Initializing...");
        // 0 and 404 are the same in both sets, so responseOk and wrongActionOrMissingParam keep
        // these values whichever set runs last.
        HttpResponseCodes.responseOk = 0;
        HttpResponseCodes.wrongActionOrMissingParam = 404;
        HttpResponseCodes.responseCode999 = 999;
        HttpResponseCodes.dbFailed = 1001;
        HttpResponseCodes.unknownError = 1002;
        // unknownError is reassigned on many lines below, and only the last assignment decides its
        // value when the method returns.
        HttpResponseCodes.unknownError = 1003;
        // ApiResponse.isErrorCode matches these five codes, 1101 to 1105; after the old set runs
        // they become 10 to 14.
        HttpResponseCodes.notLoggedIn = 1101;
        HttpResponseCodes.loggedInElsewhere = 1102;
        HttpResponseCodes.noSuchUser = 1103;
        HttpResponseCodes.userAlreadyRegistered = 1104;
        HttpResponseCodes.wrongUserOrPassword = 1105;
        HttpResponseCodes.unknownError = 1106;
        HttpResponseCodes.unknownError = 1107;
        HttpResponseCodes.unknownError = 1108;
        HttpResponseCodes.unknownError = 1150;
        HttpResponseCodes.unknownError = 1151;
        HttpResponseCodes.unknownError = 1152;
        HttpResponseCodes.unknownError = 1153;
        HttpResponseCodes.unknownError = 1154;
        HttpResponseCodes.unknownError = 1155;
        HttpResponseCodes.unknownError = 1156;
        HttpResponseCodes.unknownError = 1157;
        HttpResponseCodes.unknownError = 1158;
        HttpResponseCodes.unknownError = 1159;
        HttpResponseCodes.unknownError = 1160;
        HttpResponseCodes.unknownError = 1161;
        HttpResponseCodes.unknownError = 1162;
        // Fields named after a number do not keep that number once the old set runs:
        // responseCode1201 becomes 20 and responseCode1202 becomes 21.
        HttpResponseCodes.responseCode1201 = 1201;
        HttpResponseCodes.responseCode1202 = 1202;
        // OfflineLockVerifyThread compares a server ack against guestKeyExpired. It treats 1301 as
        // expired only while this set was applied last; after the old set it matches 40.
        HttpResponseCodes.guestKeyExpired = 1301;
        HttpResponseCodes.guestKeyInvalid = 1302;
        HttpResponseCodes.unknownError = 1303;
        HttpResponseCodes.unknownError = 1304;
        HttpResponseCodes.unknownError = 1305;
        HttpResponseCodes.unknownError = 1306;
        HttpResponseCodes.unknownError = 1307;
        HttpResponseCodes.unknownError = 1308;
        HttpResponseCodes.unknownError = 1309;
        HttpResponseCodes.unknownError = 1310;
        HttpResponseCodes.unknownError = 1311;
        HttpResponseCodes.unknownError = 1312;
        HttpResponseCodes.unknownError = 1313;
        HttpResponseCodes.unknownError = 1314;
        HttpResponseCodes.unknownError = 1315;
        HttpResponseCodes.unknownError = 1316;
        HttpResponseCodes.unknownError = 1317;
        HttpResponseCodes.unknownError = 1318;
        HttpResponseCodes.unknownError = 1350;
        HttpResponseCodes.unknownError = 1351;
        HttpResponseCodes.unknownError = 1352;
        HttpResponseCodes.unknownError = 1353;
        HttpResponseCodes.unknownError = 1354;
        HttpResponseCodes.unknownError = 1355;
        HttpResponseCodes.unknownError = 1356;
        HttpResponseCodes.unknownError = 1357;
        HttpResponseCodes.unknownError = 1358;
        HttpResponseCodes.unknownError = 1359;
        HttpResponseCodes.unknownError = 1360;
        HttpResponseCodes.unknownError = 1361;
        HttpResponseCodes.unknownError = 1362;
        HttpResponseCodes.unknownError = 1363;
        HttpResponseCodes.unknownError = 1364;
        HttpResponseCodes.unknownError = 1365;
        HttpResponseCodes.unknownError = 1366;
        // In the old set, 1401 to 1403 become 51 to 53.
        HttpResponseCodes.verifyCodeSendFailed = 1401;
        HttpResponseCodes.verifyCodeWrong = 1402;
        HttpResponseCodes.verifyCodeTooFrequent = 1403;
        HttpResponseCodes.unknownError = 1450;
        // In the old set, lock errors 1501 to 1506 map to 60 to 65, and noLockUrl moves from 1509
        // to 68.
        HttpResponseCodes.lockDuplicated = 1501;
        HttpResponseCodes.lockPermissionDenied = 1502;
        HttpResponseCodes.noSuchLock = 1503;
        HttpResponseCodes.responseCode1504 = 1504;
        HttpResponseCodes.responseCode1505 = 1505;
        HttpResponseCodes.lockOrEkeyError = 1506;
        HttpResponseCodes.unknownError = 1507;
        HttpResponseCodes.unknownError = 1508;
        HttpResponseCodes.noLockUrl = 1509;
        HttpResponseCodes.unknownError = 1510;
        HttpResponseCodes.unknownError = 1511;
        // responseCode1512 has no old-set value, so it stays 1512 after both initializers run.
        HttpResponseCodes.responseCode1512 = 1512;
        HttpResponseCodes.unknownError = 1513;
        HttpResponseCodes.unknownError = 1550;
        HttpResponseCodes.unknownError = 1551;
        HttpResponseCodes.unknownError = 1552;
        HttpResponseCodes.unknownError = 1553;
        HttpResponseCodes.unknownError = 1554;
        HttpResponseCodes.unknownError = 1555;
        HttpResponseCodes.unknownError = 1556;
        HttpResponseCodes.unknownError = 1557;
        HttpResponseCodes.receiverNotRegistered = 1601;
        HttpResponseCodes.receiverRoleError = 1602;
        HttpResponseCodes.receiverHasEkey = 1603;
        HttpResponseCodes.unknownError = 1604;
        HttpResponseCodes.unknownError = 1605;
        HttpResponseCodes.phoneNumberNotExist = 1701;
        HttpResponseCodes.unknownError = 1702;
        // Both app-version fields get 1801 here. The old set separates them as 101 and 110, and
        // refreshMessages gives both the same message text.
        HttpResponseCodes.appVersionTooLow = 1801;
        HttpResponseCodes.appVersionTooLowOld = 1801;
        HttpResponseCodes.unknownError = 1850;
        HttpResponseCodes.responseCode1901 = 1901;
        HttpResponseCodes.unknownError = 2050;
        HttpResponseCodes.unknownError = 2051;
        HttpResponseCodes.unknownError = 2101;
        HttpResponseCodes.unknownError = 2102;
        HttpResponseCodes.unknownError = 2150;
        HttpResponseCodes.unknownError = 2201;
        HttpResponseCodes.unknownError = 2350;
        HttpResponseCodes.unknownError = 2351;
        HttpResponseCodes.unknownError = 2352;
        HttpResponseCodes.unknownError = 2401;
        HttpResponseCodes.unknownError = 2402;
        HttpResponseCodes.unknownError = 9999;
        // The old set does not touch 10000 to 10003, so these values stay in force for isErrorCode
        // after both initializers run.
        HttpResponseCodes.responseCode10000 = 10000;
        HttpResponseCodes.responseCode10001 = 10001;
        HttpResponseCodes.responseCode10002 = 10002;
        HttpResponseCodes.responseCode10003 = 10003;
        HttpResponseCodes.unknownError = 10004;
        // This last write leaves unknownError at 99999, the same value the old set assigns.
        HttpResponseCodes.unknownError = 99999;
    }
}
