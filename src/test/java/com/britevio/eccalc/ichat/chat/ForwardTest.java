package com.britevio.eccalc.ichat.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONObject;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.ui.message.ChatActivity;
import com.britevio.eccalc.ichat.ui.message.InstantMessageActivity;
import com.britevio.eccalc.ichat.view.ChatContentView;
import com.britevio.eccalc.ichat.xmpp.XmppServer;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** J11: a message of one chat forwarded into another chat, through the pick-a-chat screen. */
@RunWith(RobolectricTestRunner.class)
public class ForwardTest {

    private static XmppServer xmpp;
    private ChatWorld world;
    private XMPPTCPConnection cat;

    @BeforeClass
    public static void startXmpp() throws Exception {
        xmpp = XmppServer.start();
    }

    @AfterClass
    public static void stopXmpp() throws Exception {
        xmpp.stop();
    }

    @Before
    public void setUp() throws Exception {
        world = ChatWorld.start();
    }

    @After
    public void tearDown() {
        if (cat != null) {
            cat.disconnect();
        }
        world.stop();
    }

    @Test
    public void aReceivedTextIsForwardedToAnotherFriend() throws Exception {
        world.logInAndConnect();
        world.friendOnline();
        BlockingQueue<Message> catInbox = new LinkedBlockingQueue<>();
        cat = world.phone(world.thirdId, catInbox);
        // Cat chatted before, so Cat is among the recent chats.
        Message hello = new Message(world.myId + "@" + XmppServer.DOMAIN, Message.Type.chat);
        JSONObject catBody = world.body(1, "meow", "p-meow");
        catBody.put("fromUserId", world.thirdId);
        hello.setBody(catBody.toJSONString());
        cat.sendStanza(hello);
        world.friendSends(world.body(1, "see you at 8", "p-fwd"));

        Intent open = new Intent(MyApplication.getAppContext(), ChatActivity.class);
        open.putExtra("friend_user_id", world.friendId);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        // The chat is read a while before anything is chosen (its start-up work is done).
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ChatContentView content = chat.findViewById(R.id.chat_content_view);
        ChatWorld.await("Bob's text on screen", () -> content.getChatContentAdapter().getCount() > 0);
        ChatWorld.await("Cat's text", () -> com.britevio.eccalc.ichat.db.dao.FriendDao.getInstance()
                .getFriend(world.myId, world.thirdId).getContent() != null);

        // Select Bob's text and send it to a friend.
        content.setMultiSelectMode(true);
        int last = content.getChatContentAdapter().getCount() - 1;
        content.getChatContentAdapter().getView(last, null, new ListView(chat)).performClick();
        chat.onSendToFriend();
        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(InstantMessageActivity.class.getName(), pick.getComponent().getClassName());

        InstantMessageActivity chooser = Robolectric.buildActivity(InstantMessageActivity.class, pick).setup().get();
        ListView recent = chooser.findViewById(R.id.lv_recently_message);
        int catRow = -1;
        for (int i = 0; i < recent.getAdapter().getCount(); i++) {
            if (world.thirdId.equals(((com.britevio.eccalc.ichat.bean.Friend) recent.getAdapter().getItem(i)).getUserId())) {
                catRow = i;
            }
        }
        recent.getAdapter().getView(catRow, null, recent).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_send).performClick();
        Intent next = shadowOf(chooser).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(world.thirdId, next.getStringExtra("friend_user_id"));

        Robolectric.buildActivity(ChatActivity.class, next).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        JSONObject got = ChatWorld.receives(catInbox, 1);
        assertNotNull("Cat's phone got nothing", got);
        assertEquals("see you at 8", got.getString("content"));
        assertEquals(world.myId, got.getString("fromUserId"));
    }
}
