/*
 * Shows a modal message dialog with up to two text lines and either a pair of buttons or a single
 * button, set up through the nested Builder. The Builder creates the dialog at once and writes
 * straight into its private fields. show() then lets the framework run onCreate, which inflates
 * the layout and binds the views, and only after that copies the field values onto those views in
 * refreshViews. Every button click dismisses the dialog before it calls the matching listener, if
 * one was set.
 */
package com.britevio.eccalc.ichat.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.util.CheckUtils;

public class CommonDialog extends Dialog {

    // 点击其它区域是否可关闭 (默认为false)
    private boolean cancelOnTouchOutside = false;
    // 是否显示双按钮 (默认为双按钮)
    private boolean doubleButtons = true;
    // 内容
    private String contentFirst;
    private String contentSecond;
    private String singleText;
    private String leftText;
    private String rightText;
    /**
     * Used for the first line only when contentFirst is empty; it is shown as parsed HTML and
     * keeps the view's own text color.
     */
    private String htmlContent;
    /**
     * The color fields hold color resource ids, and each is resolved through the context every
     * time refreshViews runs.
     */
    private int contentFirstColor = R.color.c_4A4A4A;
    private int contentSecondColor = R.color.c_4A4A4A;
    private int singleColor = R.color.black;
    private int leftColor = R.color.c_9B9B9B;
    private Typeface singleTypeface = Typeface.DEFAULT;
    private int rightColor = R.color.black;
    /**
     * rightListener also serves the single button; either listener may be null, and then a click
     * only dismisses the dialog.
     */
    private View.OnClickListener leftListener;
    private View.OnClickListener rightListener;
    private Context context;

    /**
     * Private, so instances come only from Builder, which passes the commonDialog style.
     */
    private CommonDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bound view fields exist only after this point, and refreshViews depends on them.
        setContentView(R.layout.dialog_common);
        ButterKnife.bind(this);
    }

    @Override
    public void show() {
        // super.show() triggers onCreate on the first show, so refreshViews must run after it, or
        // the bound views would still be null.
        super.show();
        refreshViews();
    }

    private void refreshViews() {
        setCanceledOnTouchOutside(cancelOnTouchOutside);
        // contentFirst takes priority over htmlContent: with contentFirst "Hi" and htmlContent
        // also set, only "Hi" appears, in contentFirstColor.
        if (CheckUtils.isNotEmpty(contentFirst)) {
            mTextContentFirst.setVisibility(View.VISIBLE);
            mTextContentFirst.setText(contentFirst);
            mTextContentFirst.setTextColor(context.getResources().getColor(contentFirstColor));
        }else if(CheckUtils.isNotEmpty(htmlContent)) {
            mTextContentFirst.setVisibility(View.VISIBLE);
            mTextContentFirst.setText(Html.fromHtml(htmlContent));
        } else {
            mTextContentFirst.setVisibility(View.GONE);
        }
        if (CheckUtils.isNotEmpty(contentSecond)) {
            mTextContentSecond.setVisibility(View.VISIBLE);
            mTextContentSecond.setText(contentSecond);
            mTextContentSecond.setTextColor(context.getResources().getColor(contentSecondColor));
        } else {
            mTextContentSecond.setVisibility(View.GONE);
        }
        // doubleButtons starts true and Builder never changes it, so dialogs built by Builder
        // always take this branch.
        if (doubleButtons) {
            mTextSingle.setVisibility(View.GONE);
            mLayoutDouble.setVisibility(View.VISIBLE);
            // An empty label keeps whatever text the layout gives the view, but the color is still
            // applied.
            if (CheckUtils.isNotEmpty(leftText)) {
                mTextLeft.setText(leftText);
            }
            mTextLeft.setTextColor(context.getResources().getColor(leftColor));
            if (CheckUtils.isNotEmpty(rightText)) {
                mTextRight.setText(rightText);
            }
            mTextRight.setTextColor(context.getResources().getColor(rightColor));
            // The listeners are assigned again on every show, so each show replaces the previous
            // ones rather than adding more.
            mTextLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (CheckUtils.isNotNull(leftListener)) {
                        leftListener.onClick(v);
                    }
                }
            });
            mTextRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (CheckUtils.isNotNull(rightListener)) {
                        rightListener.onClick(v);
                    }
                }
            });
        } else {
            mTextSingle.setVisibility(View.VISIBLE);
            mLayoutDouble.setVisibility(View.GONE);
            // Color and typeface are applied only when singleText is set, so an empty label also
            // keeps the layout's styling.
            if (CheckUtils.isNotEmpty(singleText)) {
                mTextSingle.setText(singleText);
                mTextSingle.setTextColor(context.getResources().getColor(singleColor));
                mTextSingle.setTypeface(singleTypeface);
            }
            mTextSingle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // The single button reuses rightListener, so setRightClickListener covers both
                    // layouts.
                    if (CheckUtils.isNotNull(rightListener)) {
                        rightListener.onClick(v);
                    }
                }
            });
        }
    }

    /**
     * These fields are filled by CommonDialog_ViewBinding when ButterKnife.bind runs in onCreate,
     * and they are null before that.
     */
    @BindView(R.id.text_content_first)
    TextView mTextContentFirst;
    @BindView(R.id.text_content_second)
    TextView mTextContentSecond;
    @BindView(R.id.text_single)
    TextView mTextSingle;
    @BindView(R.id.layout_double)
    LinearLayout mLayoutDouble;
    @BindView(R.id.text_left)
    TextView mTextLeft;
    @BindView(R.id.text_right)
    TextView mTextRight;

    /**
     * Each Builder wraps exactly one dialog instance, so calling show() more than once shows that
     * same dialog again.
     */
    public static class Builder {

        private CommonDialog dialog;

        public Builder(Context context) {
            dialog = new CommonDialog(context, R.style.commonDialog);
        }

        public Builder setContent(String val) {
            dialog.contentFirst = val;
            return this;
        }

        public Builder setRightClickListener(View.OnClickListener val) {
            dialog.rightListener = val;
            return this;
        }

        public void show(){
            dialog.show();
        }
    }

}
