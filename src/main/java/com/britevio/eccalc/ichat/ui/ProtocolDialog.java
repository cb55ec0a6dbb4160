/*
 * Builds a non-cancellable agreement dialog. onCreate sizes it to 86% of the screen width, appends
 * a tappable link to the privacy page in the user's language, and wires the two buttons to onAgree
 * and onQuit. Both hooks store the answer under KEY_AGREED, so an override that skips super also
 * skips that record.
 */
package com.britevio.eccalc.ichat.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.britevio.eccalc.ichat.AppConfig;
import com.britevio.eccalc.ichat.MyApplication;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.util.LocaleHelper;
import com.britevio.eccalc.ichat.util.SharedPrefsUtils;

import java.util.Locale;

/**
 * The agreement shown on the first start: the user agrees (onAgree) or quits (onQuit). It cannot be
 * dismissed otherwise. The caller overrides both to go on; the base versions record the answer.
 */
public class ProtocolDialog extends Dialog {

    /**
     * Preference key holding true after agreeing and false after quitting.
     */
    public static final String KEY_AGREED = "protocol_agreed";

    public ProtocolDialog(Context context) {
        super(context);
        // Together these block the back key and outside taps, leaving the two buttons as the only
        // way out.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_protocol);
        Window window = getWindow();
        if (window != null) {
            // On a 1080 px wide screen this gives 928 px (1080 × 0.86 = 928.8, truncated).
            int width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.86f);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView content = findViewById(R.id.protocol_content);
        String language = LocaleHelper.readLanguage(MyApplication.getAppContext(), Locale.getDefault().getLanguage());
        // Only a language of zh picks the zh page; every other language gets the en page.
        String policyUrl = AppConfig.privacyUrlPrefix + ("zh".equals(language) ? "zh" : "en") + ".html";
        SpannableStringBuilder text = new SpannableStringBuilder(content.getText());
        text.append("\n\n");
        // The link span covers just the appended label, from its first character to the end of the
        // text.
        int start = text.length();
        text.append(getContext().getString(R.string.protocol_read_full));
        text.setSpan(new URLSpan(policyUrl) {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getURL()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Catching RuntimeException also covers ActivityNotFoundException, so a tap
                // without a browser does nothing instead of crashing.
                try {
                    widget.getContext().startActivity(intent);
                } catch (RuntimeException ignored) {
                    // no browser
                }
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        content.setText(text);
        // Without LinkMovementMethod the span would be drawn but taps would never reach its
        // onClick.
        content.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.protocol_agree).setOnClickListener(v -> onAgree());
        findViewById(R.id.protocol_quit).setOnClickListener(v -> onQuit());
    }

    /** The user agreed; recorded before the caller goes on. */
    public void onAgree() {
        SharedPrefsUtils.putBoolean(getContext(), KEY_AGREED, true);
    }

    /** The user declined; recorded before the caller closes the app. */
    public void onQuit() {
        SharedPrefsUtils.putBoolean(getContext(), KEY_AGREED, false);
    }
}
