/*
 * An EditText that tracks @mentions of room members so that a mention can be deleted as one unit.
 * A private TextWatcher counts '@' characters before and after each edit, and a new '@' that is
 * not part of a deletion calls the listener's onAtTyped. setUserName then inserts the chosen name
 * at the cursor and records its span as an AtRange. Before each edit every range is found again by
 * searching for its name, and a deletion that falls inside a range removes the rest of that
 * mention. Text set by the code either detaches the watcher or sets skipWatcher, so it is not
 * treated as typing.
 */
package com.britevio.eccalc.ichat.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import com.britevio.eccalc.ichat.bean.RoomMember;
import com.britevio.eccalc.ichat.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AtMyEditText extends EditText implements RoomMentionPopup.OnMemberSelectedListener {
    private String logTag = "HAHAHAH";
    /**
     * These are the '@' counts from beforeTextChanged and afterTextChanged; a difference between
     * them means the edit added or removed an '@'.
     */
    private int atCountBefore = 0;
    private int atCountAfter = 0;
    private Context context;
    private StringBuilder buffer;
    public AtMyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        buffer = new StringBuilder();
        textWatcher = new AtTextWatcher();
        addTextChangedListener(textWatcher);
    }

    public AtMyEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        buffer = new StringBuilder();
        textWatcher = new AtTextWatcher();
        addTextChangedListener(textWatcher);
    }

    public AtMyEditText(Context context) {
        this(context, null);
    }

    /**
     * This must be set before the user types an '@', because afterTextChanged calls the listener
     * without a null check.
     */
    public void setAtListener(ChatBottomView.AtListener atListener) {
        this.atListener = atListener;
    }

    private ChatBottomView.AtListener atListener;

    public void setUserName(String userBrief) {
        String context = getEditableText().toString();
        StringBuilder stringBuilder = new StringBuilder(context);
        String member = "@" + userBrief + " ";
        // Duplicates are found by comparing the full "@name " string with the recorded ranges, so
        // the same member cannot be added twice.
        if (isMemberSelected(member)) {
            ToastUtils.showToast(this.context, "该成员已被选择");
            return;
        }
        stringBuilder.insert(getSelectionStart(), userBrief + " ");
        AtRange atRange = new AtRange();
        atRange.setName(member);
        // The position comes from the first occurrence of "@name " and not from the insertion
        // point.
        atRange.setStart(stringBuilder.toString().indexOf(member));
        atRange.setEnd(stringBuilder.toString().indexOf(member) + member.length() - 1);
        atRanges.add(atRange);
        // The watcher is detached so that this setText is not counted as a typed edit.
        removeTextChangedListener(textWatcher);
        setText(highlightMatches(Color.parseColor("#6699FF"),stringBuilder.toString(),stringBuilder.toString() ).toString());
        setSelection(atRange.getEnd() + 1);
        addTextChangedListener(textWatcher);
    }

    private boolean isMemberSelected(String name) {
        for (AtRange atRange : atRanges) {
            if (name.equals(atRange.getName())) {
                return true;
            }
        }
        return false;
    }

    // 标志跳过下一次TextWatcher,以免循环
    private boolean skipWatcher;

    /**
     * When skip is true and the text is not empty, the watcher runs once and afterTextChanged
     * clears the flag and returns early. Empty text is set with the watcher detached, so the flag
     * is not used up on that path.
     */
    public void setTextQuietly(String text, boolean skip) {
        skipWatcher = skip;
        if (TextUtils.isEmpty(text)) {
            removeTextChangedListener(textWatcher);
            setText("");
            addTextChangedListener(textWatcher);
        } else {
            setText(text);
        }
    }

    /**
     * 记录@成员的开始和结束索引，以便在进行删除操作的时候，一次删除有效
     */
    public class AtRange {
        private String name;//@+用户名字

        private int start;//起始位置

        private int end;//结束位置

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public int getEnd() {
            return end;
        }

        public void setEnd(int end) {
            this.end = end;
        }
    }

    private void deleteAtAround(int changedStart, Editable s, TextWatcher watcher) {
        int selectStart = -1;
        int index = -1;

        //关键逻辑：遍历记录的@用户名集合，判断当光标置于@用户名字，进行删除整个@之后，调整输入框与@用户名字集合记录
        for (int i = 0; i < atRanges.size(); i++) {
            //光标位置置于@用户范围之内
            if (atRanges.get(i).getStart() >= 0 && changedStart <= atRanges.get(i).getEnd() && changedStart >= atRanges.get(i).getStart()) {
                selectStart = atRanges.get(i).getStart();
                removeTextChangedListener(watcher);
                s.replace(atRanges.get(i).getStart(), atRanges.get(i).getEnd(), "");
                addTextChangedListener(watcher);
                index = i;
            }
        }

        // The text is set again with the watcher detached, and the cursor goes where the removed
        // mention began.
        if (selectStart != -1) {
            removeTextChangedListener(watcher);
            setText(s.toString());
            setSelection(selectStart);
            addTextChangedListener(watcher);
        }

        // Only the last matching range is removed from the list.
        if (index != -1) {
            atRanges.remove(index);
        }
    }

    /**
     * The method counts '@' by cutting the string after its first '@' until none is left, so
     * "a@b@" gives 2.
     */
    private int countAt(String in) {
        int number = 0;
        int length = in.length();
        while (in.contains("@")) {
            in = in.substring(in.indexOf("@") + 1, in.length());
            number++;
        }
        return number;
    }

    /**
     * Both strings are lower-cased and the query is quoted, so matching is literal and ignores
     * case. Each match gets a span in the given colour, and a null query becomes an empty pattern.
     */
    private SpannableString highlightMatches( int color,String originalText, String queryText) {
        Matcher matcher = null;
        String lowerText = originalText.toLowerCase();
        final Pattern pattern = Pattern.compile(Pattern.quote(queryText != null ? queryText.toLowerCase() : ""));
        matcher = pattern.matcher(lowerText);

        // Insert spans in position when matches are found
        SpannableString ss = new SpannableString(originalText);
        while (matcher.find())
        {
            int start = matcher.start();
            int end = matcher.end();
            ss.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ss;
    }

    /**
     * Each range is found again by the first occurrence of its name. If the name is missing, start
     * is -1 and end is the name length minus 2.
     */
    private void updateAtIndexes(String text) {
        for (AtMyEditText.AtRange atRange : atRanges) {
            atRange.setStart(text.indexOf(atRange.getName()));
            atRange.setEnd(text.indexOf(atRange.getName()) + atRange.getName().length() - 1);
            Log.i("updateAtIndex", "updateAtIndex: "+atRange.getName()+"开始索引是:"+atRange.getStart()+" 终结索引是:"+atRange.getEnd());
        }
    }

    public void clearAtRanges() {
        atRanges.clear();
    }

    @Override
    public void onMemberSelected(RoomMember member) {

    }

    private class AtTextWatcher implements TextWatcher {
        //文字改变前的长度
        private int lastLength = 0;
        //文字改变后的长度
        private int currentLength = 0;
        //是否进行了删除动作
        private boolean deleting = false;
        //textChange事件发生的位置
        private int changeStart = -1;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Log.i(logTag, "beforeTextChanged" + s.toString() + " start:" + start + " count:" + count + " after" + after);
            // The length and '@' count are recorded, and the ranges are refreshed against the text
            // before the edit, which is what deleteAtAround relies on.
            lastLength = s.toString().length();
            atCountBefore = countAt(s.toString());
            updateAtIndexes(s.toString());
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.i(logTag+"++", "onTextChanged" + s.toString() + " start:" + start + " count:" + count + " before" + before);
            currentLength = s.toString().length();
            changeStart = start;

            // Only a shorter text counts as a deletion; a replacement that keeps or increases the
            // length does not.
            if (currentLength < lastLength) {
                deleting = true;
            } else {
                deleting = false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

            atCountAfter = countAt(s.toString());

            // This flag comes from setTextQuietly and is cleared after skipping one change.
            if (skipWatcher) {
                skipWatcher = false;
                return;
            }

            // The listener fires only when the '@' count changed, the text still contains an '@',
            // and the edit was not a deletion, as when an '@' is typed into "hi ".
            if (s.toString().contains("@")) {
                if (atCountBefore != atCountAfter) {
                    if (s.toString().contains("@")) {
                        if (!deleting) {
                            atListener.onAtTyped();
                        }
                    }
                }
            }

            // A deletion inside a mention removes the rest of that mention.
            if (deleting) {
                deleteAtAround(changeStart, s, this);
            }
        }
    }
    /**
     * This is the single watcher instance that every quiet update removes and adds back.
     */
    private AtTextWatcher  textWatcher;
    private List<AtRange> atRanges = new ArrayList<>();
}
