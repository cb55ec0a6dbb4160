/*
 * Shows a swipeable full-screen gallery of image URLs passed in the fragment arguments, with a
 * page counter and an optional check box that records which pages the user has unchecked. The
 * pager adapter inflates and caches one page view per position in pageViews and loads each image
 * into it through ImageLoader. Each page change calls updatePageInfo, which keeps currentImageUrl
 * and currentMsgId in step with the visible page. A broadcast receiver, registered in onCreateView
 * and unregistered in onDestroyView, closes the fragment on "singledown" and on "longpress" opens
 * a menu to forward, send, save or collect the current image. When readDeleteMode is 1 the window
 * is marked secure, closing broadcasts a message deletion, and all four menu actions are refused
 * with a toast.
 */
package com.britevio.eccalc.ichat.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.auth.LoginPrefs;
import com.britevio.eccalc.ichat.bean.collection.Collectiion;
import com.britevio.eccalc.ichat.bean.message.ChatMessage;
import com.britevio.eccalc.ichat.call.JsonCallback;
import com.britevio.eccalc.ichat.config.IntentKeys;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.db.dao.ChatMessageDao;
import com.britevio.eccalc.ichat.http.ApiClient;
import com.britevio.eccalc.ichat.http.response.DataResponse;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.ui.base.BaseFragment;
import com.britevio.eccalc.ichat.ui.message.InstantMessageActivity;
import com.britevio.eccalc.ichat.util.MessageForwarder;
import com.britevio.eccalc.ichat.util.ToastUtils;
import com.britevio.eccalc.ichat.view.SaveImagePopup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImagePreviewFragment extends BaseFragment {

    private ArrayList<String> imageUrls;
    /**
     * Message ids matched to imageUrls by index, so msgIds.get(position) names the message holding
     * the image at that page.
     */
    private ArrayList<String> msgIds;
    /**
     * Page shown first; it is applied to the pager only when it is below imageUrls.size().
     */
    private int startPosition;
    /**
     * When false the check box is hidden and selectedPositions is never changed.
     */
    private boolean selectionEnabled;
    private ViewPager viewPager;
    private CheckBox selectCheckBox;
    private TextView indexCountView;
    /**
     * Both current fields are read by the long-press menu, so they must follow the visible page;
     * updatePageInfo keeps them in step.
     */
    private String currentImageUrl;
    private String currentMsgId;
    /**
     * A new popup is built on each long press; the field lets its click handler dismiss it.
     */
    private SaveImagePopup actionMenu;
    private FrameLayout rootLayout;

    /**
     * 阅后即焚消息，isReadDel：1-阅后即焚
     */
    private int readDeleteMode;
    /**
     * Sent back in the delete broadcast so the receiver can find which message to remove.
     */
    private int messagePosition;
    private String loginUserId;
    /**
     * Used with the login user id to look up the current message for forwarding and sending.
     */
    private String friendUserId;
    // Positions whose check box is unchecked
    private List<Integer> selectedPositions = new ArrayList<>();
    private ImagePreviewFragment.PreviewReceiver previewReceiver = new ImagePreviewFragment.PreviewReceiver();
    /**
     * Cache of inflated page views by position; entries are kept after destroyItem, so a page
     * returning to the screen reuses its view.
     */
    SparseArray<View> pageViews = new SparseArray<View>();

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean isCreated) {
        // Full-screen is cleared again in onDestroyView, so the two calls must stay paired.
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Bundle bundle = getArguments();
        if (bundle != null) {
            imageUrls = bundle.getStringArrayList("images");
            msgIds = bundle.getStringArrayList("msg_id");
            startPosition = bundle.getInt("position", 0);
            selectionEnabled = bundle.getBoolean("change_selected", false);
            friendUserId = bundle.getString("friend_user_id");
            readDeleteMode = bundle.getInt("isReadDel", 0);
            messagePosition = bundle.getInt(IntentKeys.removeMessagePositionKey, 0);
        }

        // A missing "images" list becomes empty, so the adapter count and the index checks work
        // without null tests.
        if (imageUrls == null) {
            imageUrls = new ArrayList<>();
        }

        loginUserId = MyApplication.getApp().getUserId();

        // FLAG_SECURE blocks screenshots and screen recording while a read-and-delete image is
        // shown; it is cleared again in onDestroyView.
        if (readDeleteMode == 1) {
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        registerPreviewReceiver();
        initViews();
    }

    private void registerPreviewReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("singledown");
        intentFilter.addAction("longpress");
        // From API 33 a dynamically registered receiver must state whether it is exported;
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(previewReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(previewReceiver, intentFilter);
        }
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        indexCountView = (TextView) findViewById(R.id.index_count_tv);
        selectCheckBox = (CheckBox) findViewById(R.id.check_box);
        rootLayout = (FrameLayout) findViewById(R.id.preview_root_layout);

        viewPager.setPageMargin(10);
        viewPager.setAdapter(new ImagePreviewFragment.PreviewPagerAdapter());
        // Tapping the pager removes this fragment at once, without the read-and-delete broadcast
        // that the "singledown" path sends.
        viewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(ImagePreviewFragment.this).commit();
            }
        });

        // Called directly because setting the current item in code does not report the first page
        // to the listener added below.
        updatePageInfo(startPosition);
        if (startPosition < imageUrls.size())
            viewPager.setCurrentItem(startPosition);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updatePageInfo(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void updatePageInfo(final int position) {
        // The counter is cleared when the starting position was out of range; otherwise it shows a
        // 1-based index, e.g. position 2 of 5 images gives "3/5".
        if (startPosition >= imageUrls.size())
            indexCountView.setText(null);
        else
            indexCountView.setText((position + 1) + "/" + imageUrls.size());

        // Out-of-range positions leave the previous current URL and message id unchanged.
        if (position < imageUrls.size() && position > -1) {
            currentImageUrl = imageUrls.get(position);
            if (msgIds != null && msgIds.size() > 0) {
                currentMsgId = msgIds.get(position);
            }
        }
        if (!selectionEnabled) {
            selectCheckBox.setVisibility(View.GONE);
        } else {
            // The listener is detached first so the setChecked calls below, which only reflect
            // stored state, do not add or remove the position again.
            selectCheckBox.setOnCheckedChangeListener(null);
            // The stored list holds unchecked pages, so a stored position shows an unchecked box
            // and any other position shows it checked.
            if (isSelected(position)) {
                selectCheckBox.setChecked(false);
            } else {
                selectCheckBox.setChecked(true);
            }
            // A fresh listener is bound on each page change because it captures this page's
            // position.
            selectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        removeSelection(position);
                    } else {
                        addSelection(position);
                    }
                }
            });
        }
    }

    void addSelection(int position) {
        // The membership test keeps each position in the list at most once.
        if (!isSelected(position)) {
            selectedPositions.add(position);
        }
    }

    void removeSelection(int position) {
        if (isSelected(position)) {
            // Integer.valueOf makes List.remove drop the matching value; passing the int would
            // remove by index and could throw or drop the wrong entry.
            selectedPositions.remove(Integer.valueOf(position));
        }
    }

    boolean isSelected(int position) {
        return selectedPositions.indexOf(position) != -1;
    }



    /**
     * Page views come from and stay in pageViews, so this adapter never recreates a view for a
     * position it has already inflated.
     */
    class PreviewPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = pageViews.get(position);
            if (view == null) {
                // Inflated without a parent so the view can be added to the container by hand
                // below.
                view = LayoutInflater.from(container.getContext()).inflate(R.layout.activity_single_image_preview, null, false);
                pageViews.put(position, view);
            }
            // The image is loaded again on each instantiation, even when the view came from the
            // cache.
            ImageLoader.getInstance().displayWithProgress(imageUrls.get(position), view);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = pageViews.get(position);
            if (view == null) {
                // Falls back to the base class only when no cached view exists for the position.
                super.destroyItem(container, position, object);
            } else {
                container.removeView(view);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is the match.
            return view == object;
        }
    }

    /**
     * Sends the URL to the collection endpoint as type "1" with the access token, adding the
     * current message id only when one is known.
     */
    public void collectImage(String url) {
        HashMap<String, String> map = new HashMap<>();
        LoginPrefs loginPrefs = LoginPrefs.getInstance(MyApplication.getAppContext());
        map.put("access_token", loginPrefs.getAccessToken(MyApplication.getApp().cacheKey));
        map.put("url", url);
        map.put("type", "1");
        if (!TextUtils.isEmpty(currentMsgId)) {
            map.put("msgId", currentMsgId);
        }
        ApiClient.newShopApi().url(MyApplication.getApp().getMessageHelper().addCollectionUrl).params(map).build().execute(new JsonCallback<Collectiion>(Collectiion.class) {
            @Override
            public void onSuccess(DataResponse<Collectiion> dataResponse) {
                // Only a response code of 1 counts as success; then a "CollectionRefresh"
                // broadcast is sent to other parts of the app.
                if (dataResponse.getCode() == 1) {
                    Toast.makeText(getActivity(), "收藏成功", Toast.LENGTH_SHORT).show();
                    MyApplication.getApp().sendBroadcast(new Intent("CollectionRefresh"));
                }
            }

            @Override
            public void onError(okhttp3.Call call, Exception e) {
                Toast.makeText(getActivity(), "网络出现问题了", Toast.LENGTH_SHORT).show();
            }
        });
    }


    // --------------------保存图片---------------------

    public void saveImage(String url) {
        // Glide loads the URL as a bitmap without animation, and the result arrives asynchronously
        // in onResourceReady.
        Glide.with(this).asBitmap().load(url).apply(new RequestOptions().dontAnimate()).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                // Runs only once Glide delivers the bitmap. The toast appears only if the file
                // was written.
                if (saveBitmapToGallery(bitmap)) {
                    Toast.makeText(getActivity(), InternationalizationHelper.getString("ImageBrowser_saveSuccess"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Writes the bitmap as a full-quality JPEG into an "image" folder on external storage,
     * registers it with the media store, then asks the media scanner to index it; the result is
     * true only when the file write finished without an exception.
     */
    public boolean saveBitmapToGallery(Bitmap bmp) {
        File file = new File(Environment.getExternalStorageDirectory(), "image");
        if (!file.exists()) {
            file.mkdir();
        }
        // The name is the current time in milliseconds, so two saves in the same millisecond would
        // write to the same file.
        String fileName = System.currentTimeMillis() + ".jpg";
        File imageFile = new File(file, fileName);
        boolean saved = false;
        // Try-with-resources closes the stream even when compress or flush throws, and saved stays
        // false in that case.
        try (FileOutputStream out = new FileOutputStream(imageFile)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Registration runs whether or not the write above succeeded; a missing file is caught
        // here and logged.
        try {
            MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), imageFile.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));
        return saved;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (readDeleteMode == 1) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Unregistering here matches the registration in onCreateView; the receiver must not
        // outlive the view it updates.
        getActivity().unregisterReceiver(previewReceiver);
    }

    private class PreviewReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both actions are matched by exact string equality and any other action is ignored.
            if (intent.getAction().equals("singledown")) {
                if (readDeleteMode == 1) {// 阅后即焚，拍一张删除一张
                    Intent deleteIntent = new Intent(IntentKeys.messageDeleteAction);
                    deleteIntent.putExtra(IntentKeys.removeMessagePositionKey, messagePosition);
                    getActivity().sendBroadcast(deleteIntent);
                }
                // Removes the fragment after the optional delete broadcast, so a read-and-delete
                // image is removed from the chat as the preview closes.
                getActivity().getSupportFragmentManager().beginTransaction().remove(ImagePreviewFragment.this).commit();
            } else if (intent.getAction().equals("longpress")) {
                // With no current URL a toast explains that there is no image, and no menu is
                // shown.
                if (TextUtils.isEmpty(currentImageUrl)) {
                    Toast.makeText(getActivity(), InternationalizationHelper.getString("JX_ImageIsNull"), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                // Without a message id the menu is skipped silently, since forwarding and sending
                // both need a stored message.
                if (TextUtils.isEmpty(currentMsgId)) {
                    return;
                }
                actionMenu = new SaveImagePopup(getActivity(), new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The popup is dismissed before any action, including those refused below.
                        actionMenu.dismiss();
                        switch (view.getId()) {
                            case R.id.share_view:
                                // 阅后即焚消息，无法转发
                                if (readDeleteMode == 1) {
                                    ToastUtils.showToast(getActivity(), InternationalizationHelper.getString("Post-read_photos_cannot_be_sent_to_other_friends"));
                                    return;
                                }
                                // The message is looked up by login user, friend and message id,
                                // and the forwarder handles what happens next.
                                ChatMessage chatMessage = ChatMessageDao.getInstance().findMsgById(MyApplication.getApp().getUserId(), friendUserId, currentMsgId);
                                MessageForwarder.getInstance().forwardMessage(getActivity(), chatMessage, friendUserId);
                                break;
                            case R.id.send_to_friend_view:
                                //阅后即焚的时候不能发送给别人
                                if (readDeleteMode == 1) {
                                    ToastUtils.showToast(getActivity(), InternationalizationHelper.getString("Post-read_photos_cannot_be_sent_to_other_friends"));
                                    return;
                                }
                                // The message is serialized to JSON and passed as a one-item list
                                // to InstantMessageActivity in "reply_chat" mode.
                                ChatMessage messageToSend = ChatMessageDao.getInstance().findMsgById(MyApplication.getApp().getUserId(), friendUserId, currentMsgId);
                                ArrayList<String> chatMessageStr = new ArrayList<>();
                                chatMessageStr.add(messageToSend.toJsonString(true));
                                Intent intent = new Intent(getActivity(), InstantMessageActivity.class);
                                intent.putStringArrayListExtra("chatMessageStr", chatMessageStr);
                                intent.putExtra("chat_type", "reply_chat");
                                startActivity(intent);
                                // The hosting activity is finished as the new screen opens, and
                                // this fragment is removed as well.
                                getActivity().finish();
                                getActivity().getSupportFragmentManager().beginTransaction().remove(ImagePreviewFragment.this).commit();
                                break;
                            case R.id.save_image:
                                // 阅后即焚消息，无法保存
                                if (readDeleteMode == 1) {
                                    Toast.makeText(getActivity(), InternationalizationHelper.getString("burned_after_reading_cannot_be_saved"), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Saves the image on the visible page, not the one that was
                                // long-pressed if the page has changed since.
                                saveImage(currentImageUrl);
                                break;
                            case R.id.collection:
                                if (readDeleteMode == 1) {
                                    Toast.makeText(getActivity(), InternationalizationHelper.getString("burned_after_reading"), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                collectImage(currentImageUrl);
                                break;
                        }
                    }
                });
                // The popup is anchored below the pager.
                actionMenu.showAsDropDown(viewPager);
            }
        }
    }

    @Override
    protected int inflateLayoutId() {
        // Supplies the layout that BaseFragment inflates before onCreateView looks up the pager,
        // counter and check box.
        return R.layout.activity_images_preview;
    }
}
