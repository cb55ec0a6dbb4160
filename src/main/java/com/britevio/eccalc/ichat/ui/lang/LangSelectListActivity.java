/*
 * Lets the user pick a translation language and reports the choice by broadcast. configView reads
 * a source id and a translation type from the launching Intent. initViews themes the title bar,
 * fills the list from InternationalizationHelper.getLangList and wires the clicks. A row pick and
 * cancel both end in sendLangResult.
 */
package com.britevio.eccalc.ichat.ui.lang;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.adapter.LanguageAdapter;
import com.britevio.eccalc.ichat.bean.LangBean;
import com.britevio.eccalc.ichat.config.IntentKeys;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.ThemeUtil;
import com.britevio.eccalc.ichat.view.PullToRefreshSlideListView;
import com.roamer.slidelistview.SlideListView;

import java.util.List;

public class LangSelectListActivity extends BaseActivity {

	private PullToRefreshSlideListView listView;
	private List<LangBean> langList;
	private LanguageAdapter langAdapter;
	private int sourceId;
	private int translateType;

	@Override
	public void configView(Bundle savedInstanceState) {
		// When the extras are absent, the defaults are 10000 and 1; both values go back unchanged
		// in the result.
		sourceId = getIntent().getIntExtra(
				IntentKeys.removeMessagePositionKey, 10000);
		translateType = getIntent().getIntExtra("translatetype", 1);
		initViews();
	}

	private void initViews() {
		ThemeUtil.tintIcon((ImageView) findViewById(R.id.iv_title_left));

		findViewById(R.id.iv_title_left).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		TextView titleCenter = (TextView) findViewById(R.id.tv_title_center);
		titleCenter.setTextColor(ThemeUtil.getThemeColor());
		titleCenter.setText(InternationalizationHelper
				.getString("LANG_SELECT"));

		TextView titleRight = (TextView) findViewById(R.id.tv_title_right);
		titleRight.setTextColor(ThemeUtil.getThemeColor());
		titleRight.setText(InternationalizationHelper.getString("JX_Cancel"));
		titleRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel sends the same broadcast with an empty value.
				sendLangResult("");
			}
		});

		listView = (PullToRefreshSlideListView) findViewById(R.id.pull_refresh_list);

		langList = InternationalizationHelper.getLangList();
		langAdapter = new LanguageAdapter(LangSelectListActivity.this,
				langList, 1);
		listView.setAdapter(langAdapter);

		listView.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// The row id, not the position, indexes langList, so the adapter's ids
						// must match list indices; a null entry sends nothing and keeps the screen
						// open.
						LangBean langBean = langList.get((int) id);
						if (langBean == null)
							return;

						sendLangResult(langBean.getType());
					}
				});
	}

	private void sendLangResult(String value){
		// The result goes out as a broadcast, so the launcher needs a receiver registered for this
		// action; the activity finishes right after sending.
		Intent intent = new Intent("chat_message_lang_translate");
		intent.putExtra(IntentKeys.removeMessagePositionKey, sourceId);
		intent.putExtra("translatetype", translateType);
		intent.putExtra("value", value);
		sendBroadcast(intent);
		finish();
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_langselect;
	}

	@Override
	public void initData() {
	}
}
