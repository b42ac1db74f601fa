package com.elritec.app.doctor.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * List adapter over an ArrayList handed in through setData; subclasses only build the rows.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    private ArrayList<T> mData;

    public BaseListAdapter(Context context) {
    }

    /**
     * The list is kept, not copied, and the view is refreshed at once.
     */
    public void setData(ArrayList<T> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
