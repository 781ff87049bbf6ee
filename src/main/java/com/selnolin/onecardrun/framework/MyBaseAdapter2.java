/*
 * Adapter base for rows that depend on position. getItemView(int) is abstract again, and the
 * no-argument form returns null because MyBaseAdapter.getView calls only the positional one.
 */
package com.selnolin.onecardrun.framework;

import android.content.Context;
import android.view.View;

import java.util.List;

/** MyBaseAdapter whose subclasses build rows by position only. */
public abstract class MyBaseAdapter2<T> extends MyBaseAdapter<T> {

    public MyBaseAdapter2(Context ctx, List<T> datas) {
        super(ctx, datas);
    }

    @Override
    public View getItemView() {
        return null;
    }

    @Override
    public abstract View getItemView(int position);
}
