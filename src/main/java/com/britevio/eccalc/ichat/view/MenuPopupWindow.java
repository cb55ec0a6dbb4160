/*
 * Builds a popup menu in code. The constructor inflates a shell layout whose root LinearLayout
 * receives rows, and each add method appends one row of a given style. When a row's text is
 * tapped, it reports the caller's position number to the registered listener. Rows stack in the
 * order the add methods are called, and the position is whatever the caller passes, not the row
 * index. Screen width and height are read once in the constructor and size the text rows. Two show
 * methods open the menu below an anchor view with different horizontal offsets.
 */
package com.britevio.eccalc.ichat.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.util.DisplayUtil;
import com.britevio.eccalc.ichat.util.LocaleHelper;
import com.britevio.eccalc.ichat.util.ScreenUtils;

import java.util.Locale;

public class MenuPopupWindow extends PopupWindow {
    private Context context;
    private LinearLayout rootLayout;
    /**
     * Cached at construction, so row sizes follow the screen size at that moment, even after a
     * later rotation.
     */
    private int screenWidth;
    private int screenHeight;

    public MenuPopupWindow(Context context) {
        super(context);


        this.context = context;
        screenWidth = ScreenUtils.getScreenWidth(context);
        screenHeight = ScreenUtils.getScreenHeight(context);
        //弹窗布局
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.common_window_layout,
                null);
        rootLayout = (LinearLayout) view.findViewById(R.id.root_layout);
        this.setContentView(view);
        // Focusable, so the popup takes key and touch focus while open and the back key can close
        // it.
        this.setFocusable(true);
        // A fully transparent background, so only the inflated layout and its rows are visible.
        this.setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    /**
     * Adds a fixed 140 by 60 dp row with the icon resource as a background image on the left and
     * padded text on the right. The row is wrapped with a 1 px grey divider below it.
     */
    public void addItemWithIcon(String text, int position, int res) {
        LinearLayout linearOut = new LinearLayout(context);
        linearOut.setOrientation(LinearLayout.HORIZONTAL);
        linearOut.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams linearOutParams =
                new LinearLayout.LayoutParams(DisplayUtil.dpToPx(context, 140.0F), DisplayUtil.dpToPx(context, 60.0F));
        linearOut.setLayoutParams(linearOutParams);
        linearOut.setBackgroundColor(context.getResources().getColor(R.color.knowledge_add_bg));

        ImageView iv = new ImageView(context);
        iv.setBackgroundResource(res);
        linearOut.addView(iv);

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(context.getResources().getColor(R.color.white));
        textView.setPadding(20, 0, 0, 0);
        LinearLayout.LayoutParams textParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        // LocaleHelper picks the language, with the system language passed as the fallback
        // argument. zh and tw centre the text, and en centres it only vertically so it starts at
        // the left. Any other value keeps the TextView default gravity.
        if (LocaleHelper.readLanguage(context, Locale.getDefault().getLanguage()).equals("zh")) {
            textView.setGravity(Gravity.CENTER);
        } else if (LocaleHelper.readLanguage(context, Locale.getDefault().getLanguage()).equals("en")) {
            textView.setGravity(Gravity.CENTER_VERTICAL);
        } else if (LocaleHelper.readLanguage(context, Locale.getDefault().getLanguage()).equals("tw")) {
            textView.setGravity(Gravity.CENTER);
        }

        textView.setLayoutParams(textParams);

        // Only the text view takes the click, not the icon or the rest of the row. The listener
        // must be set before a tap, since it is called without a null check.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMenuItemClick(position);
            }
        });
        linearOut.addView(textView);
        // A vertical wrapper, so the divider can sit under the row at full width.
        LinearLayout linearOutOut = new LinearLayout(context);
        linearOutOut.setOrientation(LinearLayout.VERTICAL);
        linearOutOut.setGravity(Gravity.CENTER);
        linearOutOut.addView(linearOut);
        View lineView = new View(context);
        LinearLayout.LayoutParams viewParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        1);
        lineView.setBackgroundColor(context.getResources().getColor(R.color.c_777777));
        lineView.setLayoutParams(viewParams);
        linearOutOut.addView(lineView);
        rootLayout.addView(linearOutOut);
    }

    /**
     * Adds a dark text row one third of the screen wide and one eighth of the screen width tall,
     * with a white 1 px divider. On a 1080 px wide screen that is 360 by 135 px.
     */
    public void addTextItem(String text, int position) {
        LinearLayout linearOutOut = new LinearLayout(context);
        linearOutOut.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams linearOutOutParams =
                new LinearLayout.LayoutParams(screenWidth / 3,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        linearOutOut.setLayoutParams(linearOutOutParams);
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setBackgroundColor(context.getResources().getColor(R.color.app_skin_black));
        textView.setTextColor(context.getResources().getColor(R.color.white));
        textView.setPadding(20, 0, 0, 0);
        LinearLayout.LayoutParams textParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        screenWidth / 8);

        // Same language rule as the icon rows: zh and tw centred, en vertical only, anything else
        // left at the default.
        if (LocaleHelper.readLanguage(context, Locale.getDefault().getLanguage()).equals("zh")) {
            textView.setGravity(Gravity.CENTER);
        } else if (LocaleHelper.readLanguage(context, Locale.getDefault().getLanguage()).equals("en")) {
            textView.setGravity(Gravity.CENTER_VERTICAL);
        } else if (LocaleHelper.readLanguage(context, Locale.getDefault().getLanguage()).equals("tw")) {
            textView.setGravity(Gravity.CENTER);
        }

        textView.setLayoutParams(textParams);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMenuItemClick(position);
            }
        });
        linearOutOut.addView(textView);
        View lineView = new View(context);
        LinearLayout.LayoutParams viewParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        1);
        lineView.setBackgroundColor(context.getResources().getColor(R.color.white));
        lineView.setLayoutParams(viewParams);
        linearOutOut.addView(lineView);
        rootLayout.addView(linearOutOut);
    }

    /**
     * Like addTextItem, but with black text on white, always centred, and no divider line.
     */
    public void addPlainTextItem(String text, int position) {
        LinearLayout linearOutOut = new LinearLayout(context);
        linearOutOut.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams linearOutOutParams =
                new LinearLayout.LayoutParams(screenWidth / 3, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearOutOut.setLayoutParams(linearOutOutParams);
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setBackgroundColor(context.getResources().getColor(R.color.white));
        textView.setTextColor(context.getResources().getColor(R.color.black));
        textView.setPadding(20, 0, 0, 0);
        LinearLayout.LayoutParams textParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        screenWidth / 8);
        textView.setGravity(Gravity.CENTER);

        textView.setLayoutParams(textParams);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMenuItemClick(position);
            }
        });
        linearOutOut.addView(textView);
        rootLayout.addView(linearOutOut);
    }

    /**
     * Opens the menu below the anchor, shifted left. The context must be an Activity for the cast,
     * and the anchor must already be measured. Each term is integer-divided: with a 1080 px screen
     * and a 90 px anchor, 360 - 45 - 30 = 285, so x is -285 and the menu sits 10 px below the
     * anchor.
     */
    public void showDropDownLeft(View anchor) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int xPos = -(metrics.widthPixels / 3 - anchor.getMeasuredWidth() / 2 - anchor.getMeasuredWidth() / 3);
        showAsDropDown(anchor, xPos, 10);
    }

    /**
     * Opens the menu 10 px right of and 10 px below the anchor's lower left corner. The offset is
     * the same whatever the screen or anchor width.
     */
    public void showDropDownRight(View anchor) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int xPos = (metrics.widthPixels / 3 - anchor.getMeasuredWidth() / 2 - anchor.getMeasuredWidth() / 3);
        xPos = 10;
        showAsDropDown(anchor, xPos, 10);
    }


    /**
     * Shared by every row's click handler. It stays null until setOnItemClickListener is called.
     */
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onMenuItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }


}
