/*
 * Binds the goods of an order to rows with an image, a title and a price, plus a button whose
 * text, look and behaviour depend on whether the item has been reviewed. Reviewed items get a grey
 * button that does nothing. The others get an orange button that opens the review screen for that
 * goods line. That screen is started for a result, so the hosting activity receives its outcome in
 * onActivityResult under request code 17.
 */
package com.selnolin.onecardrun.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.goods.GoodsRecomActivity;
import com.selnolin.onecardrun.domin.GoodsItem;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;
import com.selnolin.onecardrun.utils.JustGlide;

import java.util.List;

public class ToRecommendAdapter extends MyBaseAdapter<GoodsItem> {

    public ToRecommendAdapter(Context ctx, List<GoodsItem> datas) {
        super(ctx, datas);
    }

    @Override
    public BaseViewHolder createViewHolder() {
        return new OrderGoodsViewHolder();
    }

    @Override
    public void initItemView(BaseViewHolder holder, View contentView) {
        OrderGoodsViewHolder viewHolder = (OrderGoodsViewHolder) holder;
        viewHolder.iv_goods_img = (ImageView) contentView.findViewById(R.id.iv_goods_img);
        viewHolder.tv_title = (TextView) contentView.findViewById(R.id.tv_title);
        viewHolder.tv_price = (TextView) contentView.findViewById(R.id.tv_price);
        viewHolder.tv_count = (TextView) contentView.findViewById(R.id.tv_count);
        viewHolder.tv_desc = (TextView) contentView.findViewById(R.id.tv_desc);
        viewHolder.tv_is_recommend = (TextView) contentView.findViewById(R.id.tv_is_recommend);
    }

    @Override
    public void initItemData(BaseViewHolder holder, int i) {
        OrderGoodsViewHolder viewHolder = (OrderGoodsViewHolder) holder;
        final GoodsItem bean = datas.get(i);
        JustGlide.justGlide(ctx, bean.logo, viewHolder.iv_goods_img);
        viewHolder.tv_title.setText(bean.title);
        viewHolder.tv_price.setText(bean.price);
        // Each branch sets the text, colour, background and listener, so a reused row carries
        // nothing over from the item it showed before.
        if (bean.isRec) {
            viewHolder.tv_is_recommend.setText("已评价");
            viewHolder.tv_is_recommend.setBackgroundResource(R.drawable.white_2dp_greyline);
            viewHolder.tv_is_recommend.setTextColor(Color.parseColor("#666666"));
            // Clearing the listener matters because rows are reused. Without it, a reviewed item
            // could still open the review screen through a listener left over from an earlier
            // bind.
            viewHolder.tv_is_recommend.setOnClickListener(null);
        } else {
            viewHolder.tv_is_recommend.setText("去评价");
            viewHolder.tv_is_recommend.setTextColor(Color.parseColor("#ff6106"));
            viewHolder.tv_is_recommend.setBackgroundResource(R.drawable.ff6106_5dp);
            viewHolder.tv_is_recommend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //去评价
                    ((Activity) ctx).startActivityForResult(new Intent(ctx, GoodsRecomActivity.class)
                            .putExtra("id", bean.id)
                            .putExtra("oid", bean.oid)
                            .putExtra("goid", bean.ogid), 17);
                }
            });
        }
    }

    @Override
    public View getItemView() {
        return View.inflate(ctx, R.layout.listitem_order_goods_item, null);
    }

    class OrderGoodsViewHolder extends BaseViewHolder {
        private TextView tv_title, tv_price, tv_count, tv_desc, tv_is_recommend;
        private ImageView iv_goods_img;
    }
}
