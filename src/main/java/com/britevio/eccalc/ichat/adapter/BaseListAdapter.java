package com.britevio.eccalc.ichat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView adapter over a list the caller owns: subclasses build the rows in getView, with the
 * list (dataList), the context (mContext) and an inflater (inflater, also named mInflater) at
 * hand. Changes to the list show after notifyDataSetChanged.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected LayoutInflater inflater;
    protected LayoutInflater mInflater;
    protected List<T> dataList;

    public BaseListAdapter(Context context, List<T> list) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
        this.mInflater = inflater;
        this.dataList = list == null ? new ArrayList<T>() : list;
    }

    public void setData(List<T> list) {
        this.dataList = list == null ? new ArrayList<T>() : list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public T getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
