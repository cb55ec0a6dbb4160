/*
 * Opened when a Umeng push notification is tapped: it shows its own layout, starts MainActivity,
 * and logs the body extra of any message the push library delivers. Two nested list helpers sit
 * alongside: ViewHolder caches the child views of each row, and ListAdapter exposes a list's size,
 * items and positions.
 */
package com.britevio.eccalc.ichat.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.britevio.eccalc.ichat.R;
import com.umeng.message.UmengNotifyClickActivity;

import java.util.List;

public class ReceiveUMPushActivity extends UmengNotifyClickActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_receive_umpush);


        // MainActivity is started on every creation, whatever the message contains.
        Intent intent = new Intent(ReceiveUMPushActivity.this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    public void onMessage(Intent uMessage) {
        super.onMessage(uMessage);
        // A null intent is ignored; otherwise only the body extra is logged.
        if (uMessage == null)
            return;

        Log.i("huawei+++++++","接受到的body是:"+uMessage.getStringExtra("body"));

    }

    /**
     * Adapter的ViewHolder，缓存子View，使convertView不用每次都创建
     */
    public static class ViewHolder {
        private View rootView;
        private final SparseArray<View> views;

        //通过viewInflater获取到rootView
        private ViewHolder(Context context, ViewGroup root, int layoutRes, int position) {
            // The inflated row stores this holder in its tag, which obtain reads back when the row
            // is recycled; root supplies layout parameters only and is not attached to.
            this.views = new SparseArray<View>();
            rootView = LayoutInflater.from(context).inflate(layoutRes, root, false);
            rootView.setTag(this);
        }

        public static ViewHolder obtain(Context context, View view, ViewGroup parent, int layoutRes, int position) {
            // A null view means a fresh row, while a recycled view must have been built by this
            // class, since its tag is cast to ViewHolder.
            ViewHolder vh = (view == null) ?
                    new ViewHolder(context, parent, layoutRes, position) : (ViewHolder) view.getTag();
            return vh;
        }

        @SuppressWarnings("unchecked")
        public <T extends View> T findView(int viewId) {
            // Each id is looked up once with findViewById and then served from the SparseArray.
            View view = views.get(viewId);
            if (view == null) {
                view = rootView.findViewById(viewId);
                views.put(viewId, view);
            }
            return (T) view;
        }

        public View getRootView() {
            return rootView;
        }
    }

    public static class ListAdapter<T> extends BaseAdapter {
        protected Context context;
        protected List<T> items;
        public ListAdapter(Context context, List<T> items) {
            this.context = context;
            this.items = items;
        }
        @Override
        public int getCount() {
            return items.size();
        }
        @Override
        public Object getItem(int position) {
            return items.get(position);
        }
        @Override
        public long getItemId(int position) {
            // Item ids are simply positions.
            return position;
        }
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            return null;
        }
    }

}
