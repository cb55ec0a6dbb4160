/*
 * Binds the face-to-face group creation screen's views into the fields of a
 * FaceToFaceCreateGroupActivity and routes its keypad clicks back to that activity. The
 * constructor finds each required view in the source view, checks its type as TextView or
 * LinearLayout, and stores it in the matching target field. The nine digit keys 1 to 9, the zero
 * key and the delete key also get a debouncing click listener that forwards to
 * target.onViewClicked. Those eleven views are also kept in this object, so unbind can detach
 * their listeners after clearing every target field. unbind works once per binding; a second call
 * throws IllegalStateException.
 */
package com.britevio.eccalc.ichat.ui.groupchat;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.britevio.eccalc.ichat.R;

public class FaceToFaceCreateGroupActivity_ViewBinding implements Unbinder {

    /**
     * Target activity; unbind sets it to null, and that null is how a repeated unbind is detected.
     */
    private FaceToFaceCreateGroupActivity target;
    /**
     * Each of these click-target fields holds a view that received a listener in the constructor,
     * so unbind can remove that listener later without looking the view up again.
     */
    private View oneKeyClickTarget;
    private View twoKeyClickTarget;
    private View threeKeyClickTarget;
    private View fourKeyClickTarget;
    private View fiveKeyClickTarget;
    private View sixKeyClickTarget;
    private View sevenKeyClickTarget;
    private View eightKeyClickTarget;
    private View nineKeyClickTarget;
    private View zeroKeyClickTarget;
    private View deleteKeyClickTarget;

    public FaceToFaceCreateGroupActivity_ViewBinding(
            FaceToFaceCreateGroupActivity target,
            View source) {
        this.target = target;

        // findRequiredView fails with an exception if the id is absent from source, and the quoted
        // description goes into that error message, so every binding here is mandatory for the
        // layout.
        target.inputOneBack = Utils.findRequiredView(source, R.id.input_back_one, "field 'inputOneBack'");
        target.inputOneNum = Utils.findRequiredViewAsType(source, R.id.input_num_one, "field 'inputOneNum'",
                TextView.class);
        target.inputTwoBack = Utils.findRequiredView(source, R.id.input_back_two, "field 'inputTwoBack'");
        target.inputTwoNum = Utils.findRequiredViewAsType(source, R.id.input_num_two, "field 'inputTwoNum'",
                TextView.class);
        target.inputThreeBack = Utils.findRequiredView(source, R.id.input_back_three, "field 'inputThreeBack'");
        target.inputThreeNum = Utils.findRequiredViewAsType(source, R.id.input_num_three,
                "field 'inputThreeNum'", TextView.class);
        target.inputFourBack = Utils.findRequiredView(source, R.id.input_back_four, "field 'inputFourBack'");
        target.inputFourNum = Utils.findRequiredViewAsType(source, R.id.input_num_four, "field 'inputFourNum'",
                TextView.class);
        // One local reused for every key: it is reassigned before each key's cast, click-target
        // store and listener setup.
        View view;
        // The description names both the field and the click method because this single lookup
        // serves both bindings.
        view = Utils.findRequiredView(source, R.id.one_key_view, "field 'oneKeyView' and method 'onViewClicked'");
        // castView checks the found view against TextView, so a layout that uses another widget
        // class for this id fails here instead of later.
        target.oneKeyView = Utils.castView(view, R.id.one_key_view, "field 'oneKeyView'",
                TextView.class);
        oneKeyClickTarget = view;
        // The anonymous listener captures target, so the view holds a reference to the activity
        // until unbind clears the listener.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Digit keys pass the clicked view, so onViewClicked can tell which key was
                // pressed from v.
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.two_key_view, "field 'twoKeyView' and method 'onViewClicked'");
        target.twoKeyView = Utils.castView(view, R.id.two_key_view, "field 'twoKeyView'",
                TextView.class);
        twoKeyClickTarget = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.three_key_view, "field 'threeKeyView' and method 'onViewClicked'");
        target.threeKeyView = Utils.castView(view, R.id.three_key_view, "field 'threeKeyView'",
                TextView.class);
        threeKeyClickTarget = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.four_key_view, "field 'fourKeyView' and method 'onViewClicked'");
        target.fourKeyView = Utils.castView(view, R.id.four_key_view, "field 'fourKeyView'",
                TextView.class);
        fourKeyClickTarget = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.five_key_view, "field 'fiveKeyView' and method 'onViewClicked'");
        target.fiveKeyView = Utils.castView(view, R.id.five_key_view, "field 'fiveKeyView'",
                TextView.class);
        fiveKeyClickTarget = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.six_key_view, "field 'sixKeyView' and method 'onViewClicked'");
        target.sixKeyView = Utils.castView(view, R.id.six_key_view, "field 'sixKeyView'",
                TextView.class);
        sixKeyClickTarget = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.seven_key_view, "field 'sevenKeyView' and method 'onViewClicked'");
        target.sevenKeyView = Utils.castView(view, R.id.seven_key_view, "field 'sevenKeyView'",
                TextView.class);
        sevenKeyClickTarget = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.eight_key_view, "field 'eightKeyView' and method 'onViewClicked'");
        target.eightKeyView = Utils.castView(view, R.id.eight_key_view, "field 'eightKeyView'",
                TextView.class);
        eightKeyClickTarget = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.nine_key_view, "field 'nineKeyView' and method 'onViewClicked'");
        target.nineKeyView = Utils.castView(view, R.id.nine_key_view, "field 'nineKeyView'",
                TextView.class);
        nineKeyClickTarget = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        // The left key is bound only as a field, with no listener, which is why there is no
        // leftKeyClickTarget and unbind only nulls the field.
        target.leftKeyView = Utils.findRequiredViewAsType(source, R.id.left_key_view, "field 'leftKeyView'",
                TextView.class);
        view = Utils.findRequiredView(source, R.id.zero_key_view, "field 'zeroKeyView' and method 'onViewClicked'");
        target.zeroKeyView = Utils.castView(view, R.id.zero_key_view,
                "field 'zeroKeyView'", TextView.class);
        zeroKeyClickTarget = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onViewClicked(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.delete_key_view, "field 'deleteKeyView' and method 'onViewClicked'");
        // The delete key is a LinearLayout rather than a TextView, so its field type differs from
        // the digit keys.
        target.deleteKeyView = Utils.castView(view, R.id.delete_key_view,
                "field 'deleteKeyView'", LinearLayout.class);
        deleteKeyClickTarget = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                // Unlike the digit keys, delete calls the no-argument onViewClicked overload and
                // discards v.
                target.onViewClicked();
            }
        });

        // These remaining layouts and texts are bound as fields only and get no click handling
        // here.
        target.topLayout = Utils.findRequiredViewAsType(source, R.id.top_layout, "field 'topLayout'",
                LinearLayout.class);
        target.keyboardLayout = Utils.findRequiredViewAsType(source, R.id.keyboard_layout, "field 'keyboardLayout'",
                LinearLayout.class);
        target.tipTextTv = Utils.findRequiredViewAsType(source, R.id.tip_text_tv, "field 'tipTextTv'", TextView.class);
        target.belowTextView = Utils.findRequiredViewAsType(source, R.id.below_text_view, "field 'belowTextView'",
                TextView.class);
        target.faceRootLayout = Utils.findRequiredViewAsType(source, R.id.face_root_layout, "field 'faceRootLayout'",
                LinearLayout.class);
    }

    @Override
    public void unbind() {
        // Copied to a local so the field can be nulled first while the local is still used to
        // clear the activity's view fields.
        FaceToFaceCreateGroupActivity target = this.target;
        // A second unbind reaches this throw because the first call already set this.target to
        // null.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling every bound field lets the activity drop its view references once the binding is
        // released.
        target.inputOneBack = null;
        target.inputOneNum = null;
        target.inputTwoBack = null;
        target.inputTwoNum = null;
        target.inputThreeBack = null;
        target.inputThreeNum = null;
        target.inputFourBack = null;
        target.inputFourNum = null;
        target.oneKeyView = null;
        target.twoKeyView = null;
        target.threeKeyView = null;
        target.fourKeyView = null;
        target.fiveKeyView = null;
        target.sixKeyView = null;
        target.sevenKeyView = null;
        target.eightKeyView = null;
        target.nineKeyView = null;
        target.leftKeyView = null;
        target.zeroKeyView = null;
        target.deleteKeyView = null;
        target.topLayout = null;
        target.keyboardLayout = null;
        target.tipTextTv = null;
        target.belowTextView = null;
        target.faceRootLayout = null;

        // Removing each listener drops the anonymous listener that captured target, so the views
        // no longer keep the activity reachable; each field is then nulled as well.
        oneKeyClickTarget.setOnClickListener(null);
        oneKeyClickTarget = null;
        twoKeyClickTarget.setOnClickListener(null);
        twoKeyClickTarget = null;
        threeKeyClickTarget.setOnClickListener(null);
        threeKeyClickTarget = null;
        fourKeyClickTarget.setOnClickListener(null);
        fourKeyClickTarget = null;
        fiveKeyClickTarget.setOnClickListener(null);
        fiveKeyClickTarget = null;
        sixKeyClickTarget.setOnClickListener(null);
        sixKeyClickTarget = null;
        sevenKeyClickTarget.setOnClickListener(null);
        sevenKeyClickTarget = null;
        eightKeyClickTarget.setOnClickListener(null);
        eightKeyClickTarget = null;
        nineKeyClickTarget.setOnClickListener(null);
        nineKeyClickTarget = null;
        zeroKeyClickTarget.setOnClickListener(null);
        zeroKeyClickTarget = null;
        deleteKeyClickTarget.setOnClickListener(null);
        deleteKeyClickTarget = null;
    }
}
