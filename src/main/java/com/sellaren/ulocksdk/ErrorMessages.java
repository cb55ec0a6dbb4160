/*
 * Maps fixed message names to English text, some of which are format templates. The map is filled
 * once by the static initializer when the class is first used. The map is private and written only
 * in that initializer, so getMessage is the sole way to read it. Callers look up a name and, for
 * entries containing positional specifiers such as %1$s, pass the result through String.format
 * with their own arguments.
 */
package com.sellaren.ulocksdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The utility class holding the built-in error messages by name.
 *
 */
public class ErrorMessages {

    /**
     * Key is the message name, matched case-sensitively; value is the text or template. Written
     * only by the static block below.
     */
    private static Map<String, String> messages;

    static {
        // JVM class initialization completes this block before any thread can call getMessage, so
        // lookups always see every entry.
        messages = new HashMap<String, String>();
        // Positional specifiers like %1$s make the value a template:
        // String.format(getMessage("LockInvalid"), "Door") gives "Door (inv.)"; returned
        // unformatted, the specifier stays literal.
        messages.put("LockInvalid", "%1$s (inv.)");
        // The escaped quotes surround the argument in the output, e.g. "Front" key already
        // expired.
        messages.put("LockExpired", "\"%1$s\" key already expired.");
        messages.put("OfflineLocksLocalSaveFailed",
                "Failed to save off-line locks.");
        messages.put("LockMgmtAdminLockInfoBatteryUnknown", "Unknown");
        messages.put("CommonNetworkNotReady", "Network is not ready.");
        messages.put("UartTaskFailTimeout", "Uart task expired.");
        messages.put("UartTaskFailDeviceNotNearby", "BLE device not found.");
        // Takes one argument appended after the dash, e.g. formatting with "timeout" gives "Failed
        // to create BLE connection-timeout".
        messages.put("UartTaskFailToCreateConnection",
                "Failed to create BLE connection-%1$s");
        messages.put("UartTaskFailToConnectDevice",
                "Failed to connect BLE device...");
        messages.put("UartTaskFailToConnectRssiTooWeak",
                "Poor signal, please get closer to the lock");
        messages.put("UartTaskFailToGeneratePublicKey",
                "Fail to generate public key");
        messages.put("UartTaskFailToSendDataForAESPublicKey",
                "Fail to send data for AES public key");
        messages.put("UartTaskFailToGetAESPublicKey",
                "Fail to get AES public key");
        messages.put("UartTaskFailToGetGuestKey",
                "Fail to get guest key-%1$s");
        messages.put("UartTaskFailToGetGuestKeyNoRsp",
                "Network is not available.");
        messages.put("UartTaskFailToGetGuestKeyExpired",
                "Guest key expired");
        messages.put("UartTaskFailToGetGuestKeyNotEffective",
                "Guest key is not effective now.");
        messages.put("UartTaskFailToGenDataForAESUnlock",
                "Fail to generate data for AES unlock");
        messages.put("UartTaskFailToGenDataForDataTransfer",
                "Fail to generate data for data transfer");
        messages.put("UartTaskFailToSendDataForAESUnlock",
                "Fail to send data for AES unlock");
        messages.put("UartTaskFailToSendDataForDataTransfer",
                "Fail to send data for data transfer");
        // Formatting with a reason such as "timeout" yields "Fail to unlock: timeout"; entries
        // without %1$s need no format call.
        messages.put("UartTaskFailToUnlock", "Fail to unlock: %1$s");
        messages.put("UartTaskFailToTransferData",
                "Fail to transfer data: %1$s");
        messages.put("UartTaskFailToUnlockForIneffectiveEkey",
                "Fail to unlock: key is invalid");
        messages.put("UartTaskFailToTransferDataForIneffectiveEkey",
                "Fail to transfer data: key is invalid");
        messages.put("UartTaskFailToUnlockWhenConfiguring",
                "Fail to unlock: configuring");
        messages.put("UartTaskFailToTransferDataWhenConfiguring",
                "Fail to transfer data: configuring");
        messages.put("UartTaskFailToGetUnlockRsp",
                "Fail to get unlock response");
        messages.put("UartTaskFailToGetDataTransferRsp",
                "Fail to get data transfer response");
        messages.put("UartTaskFailToConnectBleJustStarted",
                "BLE just started, please try later");
        messages.put("ActivateTaskResultNoRspForPublicKey",
                "Get no response for public key");
        messages.put("ActivateTaskResultNoDataForActivatingToSend",
                "No data for activating to send");
        messages.put("ActivateTaskResultNoRspForActivating",
                "No response for activating");
        messages.put("NotificationSucceedToUnlockTitle",
                "Unlocked!");
        messages.put("NotificationSucceedToUnlockContentForOneTimeUnlock",
                "\"%1$s\" unlocked, and the one-time key will be returned.");
        // The TimeRange length entries combine: each unit template takes a number, e.g. "3 Days",
        // and that piece can then fill TimeRangeTimeLength to give "Time: 3 Days".
        messages.put("TimeRangeTimeLength", "Time: %1$s");
        messages.put("TimeRangeTimeLengthYear", "%1$s Years");
        messages.put("TimeRangeTimeLengthMonth", "%1$s Mons");
        messages.put("TimeRangeTimeLengthDay", "%1$s Days");
        messages.put("TimeRangeTimeLengthHour", "%1$s Hours");
        messages.put("TimeRangeTimeLengthMinute", "%1$s Mins");
        // Neither TimeRangeError entry has a specifier, so each is usable without formatting.
        messages.put("TimeRangeErrorTimeOfPast",
                "The end time can not be the time of the past.");
        messages.put("TimeRangeErrorWrongEndTime",
                "The end time can not be earlier than the start time.");
        messages.put("HttpResponseUnspecified", "Response Exception: %1$s");
        messages.put("HttpResponseOK", "Request has been handled");
        messages.put("HttpResponseDBFailed", "Data Service Error");
        messages.put("HttpResponseNotLoginYet", "Please sign in");
        messages.put("HttpResponseLoginInAnotherDevice",
                "You have signed in to another device");
        messages.put("HttpResponseNoSuchUser",
                "account \"%1$s\" not exists");
        messages.put("HttpResponseUserRegisterRepeatly",
                "phone \"%1$s\" has been registered");
        messages.put("HttpResponseUserErrorOrPasswordError",
                "account or password error");
        messages.put("HttpResponseGuestEkeyExpired",
                "Your guest key expired.");
        messages.put("HttpResponseGuestEkeyInvalid",
                "Your guest key is not effective now.");
        messages.put("HttpResponseVerifyCodeSendFailed",
                "exception from SMS service provider");
        messages.put("HttpResponseVerifyCodeGetFrequently",
                "Apply verification code too often. Please use the old one, or try it later.");
        messages.put("HttpResponseVerifyCodeVerifyError",
                "Invalid verification code");
        messages.put("HttpResponseReceiverNotRegister",
                "Receiver \"%1$s\" has not registered yet. We have sent him/her a notification by SMS. He will get the shared key after installing app.");
        messages.put("HttpResponseReceiverRoleError",
                "Receiver \"%1$s\" role error");
        // Needs two arguments in order: %1$s is the receiver, %2$s the second quoted name, e.g.
        // ("R", "L") gives Receiver "R" already has key for "L".
        messages.put("HttpResponseReceiverHasEkeyAlready",
                "Receiver \"%1$s\" already has key for \"%2$s\"");
        messages.put("HttpResponseLockErrorDuplicated", "Lock duplicated");
        messages.put("HttpResponseLockErrorOrPermissionError",
                "Lock or permission error");
        messages.put("HttpResponseNoSuchLock",
                "Lock \"%1$s\" not found.");
        messages.put("HttpResponseLockErrorOrEkeyError",
                "Lock or key error");
        messages.put("HttpResponseNoLockURL",
                "\"%1$s\" is not a WeChar register lock");
        messages.put("HttpResponsePhoneNumNotExist",
                "Invalid phone number");
        messages.put("HttpResponseAppVersionTooLow",
                "Your application is too old. Please update");
        messages.put("HttpResponseWrongActionOrMissingParameter",
                "Wrong action or missing parameters");
    }

    /**
     * Returns the stored text unformatted, or null for an unknown or null name, since HashMap.get
     * returns null for absent keys. Callers that format the result must check for null first,
     * because String.format with a null format throws NullPointerException.
     */
    public static String getMessage(String name) {
        return messages.get(name);
    }
}
