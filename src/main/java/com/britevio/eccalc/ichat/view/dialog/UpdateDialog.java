/*
 * Shows an update prompt whose text, split on '|', becomes a numbered list in a RecyclerView. The
 * constructor stores the text and the forced flag. onCreate binds the views, splits the text into
 * the adapter and uses the flag to decide whether the close icon appears. Close and confirm clicks
 * arrive through UpdateDialog_ViewBinding at onClick, which dismisses the dialog on close and
 * calls onConfirm on confirm.
 */
package com.britevio.eccalc.ichat.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.util.CheckUtils;
import com.britevio.eccalc.ichat.util.DuplicateActionFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// 更新提示弹框
public class UpdateDialog extends Dialog {
    private UpdateContentAdapter contentAdapter;
    private Context context;
    private String content;
    // 强制更新
    private boolean forced;

    /**
     * The isShow argument is stored as forced.
     */
    public UpdateDialog(Context context, String content, boolean isShow) {
        super(context, R.style.UpdateDialogStyle);
        this.context = context;
        this.content = content;
        this.forced = isShow;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update);
        ButterKnife.bind(this);
        setCanceledOnTouchOutside(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecycleContent.setLayoutManager(layoutManager);
        contentAdapter = new UpdateContentAdapter(context);
        // setItems runs before setAdapter, so the list is already filled when it is first
        // attached.
        contentAdapter.setItems(splitContent(content));
        mRecycleContent.setAdapter(contentAdapter);
        // A forced update hides the close icon, which leaves confirm as the only on-screen button.
        ivUpdateClose.setVisibility(this.forced ? View.GONE : View.VISIBLE);
        setCancelable(this.forced);
    }

    /**
     * Splits on a literal '|', escaped because split takes a regex: "a|b|c" gives three items, and
     * trailing empty strings are dropped, so "a|b|" gives two. Content that CheckUtils.isEmpty
     * accepts gives one blank item, which the adapter shows as "1.".
     */
    private List<String> splitContent(String content) {
        List<String> items = new ArrayList<>(16);
        if (CheckUtils.isEmpty(content)) {
            items.add("");
            return items;
        }
        // Arrays.asList returns a fixed-size list, which works here because the adapter copies the
        // items into its own list.
        return Arrays.asList(content.split("\\|"));
    }

    private void close() {
        dismiss();
    }

    /**
     * ivUpdateClose and mRecycleContent are assigned by UpdateDialog_ViewBinding during
     * ButterKnife.bind in onCreate.
     */
    @BindView(R.id.iv_update_close)
    ImageView ivUpdateClose;
    @BindView(R.id.recycle_update_content)
    RecyclerView mRecycleContent;

    @OnClick({R.id.iv_update_close, R.id.tv_update_confirm})
    public void onClick(View view) {
        // A click is dropped when DuplicateActionFilter.allowAction rejects the view id.
        if (DuplicateActionFilter.allowAction(view.getId())) {
            switch (view.getId()) {
                case R.id.iv_update_close:
                    close();
                    break;
                case R.id.tv_update_confirm:
                    onConfirm();
                    break;
            }
        }
    }

    // 返回键是否响应
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here, so it never reaches the default handling, whether or not
        // the update is forced.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onConfirm() {
    }
}
