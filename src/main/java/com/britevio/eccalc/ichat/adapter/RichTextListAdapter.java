/*
 * Binds a list of link items to rows that each show a title and an image, and tapping a row opens
 * the item's url in WebViewActivity. Each inflated row keeps a RichItemViewHolder in its tag, so
 * recycled rows skip the view lookups.
 */
package com.britevio.eccalc.ichat.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.britevio.eccalc.ichat.R;
import com.britevio.eccalc.ichat.session.ImageLoader;
import com.britevio.eccalc.ichat.ui.tool.WebViewActivity;
import com.britevio.eccalc.ichat.view.ChatContentView;

import java.util.List;

public class RichTextListAdapter extends BaseAdapter {

    LayoutInflater inflater;
    Context context;
    List<ChatContentView.LinkItem> items;

    public RichTextListAdapter(Context context, List<ChatContentView.LinkItem> items){
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null or empty list yields zero rows.
        if(items!=null){
            if(items.size()>0){
                return items.size();
            }
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null or empty list; otherwise the position must be in range.
        if(items!=null){
            if(items.size()>0){
                return items.get(position);
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RichItemViewHolder richItemViewHolder;
        // The holder is built once per inflated view and stored as its tag, so recycled views
        // reuse it.
        if(convertView==null){
            convertView = inflater.inflate(R.layout.item_text_img_many,null);
            richItemViewHolder = new RichItemViewHolder();
            richItemViewHolder.titleView = (TextView)convertView.findViewById(R.id.textimg_title_tv);
            richItemViewHolder.imageView = (ImageView) convertView.findViewById(R.id.textimg_img_iv);
            richItemViewHolder.rootView = (LinearLayout)convertView.findViewById(R.id.textimg_rootview);
            convertView.setTag(richItemViewHolder);
        }else{
            richItemViewHolder = (RichItemViewHolder)convertView.getTag();
        }

        final ChatContentView.LinkItem item = items.get(position);
        richItemViewHolder.titleView.setText(item.title);
        ImageLoader.getInstance().displayWithDefault(item.img,richItemViewHolder.imageView);

        // The listener is set on every bind so it captures the item now shown in this row.
        richItemViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url",item.url);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    class RichItemViewHolder {
        TextView titleView;
        ImageView imageView;
        LinearLayout rootView;
    }
}
