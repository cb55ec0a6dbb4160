/*
 * Shows the device address book as a list, marks which numbers belong to registered users and
 * which of those are already friends, and offers a chat, a friend request or an SMS invite for
 * each row. Setup runs initFields, which binds the messaging service, creates the lists and the
 * adapter, and then either shows the cached list from PhoneBookDao or reads the system contacts on
 * a worker thread. That worker posts its result to ContactsHandler on the main thread. The handler
 * sends the numbers to the server in pages of 100. After the last page it merges the answers so
 * registered contacts come first, then saves the result. contactList holds the rows on screen,
 * while filteredContacts keeps the full merged list that search filters from and restores.
 */
package com.britevio.eccalc.ichat.ui.message;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.OnClick;

import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.ContactsAdapter;
import com.britevio.eccalc.ichat.adapter.ContactsListHolder;
import com.britevio.eccalc.ichat.adapter.CountHolder;
import com.britevio.eccalc.ichat.adapter.PacketAckEvent;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.AddAttentionResult;
import com.britevio.eccalc.ichat.bean.ContactQueryBean;
import com.britevio.eccalc.ichat.bean.ContactsInfo;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.bean.Prefix;
import com.britevio.eccalc.ichat.bean.User;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.bean.message.NewFriendMessage;
import com.britevio.eccalc.ichat.broadcast.MessageBroadcasts;
import com.britevio.eccalc.ichat.call.ApiCallback;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.db.dao.NewFriendDao;
import com.britevio.eccalc.ichat.db.dao.PhoneBookDao;
import com.britevio.eccalc.ichat.events.StringHolder;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.http.response.ListResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.sortlist.PinyinUtil;
import com.britevio.eccalc.ichat.sortlist.SideBar;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.LocaleHelper;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.util.TimeUtil;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.ClearEditText;
import com.britevio.eccalc.ichat.view.MyLinearLayout;
import com.britevio.eccalc.ichat.xmpp.CoreService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the adapter's action listener, so row taps come back through onItemClick and
 * onActionClick with a position into contactList.
 */
public class LocalContactsActivity extends BaseActivity implements ContactsAdapter.ContactsActionListener {
    @BindView(R.id.contacts_list_view)
    RecyclerView contactsListView;
    @BindView(R.id.sidebar_view)
    SideBar sidebarView;
    @BindView(R.id.text_dialog)
    TextView textDialog;
    @BindView(R.id.inputShapeView)
    EditText inputShapeView;
    @BindView(R.id.sendView)
    TextView sendView;
    @BindView(R.id.searchEditView)
    ClearEditText searchEditView;
    @BindView(R.id.footer_input_layout)
    MyLinearLayout footerInputLayout;
    @BindView(R.id.backImageView)
    ImageView backImageView;

    /**
     * Full merged list with registered contacts first; search filters it, and an empty query
     * copies it back into contactList.
     */
    private List<ContactsInfo> filteredContacts;
    /**
     * Rows on screen. Each branch that changes what is shown edits this list and then tells the
     * adapter, and every row position from the adapter indexes into it.
     */
    private List<ContactsInfo> contactList;
    /**
     * Non-null server matches gathered across all pages and read once by mergeQueryResults.
     */
    private List<ContactQueryBean> queryResults;
    /**
     * Formatted numbers in the same order as deviceContacts, so an index found here addresses the
     * same contact there.
     */
    private List<String> phoneNumbers;
    /**
     * Rows read from the system address book, appended only by ContactsHandler after
     * readLocalContacts.
     */
    private List<ContactsInfo> deviceContacts;
    private ContactsAdapter contactsAdapter;
    /**
     * Snapshot of the user's friends taken in initFields and compared by telephone during the
     * merge.
     */
    private List<Friend> friends;
    private LinearLayoutManager layoutManager;
    private AppConfig appSession;
    private String currentUserId;
    private User currentUser;

    /**
     * Number of 100-number pages; for example, 250 contacts give 2 full pages plus a remainder of
     * 50, so 3.
     */
    private int pageCount = 0;
    private int pageRemainder = 0;
    /**
     * One-based page counter; querying stops once it passes pageCount.
     */
    private int pageIndex = 1;
    /**
     * Inclusive window into phoneNumbers for the current page: first 0..99, then shifted by 100
     * per page and clamped to the last index.
     */
    int startIndex = 0;
    int endIndex = 99;
    private String logTag = "LocalContactsActivity++++++";
    private NewFriendMessage newFriendMessage = null;
    /**
     * Result of bindService, so onDestroy only unbinds a connection that was requested.
     */
    private boolean serviceBound;
    /**
     * Null until onServiceConnected runs, because binding completes asynchronously.
     */
    private CoreService coreService;// 消息服务
    private ContactsHandler contactsHandler;
    private    InputMethodManager inputMethodManager;

    /**
     * Compared against incoming PacketAckEvent IDs, so the failure toast appears only for this
     * request.
     */
    private String pendingPacketId = null;// 最近发送的好友请求消息ID
    /**
     * Stays -1 until a row action sets it; the footer SMS button also reads the number at this
     * position.
     */
    private int selectedPosition = -1;// 当前操作的项
    private String selectedContactId = "";
    /**
     * Prefix for the footer SMS text, set only by a 768 message to ContactsHandler.
     */
    private String smsBody = "";
    private String inviteText = InternationalizationHelper.getString("invite_you_to_join_platform");


    @Override
    public int getLayoutId() {
        return R.layout.local_contacts_layout;
    }

    /**
     * On API 23 and above without contact access, only the title bar is set up and the method
     * returns; setup then resumes in onRequestPermissionsResult. Otherwise the cached list is
     * shown first, and the address book is read only when that cache is empty.
     */
    @Override
    public void configView(Bundle savedInstanceState) {
        setupTitleBar();
        // 检查通讯录读取权限（大于23的需要动态权限申请）
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 100);
                return;
            }
        }
        // initFields has to run first because it creates contactList and the adapter that
        // loadPhoneBookContacts writes into.
        initFields();
        loadPhoneBookContacts();
        if (contactList == null || contactList.size() == 0) {
            loadLocalContacts();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 100 matches the request in configView. When access is granted, the cached
        // step is skipped and the address book is read directly; when it is denied, nothing is
        // initialized.
        if (requestCode == 100) {
            // 验证权限
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initFields();
                loadLocalContacts();
            }
        }
    }

    /**
     * Shows a cancelable progress dialog that ContactsHandler dismisses later, reads the address
     * book off the main thread, and meanwhile fills the adapter's letter index on the main thread.
     */
    private void loadLocalContacts() {
        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                readLocalContacts();
            }
        }).start();
        loadPrefixes();
    }

    /**
     * Registers for EventBus, starts binding CoreService and creates the shared lists, the handler
     * and the adapter. The handler is constructed here on the main thread, so messages posted to
     * it from the reader thread are handled on the main thread.
     */
    public void initFields() {
        EventBus.getDefault().register(this);
        currentUser = new User();
        Intent intent = CoreService.getComponentIntent();
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        filteredContacts = new ArrayList<>();
        queryResults = new ArrayList<>();

        contactList = new ArrayList<>();
        phoneNumbers = new ArrayList<>();
        appSession = MyApplication.getApp().getMessageHelper();

        deviceContacts = new ArrayList<>();
        contactsHandler = new ContactsHandler();

        currentUserId = MyApplication.getApp().getUserId();
        // Friends are read once here and reused by every later merge in this screen.
        friends = FriendDao.getInstance().getAllFriends(currentUserId);

        sendView.setText(InternationalizationHelper.getString("JX_Send"));
        // Every text change re-filters filteredContacts into contactList.
        searchEditView.addTextChangedListener(searchWatcher);

        // 引入输入法键盘，管理
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        setupRecyclerView();
    }

    /**
     * Replaces filteredContacts with the stored list and shows its entries through contactList.
     */
    private void loadPhoneBookContacts() {
        filteredContacts = PhoneBookDao.getInstance().getFilterContactList();

        contactList.addAll(filteredContacts);

        contactsAdapter.setContacts(contactList);
    }

    /**
     * Collects one string per prefix into the adapter's letter list.
     */
    private void loadPrefixes() {
        List<Prefix> prefixes = InternationalizationHelper.getPrefixList();
        StringBuilder sBuilder = new StringBuilder();
        List<String> letters = new ArrayList<>();
        for (Prefix prefix : prefixes) {
            sBuilder.append(prefix.getPrefix() + ",");
            letters.add(prefix.getPrefix() + "");
        }
        contactsAdapter.setLetters(letters);
    }

    /**
     * 初始化RecyclerView
     */
    private void setupRecyclerView() {
        // The adapter is given contactList itself, so later edits to that list followed by
        // notifyDataSetChanged refresh the rows.
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        contactsListView.setLayoutManager(layoutManager);
        contactsListView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        contactsAdapter = new ContactsAdapter(contactList, this, this);
        contactsListView.setAdapter(contactsAdapter);
        sidebarView.setTextView(textDialog);
        // Touching a side-bar letter jumps to the first row with that letter; a -1 from the
        // adapter means no such row and nothing scrolls.
        sidebarView.setOnTouchingLetterChangedListener(new SideBar.LetterChangeListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int position = contactsAdapter.indexOfLetter(s.charAt(0));
                if (position != -1) {
                    scrollToPosition(layoutManager, position);
                }

            }
        });
    }

    /** 将列表滚动到指定位置 */
    public void scrollToPosition(LinearLayoutManager manager, int position) {
        // Puts a row that is already on screen at the top. For example, with first visible 10,
        // last visible 20 and target 15, the list scrolls by the top of child 5. Rows above or
        // below the screen are handed to RecyclerView.scrollToPosition, which only brings them
        // into view.
        int firstPosition = manager.findFirstVisibleItemPosition();
        int lastPosition = manager.findLastVisibleItemPosition();
        if (position <= firstPosition) {
            contactsListView.scrollToPosition(position);
        } else if (position <= lastPosition) {
            // getChildAt counts from the first visible row, hence the subtraction.
            int top = contactsListView.getChildAt(position - firstPosition).getTop();
            contactsListView.scrollBy(0, top);
        } else {
            contactsListView.scrollToPosition(position);
        }
    }

    /** 读取本地通讯录到数组，并且初始化sideBar */
    private void readLocalContacts() {
        // Runs on the worker thread started by loadLocalContacts. Each phone row becomes its own
        // entry, so a contact with two numbers appears twice, and rows arrive sorted by the system
        // sort key.
        List<ContactsInfo> contacts = new ArrayList<>();
        // 清空过往的通讯录号码
        phoneNumbers.clear();
        // 清空sideBar的索引
        sidebarView.clearLetters();
        // One Message carries either outcome: what 256 with the list, or 512 after any exception.
        Message message = Message.obtain();
        String sortKey;
        Cursor cursor = null;
        try {
            Uri PHONES = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            cursor = getContentResolver().query(PHONES, new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY);
            while (cursor.moveToNext()) {
                ContactsInfo c = new ContactsInfo();
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                int phoneId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                // Appended in step with contacts, which keeps phoneNumbers index-aligned with
                // deviceContacts once the handler appends this list to an empty deviceContacts.
                phoneNumbers.add(CheckUtils.formatNumber(phone));
                c.setName(name);
                c.setNumber(phone);
                c.setLocalIndex(phoneId);
                c.setUserId(currentUserId);

                String pinyin = PinyinUtil.toPinyin(name);
                // The first character of the pinyin form becomes both the row's section letter and
                // a side-bar entry.
                sortKey = Character.toString(pinyin.charAt(0));
                c.setFirstLetter(sortKey);
                // 添加索引
                sidebarView.addLetter(sortKey);
                contacts.add(c);
            }
        } catch (Exception e) {
            // Any failure, including a null cursor failing on moveToNext, is reported as 512 and
            // no partial list is delivered; the finally block still closes the cursor.
            message.what = 512;
            contactsHandler.sendMessage(message);
            return;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        message.what = 256;
        message.obj = contacts;
        contactsHandler.sendMessage(message);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(PacketAckEvent event) {
        // Only the packet of the most recent friend request matches; on a match the request is
        // reported as failed and the progress dialog closes.
        if (event.packetId.equals(pendingPacketId)) {
            Toast.makeText(this, InternationalizationHelper.getString("Greeting_failure"), Toast.LENGTH_SHORT).show();
            DialogUtils.dismissProgress();
        }
    }

    /**
     * 列表刷新消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void helloEventBus(ContactsListHolder holder) {
        // Replaces the shown rows with the list carried by the event.
        contactList.clear();
        contactList.addAll(holder.contacts);
        contactsAdapter.setContacts(contactList);
    }

    @Override
    public void onActionClick(int position, int actionType, int status) {
        // With actionType 1, status 1 opens the chat and any other status asks to send a friend
        // request; any other actionType fetches an invite link for SMS. The position and contact
        // ID are stored first because the dialogs and async callbacks read them later.
        selectedPosition = position;
        selectedContactId = contactList.get(selectedPosition).getContactId();
        // A friend request made from this row goes to this contact.
        currentUser.setUserId(selectedContactId);
        currentUser.setNickName(contactList.get(selectedPosition).getName());
        if (actionType == 1) {
            if (status == 1) {
                openChatWithFriend();
            } else {
                showAddFriendDialog();
            }
        } else {
            queryContactByNumber();
        }
    }

    /**
     * 查询单个联系人的邀请链接，面向未注册的联系人
     */
    private void queryContactByNumber() {
        // Sends the row's number to the invite endpoint. On code 1 the returned URL goes into the
        // SMS confirmation, any other code shows the server message, and a network failure shows a
        // generic server error.
        Map<String, String> params_m = new HashMap<>();
        params_m.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params_m.put("to", contactList.get(selectedPosition).getNumber());

        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });
        ApiClient.newShopApi().url(this.appSession.contactInviteUrl).params(params_m).build().enqueue(new JsonCallback<ContactQueryBean>(ContactQueryBean.class) {
            @Override
            public void onSuccess(DataResponse<ContactQueryBean> response) {
                DialogUtils.dismissProgress();
                if (response.getCode() == 1) {
                    ContactQueryBean queryBean = response.getInstance();
                    String url = queryBean.getUrl();
                    queryBean.getTo();

                    showSmsInvite(url);
                } else {
                    ToastUtils.showToast(LocalContactsActivity.this, response.getMsg());
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                DialogUtils.dismissProgress();
                ToastUtils.showToast(LocalContactsActivity.this, InternationalizationHelper.getString("JXServer_Error"));
            }
        });
    }

    @Override
    public void onItemClick(int position) {
        // Opens the detail screen with the tapped ContactsInfo passed as a serializable extra
        // under the key target.
        Intent detailIntent = new Intent(this, LocalContactsDetailActivity.class);
        ContactsInfo contactsInfo = contactList.get(position);
        Bundle bundle = new Bundle();
        bundle.putSerializable("target", contactsInfo);
        detailIntent.putExtras(bundle);
        startActivity(detailIntent);
    }

    /**
     * 系统短信触发
     */
    private void showSmsInvite(String url) {
        // The dialog text and the SMS body are the same: invite text, a newline, then the link.
        // The number is read from selectedPosition when the button is pressed, not when the dialog
        // opens.
        String content = inviteText + "\n" + url;
        DialogUtils.showConfirm(this, InternationalizationHelper.getString("Send_Messages"), content, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri smsToUri = Uri.parse("smsto:" + contactList.get(selectedPosition).getNumber());
                Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                intent.putExtra("sms_body", content);
                startActivity(intent);
            }
        });
    }

    /**
     * Looks up the stored friend record and opens ChatActivity by its user ID, after broadcasting
     * a UI refresh and a count reset.
     */
    private void openChatWithFriend() {
        Friend friend = FriendDao.getInstance().getFriend(currentUserId, contactList.get(selectedPosition).getContactId());
        MessageBroadcasts.sendMessageUiUpdate(this);
        MessageBroadcasts.sendMessageNumReset(this);
        Intent intent = new Intent(mContext, ChatActivity.class);
        intent.putExtra("friend_user_id", friend.getUserId());
        startActivity(intent);
    }

    private void showAddFriendDialog() {
        // The greeting is a localized prefix plus the logged-in user's nickname, and the same text
        // is sent if the user confirms.
        final String message = InternationalizationHelper.getString("JXNewFriendVC_Iam") + MyApplication.getApp().getLoginUser().getNickName();
        // 好友验证请求
        DialogUtils.showConfirm(this, InternationalizationHelper.getString("Friend_Verification_Request"), message, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addAttention(message);
            }
        });
    }

    /**
     * Does nothing without a logged-in user. The response type picks the next step. Types 1 or 3
     * send and store a greeting via sendNewFriendMessage. Types 2 or 4 send a different friend
     * message through CoreService without storing it, then post a change event. Type 5 shows the
     * JX_focus_failed_and_black toast, and other values only close the dialog.
     */
    private void addAttention(String message) {
        if (MyApplication.getApp().getLoginUser() == null) {
            return;
        }
        // 关注用户
        Map<String, String> params_m = new HashMap<>();
        params_m.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        params_m.put("toUserId", selectedContactId);

        DialogUtils.showProgressDefaultCancelable(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DialogUtils.dismissProgress();
            }
        });
        ApiClient.newShopApi().url(this.appSession.addAttentionUrl).params(params_m).build().enqueue(new JsonCallback<AddAttentionResult>(AddAttentionResult.class) {
            @Override
            public void onSuccess(DataResponse<AddAttentionResult> dataResponse) {
                DialogUtils.dismissProgress();
                if (dataResponse.getInstance().getType() == 1 || dataResponse.getInstance().getType() == 3) {
                    sendNewFriendMessage(message);

                } else if (dataResponse.getInstance().getType() == 2 || dataResponse.getInstance().getType() == 4) {
                    newFriendMessage = NewFriendMessage.createWillSendMessage(MyApplication.getApp().getLoginUser(), 508, message, currentUser);
                    // Relies on the binding started in initFields having connected, since
                    // coreService stays null until then.
                    coreService.sendNewFriendMessage(selectedContactId, newFriendMessage);
                    // Kept so a later PacketAckEvent for this packet can be tied back to this
                    // request.
                    pendingPacketId = newFriendMessage.getPacketId();
                    EventBus.getDefault().post(new StringHolder("change"));
                } else if (dataResponse.getInstance().getType() == 5) {
                    ToastUtils.showToast(LocalContactsActivity.this, InternationalizationHelper.getString("JX_focus_failed_and_black"));
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                DialogUtils.dismissProgress();
                Toast.makeText(LocalContactsActivity.this, InternationalizationHelper.getString("Greeting_failure"), Toast.LENGTH_SHORT).show();
                ToastUtils.showUnknownError(LocalContactsActivity.this);
            }
        });

    }

    /**
     * Falls back to a localized greeting when the text is empty. It stores the friend message,
     * sends it through CoreService, records its packet ID and posts a CountHolder. Then it saves a
     * matching outgoing chat record.
     */
    private void sendNewFriendMessage(String message) {// 发送关注消息
        if (TextUtils.isEmpty(message)) {
            message = InternationalizationHelper.getString("HEY-HELLO");
        }
        newFriendMessage = NewFriendMessage.createWillSendMessage(MyApplication.getApp().getLoginUser(), 500, message, currentUser);
        NewFriendDao.getInstance().createOrUpdateNewFriend(newFriendMessage);
        Log.e("NewFriendDao", "----" + NewFriendDao.getInstance().createOrUpdateNewFriend(newFriendMessage));

        coreService.sendNewFriendMessage(selectedContactId, newFriendMessage);
        pendingPacketId = newFriendMessage.getPacketId();
        EventBus.getDefault().post(new CountHolder(123));

        // 把这条消息存本地
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(1);
        chatMessage.setMySend(true);
        chatMessage.setFromUserName(MyApplication.getApp().getLoginUser().getNickName());
        chatMessage.setFromUserId(MyApplication.getApp().getUserId());
        chatMessage.setContent(message);
        chatMessage.setTimeSend(TimeUtil.currentTime());

        // The chat record gets its own random 32-character hex ID, separate from the friend
        // message's packet ID.
        chatMessage.setPacketId(UUID.randomUUID().toString().replaceAll("-", ""));
        chatMessage.setMessageState(ChatMessage.STATE_SUCCESS);
        // Filed under the owner and peer IDs taken from the friend message just built.
        ChatMessageDao.getInstance().saveNewSingleChatMessage(newFriendMessage.getOwnerId(), newFriendMessage.getUserId(), chatMessage);
    }


    /** 监听点击发送 */
    @OnClick(R.id.sendView)
    public void onSendMessageViewClicked() {
        // 系统短信
        Uri smsToUri = Uri.parse("smsto:" + contactList.get(selectedPosition).getNumber());
        // Uses the row chosen by the last onActionClick; the body is smsBody followed directly by
        // inviteText with no separator.
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", smsBody + inviteText);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the footer input if it is open and only finishes on the next press;
        // returning true stops the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (footerInputLayout.getVisibility() == View.VISIBLE) {
                    footerInputLayout.setVisibility(View.GONE);
                } else {
                    finish();
                }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** 监听点击关闭 */
    @OnClick(R.id.backImageView)
    public void onBackImageViewClicked() {
        // Closing the footer also hides the keyboard and clears the draft.
        footerInputLayout.setVisibility(View.GONE);
        // 隐藏输入法键盘
        inputMethodManager.hideSoftInputFromWindow(inputShapeView.getApplicationWindowToken(), 0);
        inputShapeView.setText("");
    }

    /**
     * Queries one page per call and calls itself from the success callback for the next page, so
     * pages go out one after another. Non-null matches accumulate in queryResults; after the last
     * page the dialog closes and mergeQueryResults runs. A code other than 1 or a network error
     * stops paging without merging.
     */
    private void queryRegisteredContacts() {
        if (phoneNumbers.size() == 0) {
            DialogUtils.dismissProgress();
            ToastUtils.showToast(LocalContactsActivity.this, InternationalizationHelper.getString("Local address book has no contacts"));
            return;
        }
        // The page is sent as one comma-separated string under telephone.
        String phoneNumberList = joinPhoneNumbers(phoneNumbers, startIndex, endIndex);// 取100个号码给接口去比对
        HashMap<String, String> map = new HashMap<>();
        map.put("telephone", phoneNumberList);
        map.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        ApiClient.post().url(appSession.contactQueryUrl).params(map).build().enqueue(new ApiCallback<ContactQueryBean>(ContactQueryBean.class) {
            @Override
            public void onSuccess(ListResponse<ContactQueryBean> listResponse) {
                if (listResponse.getCode() == 1) {
                    List<ContactQueryBean> currentResults = new ArrayList<>();
                    currentResults.addAll(listResponse.getInstance());

                    for (ContactQueryBean bean : currentResults) {
                        if (bean == null) {
                            continue;
                        }
                        queryResults.add(bean);
                    }

                    // For example, with 250 numbers and pageCount 3, the windows are 0..99,
                    // 100..199, then 200..299 clamped to 200..249. The third success makes
                    // pageIndex 4 and triggers the merge.
                    pageIndex++;
                    if (pageIndex <= pageCount) {
                        startIndex += 100;
                        endIndex += 100;
                        if (endIndex >= phoneNumbers.size()) {
                            endIndex = phoneNumbers.size() - 1; // 最后一页不足100个号码
                        }
                        queryRegisteredContacts();
                    } else {
                        DialogUtils.dismissProgress();

                        mergeQueryResults();
                    }
                } else {
                    DialogUtils.dismissProgress();
                    ToastUtils.showToast(LocalContactsActivity.this, listResponse.getMsg());
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                DialogUtils.dismissProgress();
                ToastUtils.showToast(LocalContactsActivity.this, InternationalizationHelper.getString("JXServer_Error"));
            }
        });
    }

    /**「用phoneNumbers存的所有号码根据索引对应拼接」*/
    public static String joinPhoneNumbers(List<String> numbers, int start, int end) {
        // Joins numbers[start..end] with commas and stops early at the end of the list. start must
        // be a valid index because it is read without a check. For example, [a, b, c] with 0..99
        // gives a,b,c.
        String joined = "";
        int index = start;

        while(index <= end) {
            if (index == start) {
                joined = joined + numbers.get(start);// 第一个号码不加逗号
            } else {
                if (index >= numbers.size()) {
                    break;// 到头了
                }
                // 从第二个号码开始，统一加,
                joined = joined + ",";
                joined = joined + numbers.get(index);// 每次获取当前号码
            }

            ++index;
        }

        return joined;
    }

    /**
     * Rebuilds the lists. All device rows go into contactList, each server match is moved from
     * there to the front of filteredContacts in result order, and the remaining rows follow.
     * Matching uses the formatted number, trying phone before telephone, and indexOf picks the
     * first device row with that number.
     */
    private void mergeQueryResults() {
        contactList.addAll(deviceContacts);
        int index = 0, index_left = 0;
        for (ContactQueryBean bean : queryResults) {
            if (!phoneNumbers.contains(bean.getPhone()) && !phoneNumbers.contains(bean.getTelephone())) {
                continue;
            }
            if (phoneNumbers.contains(bean.getPhone())) {
                index = phoneNumbers.indexOf(bean.getPhone());
            } else if (phoneNumbers.contains(bean.getTelephone())) {
                index = phoneNumbers.indexOf(bean.getTelephone());
            }

            deviceContacts.get(index).setRegisterFlag(1);
            deviceContacts.get(index).setContactId(bean.getUserId() + "");
            deviceContacts.get(index).setBusiness(bean.getBusiness());
            // 挪到上列
            filteredContacts.add(index_left, deviceContacts.get(index));
            contactList.remove(deviceContacts.get(index));
            // Counting moved rows makes each next match land right after the previous one, keeping
            // the registered block ahead of the rest.
            index_left++;
        }

        filteredContacts.addAll(contactList);
        contactList.clear();
        // 判断是否好友
        for (Friend friend : friends) {
            for (ContactQueryBean bean : queryResults) {
                // A friend's telephone is compared with both fields of each match. The matching
                // device row is marked as a friend and takes the friend's user ID as its contact
                // ID, and friends without a telephone are skipped.
                if (friend.getTelephone() == null) {
                    continue;
                }
                if (bean.getPhone().equals(friend.getTelephone()) || bean.getTelephone().equals(friend.getTelephone())) {
                    int matchIndex = phoneNumbers.contains(bean.getPhone()) ? phoneNumbers.indexOf(bean.getPhone()) : phoneNumbers.indexOf(bean.getTelephone());
                    if (matchIndex != -1) {
                        deviceContacts.get(matchIndex).setIsFriend(1);
                        deviceContacts.get(matchIndex).setContactId(friend.getUserId());
                    }
                }
            }
        }
        // contactList again becomes the whole merged list for display.
        contactList.addAll(filteredContacts);
        // index_left equals the number of rows moved to the front, that is, the registered
        // contacts.
        LocaleHelper.saveLocalHeadIndex(this, index_left);// 缓存已注册的联系人数量
        contactsAdapter.notifyDataSetChanged();
        // A copy is saved on a background thread, so later edits to contactList do not change what
        // is written; the handler is passed along to the DAO.
        final List<ContactsInfo> contactsToSave = new ArrayList<>(contactList);
        new Thread() {
            @Override
            public void run() {
                super.run();
                PhoneBookDao.getInstance().updateContactList(contactsHandler, contactsToSave);
            }
        }.start();
    }

    /** 搜索（输入框监听器） */
    TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Whitespace is removed and letters lowered on both the query and the names before a
            // substring match. For example, the query "Li N" becomes "lin", which matches the name
            // "Li Na" as "lina". An empty query restores the full list, and empty names are
            // skipped.
            String sourceText = s.toString();
            List<ContactsInfo> filters = new ArrayList<>();
            if (TextUtils.isEmpty(sourceText)) {
                contactList.clear();
                contactList.addAll(filteredContacts);// 展示数据源的通讯录
                contactsAdapter.notifyDataSetChanged();
                return;
            }
            sourceText = sourceText.replaceAll("\\s*", "");
            sourceText = sourceText.toLowerCase();
            //查询名字 有这个字符串的联系人名单
            for (int i = 0; i < filteredContacts.size(); i++) {
                String name = filteredContacts.get(i).getName();
                name = name.replaceAll("\\s*", "");
                name = name.toLowerCase();
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                if (name.contains(sourceText)) {
                    filters.add(filteredContacts.get(i));
                }
            }
            //更新数据源
            contactList.clear();
            contactList.addAll(filters);
            contactsAdapter.notifyDataSetChanged();
        }
    };

    /** 请求处理器 */
    class ContactsHandler extends Handler {
        /**
         * Every message first closes the progress dialog. 256 delivers the address book rows, 512
         * reports a read failure, and 768 supplies the SMS body prefix.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DialogUtils.dismissProgress();
            switch (msg.what) {
                case 256:
                    @SuppressWarnings("unchecked")
                    List<ContactsInfo> deviceContactsFromDevice = (List<ContactsInfo>) msg.obj;
                    if (deviceContactsFromDevice.size() != 0 && deviceContactsFromDevice != null) {
                        deviceContacts.addAll(deviceContactsFromDevice);
                        int contactsSize = deviceContacts.size();
                        // pageCount becomes the ceiling of size / 100 through the remainder check
                        // below.
                        pageCount = contactsSize / 100;
                        pageRemainder = contactsSize % 100;
                        if (pageRemainder != 0) {
                            pageCount =pageCount + 1;
                        }

                        // The dialog was just dismissed at the top of handleMessage, so it is
                        // shown again to cover the paged queries.
                        DialogUtils.showProgressDefaultCancelable(LocalContactsActivity.this, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                DialogUtils.dismissProgress();
                            }
                        });
                        queryRegisteredContacts();
                    } else {
                        // 否则刷新当前页
                        contactsAdapter.notifyDataSetChanged();
                        ToastUtils.showToast(LocalContactsActivity.this, InternationalizationHelper.getString("Local address book has no contacts"));
                    }
                    break;
                case 512:
                    ToastUtils.showToast(LocalContactsActivity.this, InternationalizationHelper.getString("Get_local_address_book_error"));
                    break;
                case 768:
                    smsBody = (String) msg.obj;
                    break;
            }
        }
    }


    /**
     * The title back arrow finishes directly, unlike the hardware back key, which closes the
     * footer first.
     */
    private void setupTitleBar() {
        ImageView backImageView = findViewById(R.id.iv_title_left);
        ThemeUtil.tintBackIcon(backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView tv_title_center = findViewById(R.id.tv_title_center);
        tv_title_center.setTextColor(getResources().getColor(R.color.res_title_text));
        tv_title_center.setText(InternationalizationHelper.getString("Phone_book"));
        findViewById(R.id.iv_title_right).setVisibility(View.GONE);
    }

    /** 服务连接 */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so a dropped connection leaves no stale service reference.
            coreService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            coreService = ((CoreService.LocalBinder) service).getService();
        }
    };

    /**
     * Runs the full field setup when the base class reports this callback.
     */
    @Override
    public void onCameraPermissionSuccess(int phoneCODE) {
        initFields();
    }

    @Override
    public void initData() {

    }
    @Override
    protected void onDestroy() {
        // Releases the EventBus registration, drops queued handler messages so none are handled
        // after destruction, and unbinds only when binding was requested.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (contactsHandler != null) {
            contactsHandler.removeCallbacksAndMessages(null);
        }
        if (serviceBound) {
            unbindService(serviceConnection);
        }
    }
}
