/*
 * Fills a menu list where each row pairs a text label from datas with a fixed icon chosen by the
 * same position. The icon array holds seven entries, so the list may hold at most seven labels,
 * and the labels must be in the same order as the icons.
 */
package com.selnolin.onecardrun.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;

import java.util.List;

public class MenuAdapter extends MyBaseAdapter<String> {
    /**
     * Index i is the icon for the label at position i.
     */
    private int[] icons = {R.mipmap.w_1, R.mipmap.w_2, R.mipmap.w_3, R.mipmap.w_4, R.mipmap.w_5, R.mipmap.w_6, R.mipmap.w_7};
    public String number;

    public MenuAdapter(Context ctx, List<String> datas) {
        super(ctx, datas);
    }

    @Override
    public BaseViewHolder createViewHolder() {
        return new MenuViewHolder();
    }

    @Override
    public void initItemView(BaseViewHolder holder, View view) {
        MenuViewHolder menuViewHolder = (MenuViewHolder) holder;
        menuViewHolder.tv_menu = (TextView) view.findViewById(R.id.tv_menu);
        menuViewHolder.iv_menu_icon = (ImageView) view.findViewById(R.id.iv_menu_icon);
        menuViewHolder.tv_number = (TextView) view.findViewById(R.id.tv_number);
    }

    @Override
    public void initItemData(BaseViewHolder holder, int position) {
        MenuViewHolder menuViewHolder = (MenuViewHolder) holder;

        // Icon and label are both looked up by position, so positions must stay below seven.
        menuViewHolder.iv_menu_icon.setImageResource(icons[position]);
        menuViewHolder.tv_menu.setText(datas.get(position));
    }

    @Override
    public View getItemView() {
        return View.inflate(ctx, R.layout.listitem_menu, null);
    }

    class MenuViewHolder extends BaseViewHolder {
        TextView tv_menu;
        TextView tv_number;

        ImageView iv_menu_icon;
    }
}
