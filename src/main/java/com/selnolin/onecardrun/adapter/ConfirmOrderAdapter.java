/*
 * Renders one row per Store in an order confirmation list, showing the store name above a nested
 * list of that store's goods. MyBaseAdapter drives the calls: createViewHolder and getItemView
 * build a row, initItemView caches its two child views in the holder, and initItemData fills them
 * from datas for a position.
 */
package com.selnolin.onecardrun.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.domin.Store;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;

import java.util.List;

public class ConfirmOrderAdapter extends MyBaseAdapter<Store> {

    public ConfirmOrderAdapter(Context ctx, List<Store> datas) {
        super(ctx, datas);
    }

    @Override
    public BaseViewHolder createViewHolder() {
        return new ConfirmOrderViewHolder();
    }

    @Override
    public void initItemView(BaseViewHolder holder, View view) {
        ConfirmOrderViewHolder confirmOrderViewHolder = (ConfirmOrderViewHolder) holder;

        confirmOrderViewHolder.lv_order_goods_list = (ListView) view.findViewById(R.id.lv_order_goods_list);
        confirmOrderViewHolder.tv_store_name = (TextView) view.findViewById(R.id.tv_store_name);
    }

    @Override
    public void initItemData(BaseViewHolder holder, int position) {
        ConfirmOrderViewHolder confirmOrderViewHolder = (ConfirmOrderViewHolder) holder;

        Store store = datas.get(position);

        // A new OrderGoodsAdapter is built on every bind, so a reused row never keeps the previous
        // store's goods.
        confirmOrderViewHolder.lv_order_goods_list.setAdapter(new OrderGoodsAdapter(ctx,store.goods));
        confirmOrderViewHolder.tv_store_name.setText(store.storeName);
    }

    @Override
    public View getItemView() {
        return View.inflate(ctx, R.layout.listitem_confirmorder_list, null);
    }

    private class ConfirmOrderViewHolder extends BaseViewHolder {
        ListView lv_order_goods_list;
        TextView tv_store_name;

    }
}
