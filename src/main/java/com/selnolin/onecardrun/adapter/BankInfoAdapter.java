/*
 * Fills a grid with one image per OrderMenu item, loading menu.img through Glide into the row's
 * only view.
 */
package com.selnolin.onecardrun.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.domin.OrderMenu;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;
import com.selnolin.onecardrun.net.Api;

import java.util.List;

public class BankInfoAdapter extends MyBaseAdapter<OrderMenu> {
    private int[] imgs = new int[]{R.mipmap.os_1, R.mipmap.os_2, R.mipmap.os_3, R.mipmap.os_4};

    public BankInfoAdapter(Context ctx, List<OrderMenu> datas) {
        super(ctx, datas);
    }

    @Override
    public BaseViewHolder createViewHolder() {
        return new MenuViewHolder();
    }

    @Override
    public void initItemView(BaseViewHolder holder, View v) {
        MenuViewHolder h = (MenuViewHolder) holder;
        h.iv_bank_icon = (ImageView) v.findViewById(R.id.iv_bank_icon);
    }

    @Override
    public void initItemData(BaseViewHolder holder, int position) {
        MenuViewHolder h = (MenuViewHolder) holder;
        OrderMenu menu = datas.get(position);
        String pic_url = menu.img;
        // A path not starting with "http" is treated as server-relative and gets Api.IP in front.
        // For example, "/upload/a.png" becomes Api.IP + "/upload/a.png", while full http and https
        // URLs pass through unchanged. img must be non-null, or startsWith throws.
        if (!pic_url.startsWith("http")){
            pic_url = Api.IP + pic_url;
        }

        Glide.with(ctx).load(pic_url).into(h.iv_bank_icon);
    }

    @Override
    public View getItemView() {
        return View.inflate(ctx, R.layout.griditem_bankinfo,null);
    }

    class MenuViewHolder extends BaseViewHolder {
        ImageView iv_bank_icon;
    }
}
