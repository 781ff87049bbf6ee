/*
 * Binds the cart grouped by store. Each row shows the store name, a store-level check mark and a
 * nested ListView of that store's goods, driven by its own CartListAdapter2. Check state flows
 * both ways: toggling a store pushes its flag down to all its goods, and a change from a goods row
 * recomputes the store flag as the AND of its goods' flags. Every such change reaches callback as
 * type 1, so the caller can refresh its totals.
 */
package com.selnolin.onecardrun.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.goods.StoreDetailActivity;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.domin.Store;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;

import java.util.List;

public class CartStoreListAdapter extends MyBaseAdapter<Store> {
    private DialogCallback callback;
    private boolean isEditing;

    public CartStoreListAdapter(Context ctx, List<Store> datas, DialogCallback callback) {
        super(ctx, datas);
        this.callback = callback;
    }

    @Override
    public BaseViewHolder createViewHolder() {
        return new StoreViewHolder();
    }

    public void setEditing(boolean isEditing) {
        this.isEditing = isEditing;
        notifyDataSetChanged();
    }

    @Override
    public void initItemView(BaseViewHolder holder, View v) {
        final StoreViewHolder h = (StoreViewHolder) holder;
        h.iv_all_checked = v.findViewById(R.id.iv_all_checked);
        h.lv_goods_list = v.findViewById(R.id.lv_goods_list);
        h.tv_storename = v.findViewById(R.id.tv_storename);
        h.ll_2_shop = v.findViewById(R.id.ll_2_shop);
    }

    @Override
    public void initItemData(BaseViewHolder holder, final int position) {
        final StoreViewHolder h = (StoreViewHolder) holder;
        final Store store = datas.get(position);
        h.tv_storename.setText(store.storeName);

        if (store.isChecked) {
            h.iv_all_checked.setImageResource(R.mipmap.select);
        } else {
            h.iv_all_checked.setImageResource(R.mipmap.noselect);
        }

        // A new child adapter is built on every bind and captures this store's position. Type -1
        // runs calc and redraws every store row. Any other type recomputes only this store's flag
        // and image.
        h.adapter2 = new CartListAdapter2(ctx, store.goods, (type, objects) -> {
            // -1: goods were removed, rebuild the store list
            if (type == -1) {
                calc();
                notifyDataSetChanged();
            } else {
                // Starts true, so a store with an empty goods list counts as fully checked; one
                // unchecked item makes it false.
                boolean isStoreAllCheck = true;
                for (int i = 0; i < datas.get(position).goods.size(); i++) {
                    isStoreAllCheck &= datas.get(position).goods.get(i).isChecked;
                }

                datas.get(position).isChecked = isStoreAllCheck;
                if (isStoreAllCheck) {
                    h.iv_all_checked.setImageResource(R.mipmap.select);
                } else {
                    h.iv_all_checked.setImageResource(R.mipmap.noselect);
                }
            }
            // Reached from both branches, so the caller hears of every change as type 1, whatever
            // type the goods row sent.
            if (callback != null) {
                callback.onCallBack(1);
            }
        });
        h.lv_goods_list.setAdapter(h.adapter2);

        h.ll_2_shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ctx.startActivity(new Intent(ctx, StoreDetailActivity.class)
                        .putExtra("id", datas.get(position).storeId));
            }
        });

        // Flips the store flag and copies it to every goods item. It then hands the same list back
        // to the child adapter and redraws it, so every goods row shows the new mark.
        h.iv_all_checked.setOnClickListener(view -> {
            datas.get(position).isChecked = !datas.get(position).isChecked;
            for (int i = 0; i < datas.get(position).goods.size(); i++) {
                datas.get(position).goods.get(i).isChecked = datas.get(position).isChecked;
            }
            if (datas.get(position).isChecked) {
                h.iv_all_checked.setImageResource(R.mipmap.select);
            } else {
                h.iv_all_checked.setImageResource(R.mipmap.noselect);
            }
            h.adapter2.setData(datas.get(position).goods);
            h.adapter2.notifyDataSetChanged();
            if (callback != null) {
                callback.onCallBack(1);
            }
        });
    }

    // Drops stores without goods and refreshes each store's checked state
    private void calc() {
        // i steps back after remove because the next store shifts into slot i. For example, with
        // stores [A empty, B empty, C], A is removed at i=0, i returns to 0, B is removed, then C
        // is checked. Without the step back, B would be skipped.
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).goods.size() == 0) {
                datas.remove(i);
                i--;
            } else {
                boolean isChecked = true;
                for (int j = 0; j < datas.get(i).goods.size(); j++) {
                    isChecked &= datas.get(i).goods.get(j).isChecked;
                }

                datas.get(i).isChecked = isChecked;
            }
        }
    }


    @Override
    public View getItemView() {
        return View.inflate(ctx, R.layout.listitem_cart_storelist, null) ;
    }

    class StoreViewHolder extends BaseViewHolder {

        ImageView  iv_all_checked;
        TextView tv_storename;
        ListView lv_goods_list;
        CartListAdapter2 adapter2;
        View ll_2_shop;
    }
}
