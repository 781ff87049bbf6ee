/*
 * Renders store rows on listitem_mall_list with image, name, district and shop type, a five-star
 * rating, score text and distance. Tapping a row opens StoreDetailActivity with the store id. The
 * type value given at construction decides where the monthly sales text goes. Empty score and
 * distance values are written back into the Store objects as "0" before parsing, so binding
 * changes the data list.
 */
package com.selnolin.onecardrun.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.goods.StoreDetailActivity;
import com.selnolin.onecardrun.domin.Store;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;
import com.selnolin.onecardrun.utils.JustGlide;
import com.selnolin.onecardrun.utils.MyUtils;

import java.util.List;

public class StoreListAdapter extends MyBaseAdapter<Store> {

    /**
     * 0 shows sales in tv_sale_count and the store notice in tv_desc. Any other value hides
     * tv_sale_count and puts the sales text in tv_desc.
     */
    private int type;

    public StoreListAdapter(Context ctx, List<Store> datas, int type) {
        super(ctx, datas);
        this.type = type;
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
        storeViewHolder.tv_ses_desc = view.findViewById(R.id.tv_ses_desc);
        storeViewHolder.tv_sale_count = view.findViewById(R.id.tv_sale_count);
        storeViewHolder.tv_desc = view.findViewById(R.id.tv_desc);
        storeViewHolder.iv_star_1 = view.findViewById(R.id.iv_star_1);
        storeViewHolder.iv_star_2 = view.findViewById(R.id.iv_star_2);
        storeViewHolder.iv_star_3 = view.findViewById(R.id.iv_star_3);
        storeViewHolder.iv_star_4 = view.findViewById(R.id.iv_star_4);
        storeViewHolder.iv_star_5 = view.findViewById(R.id.iv_star_5);

        storeViewHolder.tv_score = view.findViewById(R.id.tv_score);
        storeViewHolder.tv_distance = view.findViewById(R.id.tv_distance);
    }

    @Override
    public void initItemData(BaseViewHolder holder, int i) {
        StoreViewHolder storeViewHolder = (StoreViewHolder) holder;
        final Store store = datas.get(i);

        // Logs the raw image path before it is handed to JustGlide.
        MyUtils.log(store.img);
        JustGlide.justGlide(ctx, store.img, storeViewHolder.iv_goods_img);

        storeViewHolder.tv_title.setText(store.storeName);
        storeViewHolder.tv_ses_desc.setText(store.district + " | " + store.shopType);

        if (type == 0) {
            storeViewHolder.tv_sale_count.setText("月销" + store.saleCount);
            // Visibility is set in both branches, so a reused row always matches the adapter's
            // type.
            storeViewHolder.tv_sale_count.setVisibility(View.VISIBLE);

            storeViewHolder.tv_desc.setText(store.notice);
        } else {
            storeViewHolder.tv_sale_count.setVisibility(View.GONE);

            storeViewHolder.tv_desc.setText("月销" + store.saleCount);
        }

        // TextUtils.isEmpty is true for both null and "". Writing "0" back means later binds of
        // this store skip this step, and the score text shows "0分".
        if (TextUtils.isEmpty(store.score)) {
            store.score = "0";
        }

        // A non-numeric score makes parseFloat throw a NumberFormatException.
        float score = Float.parseFloat(store.score);
        // Each star lights when the score reaches its index, and there are no half stars. A score
        // of 3.5 lights stars 1 to 3, star 4 stays plain because 3.5 < 4, and any score of 5 or
        // more lights all five.
        storeViewHolder.iv_star_1.setImageResource(score >= 1.0f ? R.mipmap.star2 : R.mipmap.star);
        storeViewHolder.iv_star_2.setImageResource(score >= 2.0f ? R.mipmap.star2 : R.mipmap.star);
        storeViewHolder.iv_star_3.setImageResource(score >= 3.0f ? R.mipmap.star2 : R.mipmap.star);
        storeViewHolder.iv_star_4.setImageResource(score >= 4.0f ? R.mipmap.star2 : R.mipmap.star);
        storeViewHolder.iv_star_5.setImageResource(score >= 5.0f ? R.mipmap.star2 : R.mipmap.star);

        // Shows the original string, not the parsed float, so "4.50" stays "4.50分".
        storeViewHolder.tv_score.setText(store.score + "分");

        // 距离：超过1000米以千米显示，否则以米显示
        if (TextUtils.isEmpty(store.distance)) {
            store.distance = "0";
        }
        // A non-numeric distance throws here, as with the score.
        float mDistance = Float.parseFloat(store.distance);
        // The test is a strict greater-than, so exactly 1000 shows "1000m". A value of 1500
        // becomes 1.5, which MyUtils.get1Point formats before "km" is appended.
        if (mDistance > 1000.0f) {
            storeViewHolder.tv_distance.setText(MyUtils.get1Point(mDistance / 1000.0f) + "km");
        } else {
            // The metre branch shows the raw string, so "850.25" is shown as "850.25m".
            storeViewHolder.tv_distance.setText(store.distance + "m");
        }

        storeViewHolder.convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ctx.startActivity(new Intent(ctx, StoreDetailActivity.class).putExtra("id", store.id));
            }
        });
    }

    @Override
    public View getItemView() {
        return View.inflate(ctx, R.layout.listitem_mall_list, null);
    }

    private class StoreViewHolder extends BaseViewHolder {
        ImageView iv_star_1, iv_star_2, iv_star_3, iv_star_4, iv_star_5;
        TextView tv_desc;
        TextView tv_title;
        TextView tv_ses_desc;
        TextView tv_sale_count;
        TextView tv_score;
        TextView tv_distance;
        ImageView iv_goods_img;
    }

}
