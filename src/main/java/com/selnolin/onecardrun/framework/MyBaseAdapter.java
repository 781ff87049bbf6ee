/*
 * Base list adapter that keeps a context and a data list. It leaves row building to subclasses
 * through getItemView, createViewHolder, initItemView and initItemData.
 */
package com.selnolin.onecardrun.framework;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Rows are recycled: a new row gets getItemView(position), a holder and initItemView once; every
 * bind calls initItemData.
 */
public abstract class MyBaseAdapter<T> extends BaseAdapter {

    protected Context ctx;
    protected List<T> datas;

    public MyBaseAdapter(Context ctx, List<T> datas) {
        this.ctx = ctx;
        this.datas = datas;
    }

    /**
     * Only the reference is replaced; the ListView does not refresh until notifyDataSetChanged is
     * called.
     */
    public void setData(List<T> datas) {
        this.datas = datas;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, but getItem would throw on it.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder holder;
        if (convertView == null) {
            // getItemView(int) defaults to the no-argument form, while MyBaseAdapter2 makes the
            // positional one abstract instead.
            convertView = getItemView(position);
            holder = createViewHolder();
            holder.convertView = convertView;
            initItemView(holder, convertView);
            convertView.setTag(holder);
        } else {
            // BaseAdapter reports a single view type, so a row built for one position can be
            // recycled for any other. Its tag must be the BaseViewHolder set above.
            holder = (BaseViewHolder) convertView.getTag();
        }
        initItemData(holder, position);
        return convertView;
    }

    public abstract BaseViewHolder createViewHolder();

    public abstract void initItemView(BaseViewHolder holder, View view);

    public abstract void initItemData(BaseViewHolder holder, int position);

    public abstract View getItemView();

    public View getItemView(int position) {
        return getItemView();
    }
}
