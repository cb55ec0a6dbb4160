/*
 * Builds every server address from one base string. applyBase trims trailing slashes, sets the
 * static URL fields and replaces the shared instance, whose constructor derives the host, socket,
 * STUN and endpoint addresses as final fields. The static initializer runs applyBase when the
 * class loads, and saveConfig runs it again when the server's configuration names a different API
 * address. saveLoginResult keeps the latest login reply in memory and copies its per-service hosts
 * and ports into LoginPrefs. The public static methods are all synchronized on the class.
 */
package com.britevio.eccalc.ichat;

import android.text.TextUtils;

import com.britevio.eccalc.ichat.auth.AppConfigPrefs;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.ConfigBean;
import com.britevio.eccalc.ichat.bean.LoginRegisterResult;

import java.net.URI;

/**
 * The addresses of the app's server. Every address derives from one base address, which comes from
 * the setting "ichat.server" (a system property; default http://127.0.0.1:8090) and may be replaced
 * by the apiUrl of the configuration the server hands out (saveConfig). GET on baseUrl, configUrl
 * and apiUrl answers that configuration. The call signalling socket may have its own setting,
 * "ichat.socket" (a ws:// address).
 */
public class AppConfig {

    public static final String TAG = "ichat";

    /**
     * These static addresses are rewritten as a group by applyBase; code that copied one into its
     * own field keeps the old value after a base change.
     */
    public static String baseUrl;
    /**
     * applyBase sets apiUrl and configUrl to the same address, the base plus /config.
     */
    public static String apiUrl;
    public static String configUrl;
    public static String apkBaseUrl;
    public static String htmlBaseUrl;
    public static String privacyUrlPrefix;
    public static String firebaseTokenUrl;
    public static String umengTokenUrl;

    /**
     * Replaced rather than updated on each applyBase; an AppConfig fetched earlier keeps its final
     * fields, so anyone holding it still sees the previous server.
     */
    private static AppConfig instance;
    /**
     * Held only in memory: it is lost with the process and cleared by saving null.
     */
    private static LoginRegisterResult loginResult;

    static {
        // Runs once when the class loads, so the static fields and the instance are set before any
        // caller can read them. A value set with System.setProperty before the class is first used
        // changes the base; later changes to the property are not read.
        applyBase(System.getProperty("ichat.server", "http://127.0.0.1:8090"));
    }

    private static void applyBase(String base) {
        // Loops so that several trailing slashes all go; a base made only of slashes ends as the
        // empty string.
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        baseUrl = base;
        apiUrl = base + "/config";
        configUrl = base + "/config";
        apkBaseUrl = base + "/download/ichat";
        htmlBaseUrl = base + "/html/index_";
        privacyUrlPrefix = base + "/html/privacy_";
        firebaseTokenUrl = base + "/user/firebase/token";
        umengTokenUrl = base + "/user/umeng/token";
        instance = new AppConfig(base);
    }

    public static synchronized AppConfig getInstance() {
        return instance;
    }

    public static synchronized AppConfig getConfig() {
        return instance;
    }

    /**
     * Keeps the version information of the server's configuration and, when it names another API
     * address, moves every address there.
     */
    public static synchronized void saveConfig(ConfigBean bean) {
        if (bean == null) {
            return;
        }
        AppConfigPrefs prefs = AppConfigPrefs.getInstance(MyApplication.getAppContext());
        // Empty or null version strings leave the stored values as they were.
        if (!TextUtils.isEmpty(bean.getVersionCode())) {
            prefs.setVersionCode(bean.getVersionCode());
        }
        if (!TextUtils.isEmpty(bean.getVersionName())) {
            prefs.setVersionName(bean.getVersionName());
        }
        // Unlike the version fields, the minimum version is written unconditionally, so a bean
        // without it overwrites the stored value with whatever its getter returns.
        prefs.setMinAppVersion(bean.getMinAppVersion());
        // Compared with the already trimmed baseUrl, so an apiUrl that differs only by a trailing
        // slash still reruns applyBase, which yields the same addresses and a fresh instance.
        if (!TextUtils.isEmpty(bean.getApiUrl()) && !bean.getApiUrl().equals(baseUrl)) {
            applyBase(bean.getApiUrl());
        }
    }

    /**
     * Keeps the reply of the last log-in or status check for the session.
     */
    public static synchronized void saveLoginResult(LoginRegisterResult result) {
        // Stored before the checks, so even a null result or a missing app context updates what
        // getLoginResult returns.
        loginResult = result;
        // Without a context the preferences cannot be opened, so only the in-memory copy is kept.
        if (result == null || MyApplication.getAppContext() == null) {
            return;
        }
        // The servers of the session, as the reply names them, for XMPP, meetings and uploads.
        LoginPrefs prefs = LoginPrefs.getInstance(MyApplication.getAppContext());
        // Each service is saved only when the reply names its host; otherwise the host and port
        // from an earlier login stay in the preferences.
        if (!TextUtils.isEmpty(result.getXmppHost())) {
            prefs.setXmppHost(result.getXmppHost());
            // The port goes with its host as the reply gives it, with no check.
            prefs.setXmppPort(result.getXmppPort());
            // An empty domain falls back to the host: a reply with host h1 and no domain stores
            // domain h1.
            prefs.setXmppDomain(TextUtils.isEmpty(result.getXmppDomain()) ? result.getXmppHost() : result.getXmppDomain());
        }
        if (!TextUtils.isEmpty(result.getApiHost())) {
            prefs.setApiHost(result.getApiHost());
            prefs.setApiPort(result.getApiPort());
        }
        if (!TextUtils.isEmpty(result.getMeetHost())) {
            prefs.setMeetHost(result.getMeetHost());
            prefs.setMeetPort(result.getMeetPort());
        }
        if (!TextUtils.isEmpty(result.getOssHost())) {
            prefs.setOssHost(result.getOssHost());
            prefs.setOssPort(result.getOssPort());
        }
        if (!TextUtils.isEmpty(result.getSpHost())) {
            prefs.setSpHost(result.getSpHost());
            prefs.setSpPort(result.getSpPort());
        }
    }

    public static synchronized LoginRegisterResult getLoginResult() {
        return loginResult;
    }

    // ---- addresses of the logged-in session
    public final String host;
    /**
     * host, sipHost and sipServerAddress hold the same host name, parsed from the base.
     */
    public final String sipHost;
    public final String sipServerAddress;
    /**
     * Only socketUrl can point elsewhere; webSocketUrl always follows the base.
     */
    public final String socketUrl;
    public final String socketOrigin;
    public final String webSocketUrl;
    public final String webSocketOrigin;
    /**
     * A STUN address on port 3478 of the base host, whatever port the base itself uses.
     */
    public final String iceServerUrl;

    // user and account
    public final String loginUrl, logoutUrl, checkStatusUrl, userRegisterUrl, sendVerifyCodeUrl, sendAuthCodeUrl, SEND_AUTH_CODE,
            verifyTelephoneUrl, resetPasswordUrl, USER_PASSWORD_RESET, USER_TELEPHONE_UPDATE, userGetUrl, USER_GET_URL,
            privacySettingUrl, updatePrivacySettingUrl, skinSwitchUrl, languageSwitchUrl, checkUpdateUrl,
            serverUpdateNoticeUrl, ipCountryUrl, ipLocationUrl, GET_CURRENT_COUNTRY, nearbyUserUrl, SHAKE_URL,
            SET_BACKGROUND_URL, companyCreateUrl, userUpdateUrl;
    // avatars and files
    public final String avatarOriginalPrefix, avatarThumbPrefix, uploadUrl, UPLOAD_URL, singleUploadUrl;
    // friends and contacts
    public final String addAttentionUrl, FRIENDS_ATTENTION_LIST, FRIENDS_BLACKLIST_ADD, FRIENDS_BLACKLIST_DELETE,
            FRIENDS_DELETE, FRIENDS_REMARK, contactQueryUrl, contactInviteUrl, contactUploadUrl, inviteQrCodeUrl;
    // chat messages
    public final String chatRecords, singleChatRecordUrl, mucChatRecordUrl, singleDeleteMessageUrl, mucDeleteMessageUrl,
            mucRecallChatMessage, redPacketOpened, orderInfoUrl, createCourse;
    // rooms
    public final String roomCreateUrl, ROOM_ADD, roomGetUrl, roomListUrl, roomTimeListUrl, chatRoomsList, roomMembersUrl,
            roomMemberAddUrl, roomMemberDeleteUrl, ROOM_MEMBER_UPDATE, roomJoinUrl, joinRoomUrl, roomJoinApplyUrl,
            roomInviteUrl, roomInviteApplyUrl, roomInviteListUrl, roomInviteAgreeUrl, roomInviteRejectUrl,
            faceGroupJoinUrl, faceGroupMembersUrl, faceGroupQuitUrl, faceGroupSendCardUrl;
    // business cards
    public final String CARD_ADD, CARD_ADD_URL, CARD_CANCEL_COLLECT, CARD_COLLECT, CARD_COLLECT_STATE, CARD_GET_BY_ID,
            CARD_GET_BY_USER, CARD_IDENTIFY, CARD_RECOGNIZE_URL, CARD_UPDATE, addCardUrl, cardAddUrl, cardGetUrl,
            cardListUrl, cardUpdateUrl;
    // moments, knowledge and collections
    public final String friendCircleUrl, momentListUrl, momentCoverUpdateUrl, msgPraiseUrl, msgPraiseCancelUrl,
            msgDeleteUrl, commentAddUrl, COMMENT_ADD_URL, detailList, addCollectionUrl, collectionDeleteUrl,
            collectionEveryLists;
    // translation and speech
    public final String translateUrl, textTranslateUrl, translateAudioUrl, voiceTranslateUrl, speechSynthesisUrl;

    /**
     * Receives the trimmed base from applyBase and derives every final field from it; nothing here
     * contacts the server.
     */
    private AppConfig(String base) {
        String h;
        int port;
        boolean secure;
        // URI.create throws IllegalArgumentException on text it cannot parse, and that case leaves
        // no host, port -1 and plain ws.
        try {
            URI uri = URI.create(base);
            h = uri.getHost();
            port = uri.getPort();
            // Only an https base gives a wss socket address; any other scheme gives ws.
            secure = "https".equalsIgnoreCase(uri.getScheme());
        } catch (IllegalArgumentException e) {
            h = null;
            port = -1;
            secure = false;
        }
        host = h;
        sipHost = h;
        sipServerAddress = h;
        String wsBase = (secure ? "wss://" : "ws://") + h + (port > 0 ? ":" + port : "");
        // The call signalling server follows its own setting "ichat.socket" when one is given.
        socketUrl = System.getProperty("ichat.socket", wsBase + "/socket");
        // Origins carry the full base, scheme included, not the ws form.
        socketOrigin = base;
        webSocketUrl = wsBase + "/socket";
        webSocketOrigin = base;
        iceServerUrl = "stun:" + h + ":3478";

        // Every endpoint below is the base plus a fixed path; several fields are aliases that hold
        // the very same string under a second name.
        loginUrl = base + "/user/login";
        logoutUrl = base + "/user/logout";
        checkStatusUrl = base + "/user/status";
        userRegisterUrl = base + "/user/register";
        sendVerifyCodeUrl = base + "/verify/code/send";
        // sendAuthCodeUrl and SEND_AUTH_CODE are the same string as sendVerifyCodeUrl, so editing
        // the one path changes all three.
        sendAuthCodeUrl = sendVerifyCodeUrl;
        SEND_AUTH_CODE = sendVerifyCodeUrl;
        verifyTelephoneUrl = base + "/verify/telephone";
        resetPasswordUrl = base + "/user/password/reset";
        USER_PASSWORD_RESET = resetPasswordUrl;
        USER_TELEPHONE_UPDATE = base + "/user/telephone/update";
        userGetUrl = base + "/user/get";
        USER_GET_URL = userGetUrl;
        privacySettingUrl = base + "/user/settings";
        updatePrivacySettingUrl = base + "/user/settings/update";
        skinSwitchUrl = base + "/user/skin/update";
        languageSwitchUrl = base + "/user/language/update";
        checkUpdateUrl = base + "/app/version";
        serverUpdateNoticeUrl = base + "/app/notice";
        ipCountryUrl = base + "/location/country";
        ipLocationUrl = base + "/location/ip";
        GET_CURRENT_COUNTRY = ipCountryUrl;
        nearbyUserUrl = base + "/nearby/user";
        SHAKE_URL = base + "/nearby/shake";
        SET_BACKGROUND_URL = base + "/user/background/update";
        companyCreateUrl = base + "/company/create";
        userUpdateUrl = base + "/user/update";

        // These are prefixes without a trailing slash, so whatever is appended must bring its own
        // separator.
        avatarOriginalPrefix = base + "/avatar/o";
        avatarThumbPrefix = base + "/avatar/t";
        uploadUrl = base + "/upload/file";
        UPLOAD_URL = uploadUrl;
        singleUploadUrl = base + "/upload/single";

        addAttentionUrl = base + "/friends/attention/add";
        FRIENDS_ATTENTION_LIST = base + "/friends/attention/list";
        FRIENDS_BLACKLIST_ADD = base + "/friends/blacklist/add";
        FRIENDS_BLACKLIST_DELETE = base + "/friends/blacklist/delete";
        FRIENDS_DELETE = base + "/friends/delete";
        FRIENDS_REMARK = base + "/friends/remark";
        contactQueryUrl = base + "/contact/query";
        contactInviteUrl = base + "/contact/invite";
        contactUploadUrl = base + "/contact/upload";
        inviteQrCodeUrl = base + "/user/invite/qrcode";

        chatRecords = base + "/chat/records";
        singleChatRecordUrl = base + "/chat/single/records";
        mucChatRecordUrl = base + "/chat/room/records";
        singleDeleteMessageUrl = base + "/chat/single/delete";
        mucDeleteMessageUrl = base + "/chat/room/delete";
        mucRecallChatMessage = base + "/chat/room/recall";
        redPacketOpened = base + "/chat/packet/opened";
        orderInfoUrl = base + "/order/info";
        createCourse = base + "/course/create";

        roomCreateUrl = base + "/room/add";
        ROOM_ADD = roomCreateUrl;
        roomGetUrl = base + "/room/get";
        roomListUrl = base + "/room/list";
        roomTimeListUrl = base + "/room/list/time";
        chatRoomsList = base + "/room/list/joined";
        roomMembersUrl = base + "/room/member/list";
        roomMemberAddUrl = base + "/room/member/add";
        roomMemberDeleteUrl = base + "/room/member/delete";
        ROOM_MEMBER_UPDATE = base + "/room/member/update";
        roomJoinUrl = base + "/room/join";
        joinRoomUrl = roomJoinUrl;
        roomJoinApplyUrl = base + "/room/join/apply";
        roomInviteUrl = base + "/room/invite";
        roomInviteApplyUrl = base + "/room/invite/apply";
        roomInviteListUrl = base + "/room/invite/list";
        roomInviteAgreeUrl = base + "/room/invite/agree";
        roomInviteRejectUrl = base + "/room/invite/reject";
        faceGroupJoinUrl = base + "/room/face/join";
        faceGroupMembersUrl = base + "/room/face/members";
        faceGroupQuitUrl = base + "/room/face/quit";
        faceGroupSendCardUrl = base + "/room/face/card";

        // Four names hold the add address; the pairs below, such as CARD_GET_BY_USER and
        // cardListUrl, follow the same pattern of one path and its alias.
        CARD_ADD = base + "/card/add";
        CARD_ADD_URL = CARD_ADD;
        addCardUrl = CARD_ADD;
        cardAddUrl = CARD_ADD;
        CARD_CANCEL_COLLECT = base + "/card/collect/cancel";
        CARD_COLLECT = base + "/card/collect";
        CARD_COLLECT_STATE = base + "/card/collect/state";
        CARD_GET_BY_ID = base + "/card/get";
        cardGetUrl = CARD_GET_BY_ID;
        CARD_GET_BY_USER = base + "/card/list";
        cardListUrl = CARD_GET_BY_USER;
        CARD_IDENTIFY = base + "/card/identify";
        CARD_RECOGNIZE_URL = CARD_IDENTIFY;
        CARD_UPDATE = base + "/card/update";
        cardUpdateUrl = CARD_UPDATE;

        friendCircleUrl = base + "/circle/list";
        momentListUrl = base + "/circle/msg/list";
        momentCoverUpdateUrl = base + "/circle/cover/update";
        msgPraiseUrl = base + "/circle/praise/add";
        msgPraiseCancelUrl = base + "/circle/praise/delete";
        msgDeleteUrl = base + "/circle/msg/delete";
        commentAddUrl = base + "/circle/comment/add";
        COMMENT_ADD_URL = commentAddUrl;
        detailList = base + "/speech/synthesis";
        addCollectionUrl = base + "/collection/add";
        collectionDeleteUrl = base + "/collection/delete";
        collectionEveryLists = base + "/collection/list";

        // textTranslateUrl shares this path, while audio and voice translation use two different
        // paths.
        translateUrl = base + "/translate/text";
        textTranslateUrl = translateUrl;
        translateAudioUrl = base + "/translate/audio";
        voiceTranslateUrl = base + "/translate/voice";
        // The last field set; because all of them are final, each new field needs an assignment in
        // this constructor or the class will not compile.
        speechSynthesisUrl = base + "/speech/synthesis";
    }
}
