/*
 * Fills a list of languages, one row per LangBean, reusing row views through a holder stored in
 * the view tag. In any mode but 1, each row shows a flag image and a check mark. Glide loads the
 * flag from a drawable named by the bean, and the mark is checked only on the selected position.
 * The row title always shows the bean's language text.
 */
package com.britevio.eccalc.ichat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.bean.LangBean;
import com.briribex.common.util.ResourceUtil;
import com.britevio.eccalc.ichat.view.CircleImageView;

import java.util.List;

public class LanguageAdapter extends BaseAdapter {

    private List<LangBean> languages;

    private Context context;
    /**
     * -1 means no row is checked. setSelectedPosition does not refresh the list, so callers must
     * call notifyDataSetChanged after changing it.
     */
    private int selectedPosition = -1;

    // 1 hides the flag and the check mark
    private int mode;

    public LanguageAdapter(Context context, List<LangBean> s, int mode) {
        this.context = context;
        this.languages = s;
        this.mode = mode;
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public Object getItem(int position) {
        return languages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LanguageViewHolder holder;
        View rowView = convertView;
        // A row is inflated only when no recycled view is passed in; otherwise its holder comes
        // back from the tag.
        if (rowView == null ) {
            rowView = LayoutInflater.from(context).inflate(R.layout.item_defaulttitle, null);
            holder = new LanguageViewHolder();
            holder.titleView = (TextView) rowView.findViewById(R.id.title);
            holder.flagView = (CircleImageView) rowView.findViewById(R.id.flag_image_view);
            holder.checkView = (CheckedTextView) rowView.findViewById(R.id.check_view);
            rowView.setTag(holder);
        } else {
            holder = (LanguageViewHolder) rowView.getTag();
        }

        LangBean langBean = languages.get(position);
        if(mode == 1){
            holder.flagView.setVisibility(View.GONE);
            holder.checkView.setVisibility(View.GONE);
        }else{
            holder.flagView.setVisibility(View.VISIBLE);
            holder.checkView.setVisibility(View.VISIBLE);
            // The flag name is resolved to a drawable id at runtime; Glide shows
            // default_header_img if loading fails.
            int flag = ResourceUtil.getDrawableId(context, langBean.getFlag());
            Glide.with(context).load(Integer.valueOf(flag)).apply(new RequestOptions().error(R.drawable.default_header_img)).into(holder.flagView);
            // Both states are set explicitly because a recycled row may still carry an earlier
            // check.
            if(getSelectedPosition() == position){
                holder.checkView.setChecked(true);
            }else{
                holder.checkView.setChecked(false);
            }
        }
        holder.titleView.setText(langBean.getLang());

        return rowView;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    class LanguageViewHolder {
        TextView titleView;
        CircleImageView flagView;
        CheckedTextView checkView;
    }
}
