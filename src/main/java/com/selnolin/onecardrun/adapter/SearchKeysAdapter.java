/*
 * Binds a list of strings to rows of the griditem_keys layout, each row shown in a single
 * TextView. createViewHolder, getItemView and initItemView build a row and keep its TextView in
 * the holder, and initItemData then sets the text and styling for a position. The bgRes value
 * given at construction picks one of two fixed styles, and every row gets the same one.
 */
package com.selnolin.onecardrun.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;

import java.util.List;

public class SearchKeysAdapter extends MyBaseAdapter<String> {

    // 0：无背景左对齐，其他：带边框背景居中
    private int bgRes;

    public SearchKeysAdapter(Context ctx, List<String> datas, int bgRes) {
        super(ctx, datas);
        this.bgRes = bgRes;
    }

    @Override
    public BaseViewHolder createViewHolder() {
        return new KeysViewHolder();
    }

    @Override
    public void initItemView(BaseViewHolder holder, View view) {
        KeysViewHolder keysViewHolder = (KeysViewHolder) holder;
        keysViewHolder.tv_keys = view.findViewById(R.id.tv_keys);
    }

    @Override
    public void initItemData(BaseViewHolder holder, int position) {
        KeysViewHolder keysViewHolder = (KeysViewHolder) holder;
        keysViewHolder.tv_keys.setText(datas.get(position));

        // Only the zero test matters here. bgRes is never used as a resource id, so every non-zero
        // value applies the same white_greyline drawable.
        if (bgRes == 0) {
            // Each branch sets the background, text colour and gravity, so a reused row never
            // keeps values from the other style.
            keysViewHolder.tv_keys.setBackgroundColor(Color.TRANSPARENT);
            keysViewHolder.tv_keys.setTextColor(Color.parseColor("#888888"));
            keysViewHolder.tv_keys.setGravity(Gravity.START);
        } else {
            keysViewHolder.tv_keys.setGravity(Gravity.CENTER);
            keysViewHolder.tv_keys.setBackgroundResource(R.drawable.white_greyline);
            keysViewHolder.tv_keys.setTextColor(Color.parseColor("#999999"));
        }
    }

    @Override
    public View getItemView() {
        return View.inflate(ctx, R.layout.griditem_keys, null);
    }

    class KeysViewHolder extends BaseViewHolder {
        TextView tv_keys;
    }

}
