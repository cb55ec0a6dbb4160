// Replacement for the app's HTTP API (the real server can't be had): the chat records. The app's
// server keeps the conversation's messages its XMPP server passes (not read receipts, typing notices,
// withdrawals or friend messages, 500-599); here the XMPP server is prosody with its own
// message archive (mod_mam), and the records are read from the user's archive over XMPP (XEP-0313)
// with the user's own account. Messages a user deleted, or their sender withdrew, come back marked
// deleted.
package replacement.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.forward.provider.ForwardedProvider;
import org.jxmpp.util.XmppDateTime;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * GET/POST /chat/single/records and /chat/records: access_token, receiver (the other user's id),
 * pageSize, pageIndex, startTime, endTime (ms); answers the records newest first, each {body: the
 * message's JSON body, message: the stanza, sender_resource, ts (ms), deleted}. POST
 * /chat/single/delete: messageIds (a JSON array): the caller's records of them become deleted.
 * Needs prosody's mod_mam and the settings of {@link XmppAccounts}; the JVM's trust store must
 * trust prosody's certificate (javax.net.ssl.trustStore).
 */
final class ChatRecords {

    private static final String MAM = "urn:xmpp:mam:2";

    private final ApiServer server;
    private final Accounts accounts;
    private final Chats chats;
    private final Map<String, Set<String>> deleted = new HashMap<>();

    ChatRecords(ApiServer server, Accounts accounts, Chats chats) {
        this.server = server;
        this.accounts = accounts;
        this.chats = chats;
        ProviderManager.addExtensionProvider("result", MAM, new ResultProvider());
    }

    void mount(HttpServer http) {
        http.createContext("/chat/single/records", Http.handler((p, x) -> records(p)));
        http.createContext("/chat/records", Http.handler((p, x) -> records(p)));
        http.createContext("/chat/single/delete", Http.handler((p, x) -> delete(p)));
    }

    private JSONObject records(Map<String, String> p) {
        Accounts.Account me = accounts.byToken(p.get("access_token"));
        if (me == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        if (Http.empty(p.get("receiver"))) {
            return Http.fail(Http.ARGUMENT_EMPTY, "receiver is required");
        }
        int pageSize = number(p.get("pageSize"), 20);
        int pageIndex = number(p.get("pageIndex"), 0);
        JSONObject where = server.serverAddresses();
        String domain = where.getString("xmppDomain");
        List<Archived> archived;
        try {
            archived = archive(where.getString("xmppHost"), where.getIntValue("xmppPort"), domain, me,
                    p.get("receiver").trim() + "@" + domain, longValue(p.get("startTime")), longValue(p.get("endTime")),
                    (pageIndex + 1) * pageSize);
        } catch (Exception e) {
            return Http.fail(Http.ERROR, "the archive can't be read: " + e);
        }
        JSONArray list = new JSONArray();
        // The archive answers oldest first; the records go newest first, a page at a time.
        for (int i = archived.size() - 1 - pageIndex * pageSize; i >= 0 && list.size() < pageSize; i--) {
            Message m = archived.get(i).message;
            int type = type(m.getBody());
            if (NOT_RECORDS.contains(type) || type >= 500 && type < 600) {
                continue;
            }
            JSONObject record = new JSONObject();
            record.put("body", m.getBody());
            record.put("message", m.toXML().toString());
            String from = m.getFrom() == null ? "" : m.getFrom();
            record.put("sender_resource", from.contains("/") ? from.substring(from.indexOf('/') + 1) : "");
            record.put("ts", archived.get(i).ts);
            String packetId = packetId(m);
            String sender = from.contains("@") ? from.substring(0, from.indexOf('@')) : from;
            record.put("deleted", isDeleted(me.userId, packetId) || chats.isRecalled(sender, packetId) ? 1 : 0);
            list.add(record);
        }
        return Http.ok(list);
    }

    /** Types of read receipts (26), typing notices (201), withdrawals (202): no records (nor 500-599). */
    private static final Set<Integer> NOT_RECORDS = new HashSet<>(Arrays.asList(26, 201, 202));

    private static int type(String body) {
        try {
            JSONObject json = JSON.parseObject(body);
            return json == null ? 0 : json.getIntValue("type");
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private synchronized boolean isDeleted(String userId, String packetId) {
        return packetId != null && deleted.getOrDefault(userId, new HashSet<>()).contains(packetId);
    }

    private synchronized JSONObject delete(Map<String, String> p) {
        Accounts.Account me = accounts.byToken(p.get("access_token"));
        if (me == null) {
            return Http.fail(Http.TOKEN_ERROR, "Not logged in");
        }
        if (Http.empty(p.get("messageIds"))) {
            return Http.fail(Http.ARGUMENT_EMPTY, "messageIds is required");
        }
        JSONArray ids = JSON.parseArray(p.get("messageIds"));
        for (int i = 0; i < ids.size(); i++) {
            deleted.computeIfAbsent(me.userId, k -> new HashSet<>()).add(ids.getString(i));
        }
        return Http.ok(new JSONArray());
    }

    /** The packet id the app gave the message: its body's, else the stanza's. */
    private static String packetId(Message m) {
        try {
            JSONObject body = JSON.parseObject(m.getBody());
            if (body != null && body.getString("packetId") != null) {
                return body.getString("packetId");
            }
        } catch (RuntimeException notJson) {
            // a body the app did not write
        }
        return m.getStanzaId();
    }

    /** The last max messages with that peer between the two times, read from the user's archive. */
    private List<Archived> archive(String host, int port, String domain, Accounts.Account me, String with,
                                  long start, long end, int max) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHost(host).setPort(port).setServiceName(domain)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required).setSendPresence(false).build());
        List<Archived> messages = new ArrayList<>();
        try {
            c.connect();
            c.login(me.userId, me.password, "records-" + UUID.randomUUID().toString().substring(0, 8));
            String queryId = UUID.randomUUID().toString();
            StringBuilder form = new StringBuilder("<x xmlns='jabber:x:data' type='submit'>")
                    .append("<field var='FORM_TYPE' type='hidden'><value>").append(MAM).append("</value></field>")
                    .append("<field var='with'><value>").append(StringUtils.escapeForXML(with)).append("</value></field>");
            if (start > 0) {
                form.append("<field var='start'><value>").append(XmppDateTime.formatXEP0082Date(new Date(start))).append("</value></field>");
            }
            if (end > 0) {
                form.append("<field var='end'><value>").append(XmppDateTime.formatXEP0082Date(new Date(end))).append("</value></field>");
            }
            form.append("</x><set xmlns='http://jabber.org/protocol/rsm'><max>").append(max).append("</max><before/></set>");
            PacketCollector results = c.createPacketCollector(new StanzaExtensionFilter("result", MAM));
            try {
                c.createPacketCollectorAndSend(new Query(queryId, form.toString())).nextResultOrThrow(15000);
                for (Message m; (m = results.pollResult()) != null; ) {
                    Result r = m.getExtension("result", MAM);
                    if (r != null && queryId.equals(r.queryId) && r.forwarded != null
                            && r.forwarded.getForwardedPacket() instanceof Message) {
                        Message archived = (Message) r.forwarded.getForwardedPacket();
                        if (archived.getBody() != null) {
                            Date when = r.forwarded.getDelayInformation() == null ? null : r.forwarded.getDelayInformation().getStamp();
                            messages.add(new Archived(archived, when == null ? 0L : when.getTime()));
                        }
                    }
                }
            } finally {
                results.cancel();
            }
        } finally {
            c.disconnect();
        }
        return messages;
    }

    private static int number(String s, int otherwise) {
        try {
            return s == null ? otherwise : Math.max(0, Integer.parseInt(s.trim()));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static long longValue(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static final class Archived {
        final Message message;
        final long ts;

        Archived(Message message, long ts) {
            this.message = message;
            this.ts = ts;
        }
    }

    /** The archive query (XEP-0313) with its data form and result set. */
    private static final class Query extends IQ {
        private final String queryId;
        private final String form;

        Query(String queryId, String form) {
            super("query", MAM);
            this.queryId = queryId;
            this.form = form;
            setType(Type.set);
        }

        @Override
        protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
            xml.attribute("queryid", queryId);
            xml.rightAngleBracket();
            xml.append(form);
            return xml;
        }
    }

    /** One archived message the query answers: the forwarded stanza with its time. */
    static final class Result implements ExtensionElement {
        String queryId;
        Forwarded forwarded;

        @Override
        public String getElementName() {
            return "result";
        }

        @Override
        public String getNamespace() {
            return MAM;
        }

        @Override
        public CharSequence toXML() {
            XmlStringBuilder xml = new XmlStringBuilder(this);
            xml.optAttribute("queryid", queryId);
            xml.rightAngleBracket();
            if (forwarded != null) {
                xml.append(forwarded.toXML());
            }
            xml.closeElement(this);
            return xml;
        }
    }

    private static final class ResultProvider extends ExtensionElementProvider<Result> {
        @Override
        public Result parse(XmlPullParser parser, int initialDepth)
                throws org.xmlpull.v1.XmlPullParserException, java.io.IOException, org.jivesoftware.smack.SmackException {
            Result result = new Result();
            result.queryId = parser.getAttributeValue("", "queryid");
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG && Forwarded.ELEMENT.equals(parser.getName())) {
                    result.forwarded = new ForwardedProvider().parse(parser, parser.getDepth());
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == initialDepth) {
                    return result;
                }
            }
        }
    }
}
