package com.britevio.eccalc.ichat.sortlist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The A-Z index beside a sorted list. It shows the letters that the list's entries start with
 * (each added once per entry, removed once per entry), or the whole A-Z and '#' while none was
 * added. Touching or sliding over it reports the letter under the finger and shows it large in the
 * optional dialog TextView.
 */
public class SideBar extends View {

    public interface LetterChangeListener {
        void onTouchingLetterChanged(String letter);
    }

    private static final String[] ALL = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    /** letter -> number of entries that start with it, ordered A-Z with '#' and others last */
    private final Map<String, Integer> counts = new TreeMap<>((a, b) -> {
        boolean la = Character.isLetter(a.charAt(0)), lb = Character.isLetter(b.charAt(0));
        if (la != lb) {
            return la ? -1 : 1;
        }
        int c = a.compareToIgnoreCase(b);
        return c != 0 ? c : a.compareTo(b);
    });
    private LetterChangeListener listener;
    private TextView dialog;
    private int choose = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextView(TextView dialog) {
        this.dialog = dialog;
    }

    public void setOnTouchingLetterChangedListener(LetterChangeListener listener) {
        this.listener = listener;
    }

    public void addLetter(String letter) {
        if (letter == null || letter.isEmpty()) {
            return;
        }
        Integer n = counts.get(letter);
        counts.put(letter, n == null ? 1 : n + 1);
        invalidate();
    }

    public void removeLetter(String letter) {
        if (letter == null || letter.isEmpty()) {
            return;
        }
        Integer n = counts.get(letter);
        if (n == null) {
            return;
        }
        if (n <= 1) {
            counts.remove(letter);
        } else {
            counts.put(letter, n - 1);
        }
        invalidate();
    }

    public void clearLetters() {
        counts.clear();
        invalidate();
    }

    private List<String> letters() {
        if (counts.isEmpty()) {
            List<String> all = new ArrayList<>();
            for (String s : ALL) {
                all.add(s);
            }
            return all;
        }
        return new ArrayList<>(counts.keySet());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<String> letters = letters();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int width = getWidth();
        float density = getResources().getDisplayMetrics().density;
        float single = Math.min(height / (float) Math.max(ALL.length, letters.size()), 20 * density);
        float top = getPaddingTop() + (height - single * letters.size()) / 2f;
        paint.setTextSize(Math.min(single * 0.8f, 12 * density));
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < letters.size(); i++) {
            paint.setColor(i == choose ? Color.parseColor("#3399FF") : Color.parseColor("#666666"));
            paint.setFakeBoldText(i == choose);
            float y = top + single * i + single / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(letters.get(i).toUpperCase(), width / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        List<String> letters = letters();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float single = Math.min(height / (float) Math.max(ALL.length, letters.size()),
                20 * getResources().getDisplayMetrics().density);
        float top = getPaddingTop() + (height - single * letters.size()) / 2f;
        int index = (int) Math.floor((event.getY() - top) / single);
        index = Math.max(0, Math.min(letters.size() - 1, index));
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundColor(Color.TRANSPARENT);
                choose = -1;
                if (dialog != null) {
                    dialog.setVisibility(View.INVISIBLE);
                }
                invalidate();
                break;
            default:
                setBackgroundColor(0x22000000);
                if (index != choose && !letters.isEmpty()) {
                    String letter = letters.get(index);
                    if (listener != null) {
                        listener.onTouchingLetterChanged(letter);
                    }
                    if (dialog != null) {
                        dialog.setText(letter.toUpperCase());
                        dialog.setVisibility(View.VISIBLE);
                    }
                    choose = index;
                    invalidate();
                }
                break;
        }
        return true;
    }
}
