/*
 * Lists a store's goods on listitem_store_detail_goods rows, showing the logo, title, monthly
 * sales, price and the older shop price. Image loading is handed to JustGlide.justGlide. Each
 * row's click opens GoodsDetailActivity with the item's id as the "id" extra.
 */
package com.selnolin.onecardrun.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.goods.GoodsDetailActivity;
import com.selnolin.onecardrun.domin.GoodsItem;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;
import com.selnolin.onecardrun.utils.JustGlide;

import java.util.List;

public class StoreGoodsListAdapter extends MyBaseAdapter<GoodsItem> {

    public StoreGoodsListAdapter(Context ctx, List<GoodsItem> datas) {
        super(ctx, datas);
    }

    @Override
    public BaseViewHolder createViewHolder() {
        return new StoreViewHolder();
    }

    @Override
    public void initItemView(BaseViewHolder holder, View view) {
        StoreViewHolder storeViewHolder = (StoreViewHolder) holder;
        storeViewHolder.iv_goods_img = view.findViewById(R.id.iv_goods_img);
        storeViewHolder.tv_title = view.findViewById(R.id.tv_title);
        storeViewHolder.tv_desc = view.findViewById(R.id.tv_desc);
        storeViewHolder.tv_price = view.findViewById(R.id.tv_price);
        storeViewHolder.tv_real_price = view.findViewById(R.id.tv_real_price);
    }

    @Override
    public void initItemData(BaseViewHolder holder, int i) {
        StoreViewHolder storeViewHolder = (StoreViewHolder) holder;
        final GoodsItem goodsItem = datas.get(i);
        JustGlide.justGlide(ctx, goodsItem.logo, storeViewHolder.iv_goods_img);

        storeViewHolder.tv_title.setText(goodsItem.title);
        // String concatenation turns a null saleCount into the text "null" and does not throw.
        storeViewHolder.tv_desc.setText("月销" + goodsItem.saleCount);
        storeViewHolder.tv_price.setText(goodsItem.price);
        // The shop price is shown after the fixed prefix "门市价：¥ ". Like saleCount, a null oldPrice
        // shows as "null".
        storeViewHolder.tv_real_price.setText("门市价：¥ " + goodsItem.oldPrice);

        storeViewHolder.convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No FLAG_ACTIVITY_NEW_TASK is added, so this relies on ctx being an Activity.
                ctx.startActivity(new Intent(ctx, GoodsDetailActivity.class).putExtra("id", goodsItem.id));
            }
        });
    }

    @Override
    public View getItemView() {
        return View.inflate(ctx, R.layout.listitem_store_detail_goods, null);
    }

    private class StoreViewHolder extends BaseViewHolder {
        ImageView iv_goods_img;
        TextView tv_title;
        TextView tv_desc;
        TextView tv_price;
        TextView tv_real_price;
    }

}
