package com.selnolin.onecardrun.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** A ListView inside a scrolling list (a home section, a store's goods): it is as tall as all its rows. */
public class FullListView extends ListView {

    public FullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
