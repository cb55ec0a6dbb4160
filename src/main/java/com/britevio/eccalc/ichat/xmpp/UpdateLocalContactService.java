/*
 * Reads the device's phone contacts, sends their normalized numbers to the server in batches of
 * 100, and reorders the list so that server-registered contacts come first. onHandleIntent queries
 * the contacts provider on the IntentService worker thread and hands the result to ContactHandler,
 * which resets the paging state and starts uploadPhoneNumbers. Each successful upload collects
 * matches and calls itself for the next batch; after the last one, mergeContacts flags registered
 * contacts and friends, saves the matched count, posts the list on EventBus and stores it through
 * PhoneBookDao. localPhones and localContacts are filled in the same order, so one index addresses
 * the same contact in both.
 */
package com.britevio.eccalc.ichat.xmpp;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;

import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.adapter.ContactsListHolder;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.ContactQueryBean;
import com.britevio.eccalc.ichat.bean.ContactsInfo;
import com.britevio.eccalc.ichat.bean.Friend;
import com.britevio.eccalc.ichat.call.ApiCallback;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.FriendDao;
import com.britevio.eccalc.ichat.db.dao.PhoneBookDao;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.ListResponse;
import com.britevio.eccalc.ichat.session.DialogUtils;
import com.britevio.eccalc.ichat.sortlist.PinyinUtil;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.LocaleHelper;
import com.britevio.eccalc.ichat.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

public class UpdateLocalContactService extends IntentService {
    private String userId;
    /**
     * Formatted numbers, index-aligned with localContacts. mergeContacts relies on that alignment
     * when it turns a number into a contact.
     */
    private List<String> localPhones;
    private ContactHandler contactHandler;
    private List<ContactsInfo> localContacts;
    /**
     * pageCount is the number of 100-number batches, and pageIndex is the 1-based number of the
     * batch in flight.
     */
    private int pageCount = 0;
    private int remainder = 0;
    private int pageIndex = 1;
    private AppConfig appConfig;
    private List<ContactQueryBean> matchedContacts;

    // 当前上传的号码区间
    int startIndex = 0;
    /**
     * Both bounds are inclusive, so 0 to 99 covers 100 numbers.
     */
    int endIndex = 99;
    /**
     * Holds the unmatched contacts during a merge, then the final ordered list that is posted and
     * saved.
     */
    private List<ContactsInfo> unmatchedContacts = new ArrayList<>();
    private List<ContactsInfo> sortedContacts = new ArrayList<>();

    public UpdateLocalContactService() {
        super("UpdateLocalContactService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        userId = MyApplication.getApp().getUserId();
        localPhones = new ArrayList<String>();
        // Created in onCreate, which runs on the main thread, so results from the worker thread
        // are handled there.
        contactHandler = new ContactHandler();
        localContacts = new ArrayList<ContactsInfo>();
        appConfig = MyApplication.getApp().getMessageHelper();
        matchedContacts = new ArrayList<ContactQueryBean>();
    }

    /**
     * Uploads the current slice of numbers. For 250 numbers, pageCount is 3 and the batches are
     * 0-99, 100-199 and 200-249, with the last endIndex clamped from 299 to 249. After the last
     * batch, the progress dialog is dismissed and the results are merged.
     */
    private void uploadPhoneNumbers() {
        if (localPhones.size() == 0) {
            DialogUtils.dismissProgress();
            ToastUtils.showToast(UpdateLocalContactService.this, InternationalizationHelper.getString("Local address book has no contacts"));
            return;
        }
        String targets = joinPhoneNumbers(localPhones, startIndex, endIndex);

        HashMap<String, String> params = new HashMap<>();
        params.put("telephone", targets);
        params.put("access_token", LoginPrefs.getInstance(MyApplication.getAppContext()).getAccessToken(MyApplication.getApp().cacheKey));
        ApiClient.post().url(appConfig.contactUploadUrl).params(params).build().execute(new ApiCallback<ContactQueryBean>(ContactQueryBean.class) {
            @Override
            public void onSuccess(ListResponse<ContactQueryBean> dataResponse) {
                if (dataResponse.getCode() == 1) {
                    List<ContactQueryBean> coll = new ArrayList<ContactQueryBean>();
                    coll.addAll(dataResponse.getInstance());
                    for (ContactQueryBean phone : coll) {
                        // Null entries in the server's list are skipped.
                        if (phone == null) {
                            continue;
                        }
                        matchedContacts.add(phone);
                    }

                    pageIndex += 1;
                    if (pageIndex <= pageCount) {
                        startIndex += 100;
                        endIndex += 100;
                        if (endIndex >= localPhones.size()) {
                            endIndex = localPhones.size() - 1;
                        }
                        uploadPhoneNumbers();
                    } else {
                        DialogUtils.dismissProgress();
                        mergeContacts();
                    }

                } else {
                    ToastUtils.showToast(MyApplication.getAppContext(), dataResponse.getMsg());
                }
            }


            @Override
            public void onError(Call call, Exception e) {
                DialogUtils.dismissProgress();
                ToastUtils.showToast(MyApplication.getAppContext(), InternationalizationHelper.getString("JXServer_Error"));
            }
        });
    }

    /**
     * 将服务器匹配的结果合并到本地联系人列表
     */
    private void mergeContacts() {
        // 先把全部本地联系人放入未匹配列表
        unmatchedContacts.addAll(localContacts);

        int count = 0;
        int iocal = 0;
        for (ContactQueryBean mat : matchedContacts) {
            // 判断是否有电话号码能够和获取到的匹配上
            if (localPhones.contains(mat.getPhone()) || localPhones.contains(mat.getTelephone())) {
                if (localPhones.contains(mat.getPhone())) {
                    iocal = localPhones.indexOf(mat.getPhone());
                } else if (localPhones.contains(mat.getTelephone())) {
                    iocal = localPhones.indexOf(mat.getTelephone());
                }
                // 拿到手机号匹配上的index找到电话里面的对象set可添加的属性
                localContacts.get(iocal).setRegisterFlag(1);
                localContacts.get(iocal).setContactId("" + mat.getUserId());
                localContacts.get(iocal).setBusiness(mat.getBusiness());
                // Inserting at count appends the matched contacts in the order the server returned
                // them, ahead of the unmatched ones added later.
                sortedContacts.add(count, localContacts.get(iocal));
                // 移除匹配上的对象将未匹配上的对象放到最后面的列表中
                unmatchedContacts.remove(localContacts.get(iocal));
                count++;
            }
        }
        // 放置没有匹配的对象到最后的列表中
        sortedContacts.addAll(unmatchedContacts);
        unmatchedContacts.clear();
        // A friend whose phone equals a matched number marks the same ContactsInfo objects already
        // in sortedContacts, so these flags show up in the posted list.
        List<Friend> groupList = FriendDao.getInstance().getAllFriends(userId);
        for (Friend friend : groupList) {
            for (ContactQueryBean b : matchedContacts) {
                if (friend.getTelephone() != null && (b.getPhone().equals(friend.getTelephone()) || b.getTelephone().equals(friend.getTelephone()))) {
                    // idx is -1 when neither number is in localPhones, and that case is skipped.
                    int idx = localPhones.contains(b.getPhone()) ? localPhones.indexOf(b.getPhone()) : localPhones.indexOf(b.getTelephone());
                    if (idx >= 0) {
                        localContacts.get(idx).setIsFriend(1);
                        localContacts.get(idx).setContactId(friend.getUserId());
                    }
                }
            }

        }
        // After the clear above, this list holds the final order, with matched contacts first.
        unmatchedContacts.addAll(sortedContacts);
        // 保存匹配上的联系人个数
        LocaleHelper.saveLocalHeadIndex(UpdateLocalContactService.this, count);
        // 更新前端页面
        EventBus.getDefault().post(new ContactsListHolder(unmatchedContacts));

        // 保存数据到本地
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The database write runs on its own thread and is given contactHandler.
                PhoneBookDao.getInstance().updateContactList(contactHandler, unmatchedContacts);
            }
        }.start();
    }


    /**
     * 拼装电话号码的接口
     *
     * @param phones     本地的电话号码列表
     * @param startIndex 开始的index
     * @param endIndex   结束的index
     */
    public static String joinPhoneNumbers(List<String> phones, int startIndex, int endIndex) {
        String nums = "";
        for (int i = startIndex; i <= endIndex; ++i) {
            if (i == startIndex) {
                nums = nums + phones.get(startIndex);
            } else {
                if (i >= phones.size()) {
                    return nums;
                }
                nums = nums + "," + phones.get(i);
            }
        }
        return nums;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent reads the contacts again from scratch.
        readLocalContacts();
    }

    /**
     * 读取联系人
     */
    private void readLocalContacts() {
        // Each Phone row becomes one entry, so a contact with two numbers yields two entries.
        // Success sends what 256 carrying the list, and any exception sends 512.
        List<ContactsInfo> phoneInfos = new ArrayList<>();
        localPhones.clear();
        Message msg = Message.obtain();
        Cursor cursor = null;
        try {
            // 联系人的Uri
            Uri localUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            //查询的字段
            String[] projection = {
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    "sort_key",
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.NUMBER};
            //按照sort_key升序查詢
            cursor = getContentResolver().query(localUri, projection, null, null,
                    "sort_key");
            while (cursor.moveToNext()) {
                ContactsInfo info = new ContactsInfo();
                // 得到联系人名称
                String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                // 得到联系人的电话号码
                String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // 得到联系人ID
                int identification = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                // The number is formatted for upload and matching, while ContactsInfo keeps the
                // raw number.
                localPhones.add(CheckUtils.formatPhoneNumber(number));

                info.setName(displayName);
                info.setNumber(number);
                info.setLocalIndex(identification);
                // The first character of the name's pinyin form is stored as the index letter.
                info.setFirstLetter(Character.toString(PinyinUtil.toPinyin(displayName).charAt(0)));
                phoneInfos.add(info);
            }
        } catch (Exception e) {
            msg.what = 512;
            contactHandler.sendMessage(msg);
            return;
        } finally {
            // The finally block closes the cursor on both the success and the error return.
            if (cursor != null) {
                cursor.close();
            }
        }
        msg.what = 256;
        msg.obj = phoneInfos;
        contactHandler.sendMessage(msg);
    }

    private class ContactHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The progress dialog is dismissed for both result codes before they are handled.
            DialogUtils.dismissProgress();
            switch (msg.what) {
                case 256:
                    List<ContactsInfo> contacts = (List<ContactsInfo>) msg.obj;
                    if (contacts.size() == 0 || contacts == null) {
                        ToastUtils.showToast(MyApplication.getAppContext(), InternationalizationHelper.getString("Local address book has no contacts"));
                        return;
                    }
                    // All state from an earlier run is reset, so repeated intents do not mix their
                    // results.
                    localContacts.clear();
                    matchedContacts.clear();
                    unmatchedContacts = new ArrayList<>();
                    sortedContacts = new ArrayList<>();
                    startIndex = 0;
                    endIndex = 99;
                    pageIndex = 1;
                    localContacts.addAll(contacts);
                    int num = localContacts.size();
                    // Rounds up to whole batches: 250 contacts gives 2 full pages with a remainder
                    // of 50, so pageCount becomes 3.
                    pageCount = num / 100;
                    remainder = num % 100;
                    if (remainder != 0) {
                        pageCount = pageCount + 1;
                    }
                    uploadPhoneNumbers();
                    break;
                case 512:
                    ToastUtils.showToast(MyApplication.getAppContext(), InternationalizationHelper.getString("Get_local_address_book_error"));
                    break;
            }
        }
    }
}
