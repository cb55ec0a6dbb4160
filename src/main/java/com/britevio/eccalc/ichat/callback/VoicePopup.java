/*
 * Builds a small rounded, translucent panel in code, holding a bar meter, a seconds counter and a
 * hint, and shows it centred over an Activity's window. setMicLevel and setSecondsLabel update the
 * meter and counter while recording goes on. showRecordState and showSendState switch the hint
 * text and colour and set the cancelVisible flag that isCancelVisible returns. The constructor
 * leaves the panel in the record state, with the flag false.
 */
package com.britevio.eccalc.ichat.callback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.britevio.eccalc.ichat.db.InternationalizationHelper;

/**
 * The indicator in the middle of the screen while a voice message is recorded: a microphone
 * level bar, the seconds recorded, and a hint. showCancelState and showRecordState show the
 * recording hint ("slide up to cancel"); showSendState shows the release-to-cancel warning,
 * which isCancelVisible reports.
 */
public class VoicePopup {

    private final Context context;
    private final PopupWindow window;
    private final LevelView levelView;
    private final TextView secondsView;
    private final TextView hintView;
    private final GradientDrawable background = new GradientDrawable();
    private boolean cancelVisible;

    public VoicePopup(Context context) {
        this.context = context;
        // Sizes are in dp and are turned into pixels by the screen density; at density 2, the 16
        // dp padding becomes 32 px.
        float d = context.getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = (int) (16 * d);
        root.setPadding(pad, pad, pad, pad);
        background.setCornerRadius(10 * d);
        background.setColor(0xCC000000);
        root.setBackground(background);
        levelView = new LevelView(context);
        root.addView(levelView, new LinearLayout.LayoutParams((int) (80 * d), (int) (60 * d)));
        secondsView = new TextView(context);
        secondsView.setTextColor(Color.WHITE);
        secondsView.setGravity(Gravity.CENTER);
        root.addView(secondsView);
        hintView = new TextView(context);
        hintView.setTextColor(Color.WHITE);
        hintView.setTextSize(13);
        hintView.setGravity(Gravity.CENTER);
        hintView.setPadding((int) (6 * d), (int) (4 * d), (int) (6 * d), (int) (4 * d));
        root.addView(hintView);
        int size = (int) (150 * d);
        window = new PopupWindow(root, size, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        // The panel does not take touches, so finger moves keep reaching the window below.
        window.setTouchable(false);
        showRecordState();
    }

    private static String label(String key, String fallback) {
        String s = InternationalizationHelper.getString(key);
        // Falls back when the lookup gives null, an empty text, or the key itself, which getString
        // returns when the table has no row for it.
        return s == null || s.isEmpty() || key.equals(s) ? fallback : s;
    }

    public void show() {
        // The popup needs an Activity's decor view as its anchor, so any other context shows
        // nothing; a second call while showing does nothing.
        if (window.isShowing() || !(context instanceof android.app.Activity)) {
            return;
        }
        android.app.Activity activity = (android.app.Activity) context;
        if (activity.isFinishing()) {
            return;
        }
        View anchor = activity.getWindow().getDecorView();
        // Each show starts the counter again at 0".
        secondsView.setText("0\"");
        window.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    public void dismiss() {
        if (window.isShowing()) {
            window.dismiss();
        }
    }

    public boolean isCancelVisible() {
        return cancelVisible;
    }

    /** Recording just began: the normal hint. */
    public void showCancelState() {
        showRecordState();
    }

    /** Finger back inside: recording, slide up to cancel. */
    public void showRecordState() {
        cancelVisible = false;
        hintView.setText(label("JX_SlideUpToCancel", "↑ cancel"));
        hintView.setBackgroundColor(Color.TRANSPARENT);
    }

    /** Finger slid up: releasing now cancels. */
    public void showSendState() {
        cancelVisible = true;
        hintView.setText(label("JX_ReleaseToCancel", "✕ cancel"));
        hintView.setBackgroundColor(0xFFC62828);
    }

    /** level 0 (silent) to 15 (loud). */
    public void setMicLevel(int level) {
        levelView.setLevel(level);
    }

    public void setSecondsLabel(int seconds) {
        secondsView.setText(seconds + "\"");
    }

    private static class LevelView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int level;

        LevelView(Context context) {
            super(context);
            paint.setColor(Color.WHITE);
        }

        void setLevel(int level) {
            // Keeps the level within 0..15 so that onDraw never lights more than all 8 bars.
            this.level = Math.max(0, Math.min(15, level));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int bars = 8;
            // Eight bars with seven equal gaps between them make 15 equal slots; a 160 px wide
            // view gives slots of about 10.7 px.
            float w = getWidth() / (float) (bars * 2 - 1);
            // Maps level 0..15 onto 0..8 lit bars: level 15 lights 8, level 7 lights round(3.73) =
            // 4, level 1 lights round(0.53) = 1.
            int lit = Math.round(level * bars / 15f);
            for (int i = 0; i < bars; i++) {
                // Bar i is (i+1)/8 of the view's height and stands on the bottom edge, so the bars
                // rise left to right; unlit bars are drawn faintly at alpha 70.
                float h = getHeight() * (i + 1) / (float) bars;
                paint.setAlpha(i < lit ? 255 : 70);
                canvas.drawRect(i * 2 * w, getHeight() - h, i * 2 * w + w, getHeight(), paint);
            }
        }
    }
}
