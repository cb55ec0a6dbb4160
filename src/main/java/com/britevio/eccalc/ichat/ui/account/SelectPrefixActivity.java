/*
 * Lists phone country prefixes as "+prefix name" with a flag, lets the user filter them, and
 * returns the tapped prefix to the caller under "MOBILE_PREFIX" with result code 110. The full
 * list is loaded once from InternationalizationHelper. Typing, or tapping the search icon, swaps
 * the adapter's data for search results, and handleBack restores the full list while searching.
 * Android 8.0 windows that are translucent or floating skip setRequestedOrientation.
 */
package com.britevio.eccalc.ichat.ui.account;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.Prefix;
import com.britevio.eccalc.ichat.db.InternationalizationHelper;
import com.britevio.eccalc.ichat.ui.base.BaseActivity;
import com.britevio.eccalc.ichat.util.EditTextWatcher;
import com.briribex.common.util.ResourceUtil;

import java.lang.reflect.Method;
import java.util.List;

public class SelectPrefixActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The full list, loaded once and shown again whenever the keyword is empty.
     */
    private List<Prefix> prefixes;

    private List<Prefix> searchResults;

    /**
     * Set by a non-empty search and cleared only in handleBack. Emptying the keyword restores the
     * list but leaves this true, so the next back press resets the list instead of closing.
     */
    private boolean searching = false;
    private PrefixAdapter adapter;
    private ListView listView;
    private ImageView searchIcon;
    private EditText searchEdit;

    private String keyword;
    private int defaultPrefix = 86;

    @Override
    public int getLayoutId() {
        return R.layout.a_act_selectaddr;
    }

    @Override
    public void initData() {

    }

    @Override
    public void configView(Bundle savedInstanceState) {
        // A touch outside the window closes it without setting a result.
        setFinishOnTouchOutside(true);
        initViews();
    }

    private void initViews() {
        searchIcon = (ImageView) findViewById(R.id.search_iv);
        searchIcon.setOnClickListener(this);
        searchEdit = (EditText) findViewById(R.id.search_edit);
        searchEdit.clearFocus();
        // Every edit stores the keyword and refilters at once, so the search icon just reruns the
        // last keyword.
        searchEdit.addTextChangedListener(new EditTextWatcher(searchEdit) {
            @Override
            public void onTextChange(String text) {
                keyword = text;
                filterPrefixes();
            }
        });

        listView = (ListView) findViewById(R.id.lv_addr);
        prefixes = InternationalizationHelper.getPrefixList();

        adapter = new PrefixAdapter(prefixes);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the adapter's current list, so during a search the position indexes the filtered
        // results.
        Prefix node = (Prefix) adapter.getItem(position);
        finishWithPrefix(node.getPrefix());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_iv:
                filterPrefixes();
                break;
            case R.id.title_iv_back:
                handleBack();
                break;
        }
    }

    private void handleBack() {
        if (searching) {
            searching = false;
            adapter.updateData(prefixes);
        } else {
            this.finish();
        }
    }

    /**
     * A null or empty keyword shows the full list. Any other keyword shows
     * InternationalizationHelper's matches for it.
     */
    private void filterPrefixes() {
        String key = keyword;
        if (!TextUtils.isEmpty(key)) {
            searching = true;
            searchResults = InternationalizationHelper.getSearchPrefix(key);
            adapter.updateData(searchResults);
        } else {
            adapter.updateData(prefixes);
        }

    }


    private void finishWithPrefix(int prefix) {
        Intent intent = new Intent();
        intent.putExtra("MOBILE_PREFIX", prefix);
        // Callers must check for 110, not RESULT_OK.
        setResult(110, intent);
        finish();
    }

    private class PrefixAdapter extends BaseAdapter {
        private List<Prefix> prefixes;

        public PrefixAdapter(List<Prefix> prefixes) {
            this.prefixes = prefixes;
        }

        public void updateData(List<Prefix> prefixes) {
            this.prefixes = prefixes;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list yields zero rows, so a null search result shows an empty list.
            return prefixes == null ? 0 : prefixes.size();
        }

        @Override
        public Object getItem(int position) {
            return prefixes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; callers use the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.a_item_resume_fnid, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.tv_title_fnid_name);
                holder.descView = (TextView) convertView.findViewById(R.id.tv_job_fnid_desc);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.iv_right);
                holder.flagView = (ImageView) convertView.findViewById(R.id.iv_national_flag);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The row layout is shared, so the description and arrow are hidden again on each
            // bind, including recycled views.
            holder.descView.setVisibility(View.GONE);
            Prefix node = prefixes.get(position);
            StringBuilder sb = new StringBuilder();
            sb.append("+");
            sb.append(node.getPrefix());
            sb.append(" ");
            sb.append(node.getEsperanto());
            holder.titleView.setText(sb.toString());

            //国旗显示
            String flagName = "flag_" + node.getCountryCode() + "_" + node.getPrefix();
            // The name is built as flag_country_prefix and lowercased; for example, code "US" with
            // prefix 1 gives "flag_us_1".
            flagName = flagName.toLowerCase();
            int id = ResourceUtil.getDrawableId(SelectPrefixActivity.this, flagName);
            // Glide shows default_header_img when the flag drawable fails to load.
            Glide.with(SelectPrefixActivity.this).load(Integer.valueOf(id)).apply(new RequestOptions().error(R.drawable.default_header_img)).into(holder.flagView);
            holder.arrowView.setVisibility(View.GONE);
            return convertView;
        }

        private class ViewHolder {
            TextView titleView;
            TextView descView;
            ImageView arrowView;
            ImageView flagView;
        }
    }

    /**
     * 判断Activity是否Translucent，如果是则不执行setRequestedOrientation
     */
    private boolean isTranslucent() {
        // Reads the framework's internal Window styleable array and calls
        // ActivityInfo.isTranslucentOrFloating through reflection. Any exception is printed and
        // leaves the result false. The finally block recycles the TypedArray even if the call
        // throws.
        boolean isTranslucentOrFloating = false;
        try {
            int[] styleableRes;
            Class<?> styleableClass;
            Class<?> activityInfoClass = ActivityInfo.class;
            styleableClass = Class.forName("com.android.internal.R$styleable");
            styleableRes = (int[]) styleableClass.getField("Window").get(null);
            final TypedArray ta = obtainStyledAttributes(styleableRes);
            try {
                Method m = activityInfoClass.getMethod("isTranslucentOrFloating", TypedArray.class);
                m.setAccessible(true);
                isTranslucentOrFloating = (boolean) m.invoke(null, ta);
                m.setAccessible(false);
            } finally {
                ta.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTranslucentOrFloating;
    }

    /**
     * 安卓8.0上采用透明主题的activity不设置屏幕方向
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Only API 26 exactly is affected; on every other version the orientation request passes
        // through.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucent()) {
            //透明主题下跳过
        } else {
            super.setRequestedOrientation(requestedOrientation);
        }
    }
}
