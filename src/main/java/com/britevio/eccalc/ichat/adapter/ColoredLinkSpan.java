/*
 * Marks a range of text as a styled link without underline, drawn in either a given color or the
 * app's link color; clicking it does nothing.
 */
package com.britevio.eccalc.ichat.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.britevio.eccalc.ichat.R;

public class ColoredLinkSpan extends ClickableSpan {

	private Context context;
	private String displayText;
	private String linkData;

	/**
	 * -1 means no custom color, so passing -1 (also opaque white as an ARGB int) falls back to the
	 * resource color.
	 */
	int color = -1;

	public ColoredLinkSpan(int color, Context context, String displayText, String linkData) {

		if (color != -1) {
			this.color = color;
		}
		this.context = context;
		this.displayText =displayText;
		this.linkData = linkData;
	}

	public ColoredLinkSpan(Context context, String displayText, String linkData) {
		this(-1,context,displayText,linkData);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void updateDrawState(TextPaint ds) {

		if (color == -1) {
			ds.setColor(context.getResources().getColor(R.color.link_nick_name_color)); //设置超链接的颜色
		} else {
			ds.setColor(color);
		}

		ds.setUnderlineText(false);//去掉超链接的下划线
	}

	public static void appendLink(Context context,SpannableStringBuilder ssb,String link,String linkName){
		// The span covers exactly the appended text: appending "abc" to a 6-char builder gives
		// length 9 and span 6..9. The exclusive flags keep text inserted later at either end out
		// of the link.
		ssb.append(link);
		int length = ssb.length();
		ssb.setSpan(new ColoredLinkSpan(context,linkName,link), length - link.length(), length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

	}

}
