/*
 * Shows the goods of one order as rows with image, title, price and quantity. OrderAdapter nests
 * it in each order row and, on recycled rows, replaces its list through setData before notifying.
 * The other overrides supply the row layout, cache its views in the holder and bind one GoodsItem
 * per position.
 */
package com.selnolin.onecardrun.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.domin.GoodsItem;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.utils.MyUtils;

import java.util.List;

/**
 * 订单商品列表适配器
 */

public class OrderGoodsAdapter extends MyBaseAdapter<GoodsItem> {

    public OrderGoodsAdapter(Context context, List<GoodsItem> list) {
        super(context, list);
    }

    @Override
    public BaseViewHolder createViewHolder() {
        return new OrderGoodsViewHolder();
    }

    @Override
    public void initItemView(BaseViewHolder holder, View convertView) {
        // Caches the four row views in the holder for later binding.
        OrderGoodsViewHolder mHolder = (OrderGoodsViewHolder) holder;
        mHolder.iv_goods_img = (ImageView) convertView.findViewById(R.id.iv_goods_img);
        mHolder.tv_goods_title = (TextView) convertView.findViewById(R.id.tv_goods_title);
        mHolder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
        mHolder.tv_goods_count = (TextView) convertView.findViewById(R.id.tv_goods_count);
    }

    @Override
    public void initItemData(BaseViewHolder holder, int position) {
        OrderGoodsViewHolder mHolder = (OrderGoodsViewHolder) holder;
        GoodsItem item = datas.get(position);

        String imgUrl = item.logo;
        // Relative logo paths get Api.IP in front, e.g. "/img/1.png" becomes Api.IP +
        // "/img/1.png", while values starting with "http" are used unchanged; logo must not be
        // null.
        if (!imgUrl.startsWith("http")) {
            imgUrl = Api.IP + imgUrl;
        }
        // No error placeholder is set, unlike the coupon list.
        Glide.with(ctx).load(imgUrl).into(mHolder.iv_goods_img);

        mHolder.tv_goods_title.setText(item.title);
        mHolder.tv_price.setText(MyUtils.get2Point(item.price));
        // The quantity is shown with an x prefix; a count of 3 reads "x3".
        mHolder.tv_goods_count.setText("x" + item.count);
    }

    @Override
    public View getItemView() {
        // Inflated with no parent for the enclosing list to attach.
        return View.inflate(ctx, R.layout.listitem_order_goods, null);
    }

    class OrderGoodsViewHolder extends BaseViewHolder {
        TextView tv_goods_title, tv_price, tv_goods_count;
        ImageView iv_goods_img;
    }
}
