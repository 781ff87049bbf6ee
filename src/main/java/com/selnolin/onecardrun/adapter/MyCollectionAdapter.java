/*
 * Shows a user's saved items, either stores or goods, with one shared row layout whose store and
 * goods sections are switched by the type fixed at construction. Each bind loads the logo, fills
 * the section for that type and formats the distance. It also wires two taps: the collect icon
 * asks for confirmation before reporting the position through the callback, and the row opens the
 * matching detail screen for a result.
 */
package com.selnolin.onecardrun.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.goods.GoodsDetailActivity;
import com.selnolin.onecardrun.activity.goods.StoreDetailActivity;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.dialog.Sure2DeleteDialog;
import com.selnolin.onecardrun.domin.GoodsItem;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.utils.MyUtils;

import java.util.List;

public class MyCollectionAdapter extends MyBaseAdapter<GoodsItem> {
    private DialogCallback callback;
    /**
     * Set once in the constructor; 0 selects the store section and any other value the goods
     * section.
     */
    public int type;// 商户0,商品1

    public MyCollectionAdapter(Context ctx, List<GoodsItem> datas, DialogCallback callback, int type) {
        super(ctx, datas);
        this.callback = callback;
        this.type = type;
    }

    @Override
    public BaseViewHolder createViewHolder() {
        return new OrderGoodsViewHolder();
    }

    @Override
    public void initItemView(BaseViewHolder holder, View view) {
        OrderGoodsViewHolder orderGoodsViewHolder = (OrderGoodsViewHolder) holder;

        orderGoodsViewHolder.iv_goods_img = (ImageView) view.findViewById(R.id.iv_goods_img);
        orderGoodsViewHolder.tv_title = (TextView) view.findViewById(R.id.tv_title);
        orderGoodsViewHolder.tv_price = (TextView) view.findViewById(R.id.tv_price);
        orderGoodsViewHolder.iv_collect_icon = (ImageView) view.findViewById(R.id.iv_collect_icon);
        orderGoodsViewHolder.tv_desc = (TextView) view.findViewById(R.id.tv_desc);

        orderGoodsViewHolder.ll_store_layout = view.findViewById(R.id.ll_store_layout);
        orderGoodsViewHolder.ll_goods_layout = view.findViewById(R.id.ll_goods_layout);

        orderGoodsViewHolder.iv_star_1 = (ImageView) view.findViewById(R.id.iv_star_1);
        orderGoodsViewHolder.iv_star_2 = (ImageView) view.findViewById(R.id.iv_star_2);
        orderGoodsViewHolder.iv_star_3 = (ImageView) view.findViewById(R.id.iv_star_3);
        orderGoodsViewHolder.iv_star_4 = (ImageView) view.findViewById(R.id.iv_star_4);
        orderGoodsViewHolder.iv_star_5 = (ImageView) view.findViewById(R.id.iv_star_5);
        orderGoodsViewHolder.tv_score = (TextView) view.findViewById(R.id.tv_score);

        orderGoodsViewHolder.tv_real_price = (TextView) view.findViewById(R.id.tv_real_price);
        orderGoodsViewHolder.tv_distance = (TextView) view.findViewById(R.id.tv_distance);
    }

    @Override
    public void initItemData(BaseViewHolder holder, final int position) {
        OrderGoodsViewHolder orderGoodsViewHolder = (OrderGoodsViewHolder) holder;

        final GoodsItem goodsItem = datas.get(position);

        String imgUrl = goodsItem.logo;
        // Relative logo paths are prefixed with Api.IP; anything starting with "http" is used as
        // given.
        if (!imgUrl.startsWith("http")) imgUrl = Api.IP + imgUrl;
        // The same default image serves as placeholder while loading and when loading fails.
        Glide.with(ctx).load(imgUrl).apply(new RequestOptions().placeholder(R.mipmap.icon_moren).error(R.mipmap.icon_moren)).into(orderGoodsViewHolder.iv_goods_img);

        orderGoodsViewHolder.tv_title.setText(goodsItem.title);

        if (type == 0) {
            orderGoodsViewHolder.ll_store_layout.setVisibility(View.VISIBLE);
            orderGoodsViewHolder.ll_goods_layout.setVisibility(View.GONE);

            // All five stars and the score text are fixed on every store row rather than taken
            // from the item.
            orderGoodsViewHolder.iv_star_1.setImageResource(R.mipmap.star2);
            orderGoodsViewHolder.iv_star_2.setImageResource(R.mipmap.star2);
            orderGoodsViewHolder.iv_star_3.setImageResource(R.mipmap.star2);
            orderGoodsViewHolder.iv_star_4.setImageResource(R.mipmap.star2);
            orderGoodsViewHolder.iv_star_5.setImageResource(R.mipmap.star2);
            orderGoodsViewHolder.tv_score.setText("5.0分");

            // In store mode the description line carries the item's details; in goods mode it
            // carries the shop name.
            orderGoodsViewHolder.tv_desc.setText(goodsItem.details);
        } else {
            orderGoodsViewHolder.ll_store_layout.setVisibility(View.GONE);
            orderGoodsViewHolder.ll_goods_layout.setVisibility(View.VISIBLE);

            orderGoodsViewHolder.tv_price.setText(goodsItem.price);
            // The shop price is prefixed with a label meaning list price.
            orderGoodsViewHolder.tv_real_price.setText("门市价：" + goodsItem.shopPrice);

            orderGoodsViewHolder.tv_desc.setText(goodsItem.shopName);
        }

        orderGoodsViewHolder.iv_collect_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's callback ignores the code it receives and passes only this row's
                // position on to the adapter's callback; this adapter removes nothing from datas
                // itself.
                new Sure2DeleteDialog(ctx, "确定取消收藏该商品？", new DialogCallback() {
                    @Override
                    public void onCallBack(int code, Object... args) {
                        callback.onCallBack(position);
                    }
                }).showDialog();
            }
        });

        // An empty or null distance is written back on the item as "0", so it shows as "0m". Text
        // that is not a number makes Float.parseFloat throw NumberFormatException.
        if (TextUtils.isEmpty(goodsItem.distance)) goodsItem.distance = "0";
        float dis = Float.parseFloat(goodsItem.distance);

        // Only values strictly above 1000 switch to kilometres: "1500" becomes 1.5, passed to
        // MyUtils.get2Point with "km" appended, while "1000" and "850" keep their original text
        // plus "m".
        if (dis > 1000) {
            orderGoodsViewHolder.tv_distance.setText(MyUtils.get2Point(dis / 1000.0f) + "km");
        } else
            orderGoodsViewHolder.tv_distance.setText(goodsItem.distance + "m");


        // ctx must be an Activity for the cast; both detail screens are started with request code
        // 19 and the item's id as the "id" extra.
        orderGoodsViewHolder.convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == 0)
                    ((Activity) ctx).startActivityForResult(new Intent(ctx, StoreDetailActivity.class).putExtra("id", goodsItem.id), 19);
                else
                    ((Activity) ctx).startActivityForResult(new Intent(ctx, GoodsDetailActivity.class).putExtra("id", goodsItem.id), 19);
            }
        });
    }

    @Override
    public View getItemView() {
        return View.inflate(ctx, R.layout.listitem_collection_goods, null);
    }

    class OrderGoodsViewHolder extends BaseViewHolder {
        ImageView iv_goods_img;
        TextView tv_title;
        TextView tv_desc;
        TextView tv_price;

        ImageView iv_collect_icon;

        View ll_store_layout;
        View ll_goods_layout;

        ImageView iv_star_1;
        ImageView iv_star_2;
        ImageView iv_star_3;
        ImageView iv_star_4;
        ImageView iv_star_5;

        TextView tv_score;

        TextView tv_real_price;
        TextView tv_distance;
    }
}
