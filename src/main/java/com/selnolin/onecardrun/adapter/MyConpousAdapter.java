/*
 * Lists the user's coupons, switching one row layout between a store coupon view when type is 0
 * and another view for any other type. Both price views and both threshold views are always
 * filled, and visibility decides which of them appear. The date is cut to its first ten
 * characters, and the use-now button opens either the coupon's store or the store list.
 */
package com.selnolin.onecardrun.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.goods.StoreDetailActivity;
import com.selnolin.onecardrun.activity.goods.StoreListActivity;
import com.selnolin.onecardrun.domin.Conpous;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;
import com.selnolin.onecardrun.net.Api;

import java.util.List;

public class MyConpousAdapter extends MyBaseAdapter<Conpous> {

    public MyConpousAdapter(Context ctx, List<Conpous> datas) {
        super(ctx, datas);
    }

    @Override
    public BaseViewHolder createViewHolder() {
        return new ConpousViewHolder();
    }

    @Override
    public void initItemView(BaseViewHolder holder, View view) {
        ConpousViewHolder conpousViewHolder = (ConpousViewHolder) holder;

        conpousViewHolder.iv_img = (ImageView) view.findViewById(R.id.iv_img);
        conpousViewHolder.tv_price = (TextView) view.findViewById(R.id.tv_price);
        conpousViewHolder.tv_price2 = (TextView) view.findViewById(R.id.tv_price2);

        conpousViewHolder.ll_conpus_layout = view.findViewById(R.id.ll_conpus_layout);
        conpousViewHolder.ll_store_conpous = view.findViewById(R.id.ll_store_conpous);

        conpousViewHolder.tv_lazy_price2 = (TextView) view.findViewById(R.id.tv_lazy_price2);
        conpousViewHolder.tv_lazy_price = (TextView) view.findViewById(R.id.tv_lazy_price);

        conpousViewHolder.tv_title = (TextView) view.findViewById(R.id.tv_title);
        conpousViewHolder.tv_date = (TextView) view.findViewById(R.id.tv_date);
        conpousViewHolder.tv_useing_now = (TextView) view.findViewById(R.id.tv_useing_now);

        conpousViewHolder.ll_bg = view.findViewById(R.id.ll_bg);
    }

    @Override
    public void initItemData(BaseViewHolder holder, int position) {
        ConpousViewHolder conpousViewHolder = (ConpousViewHolder) holder;

        final Conpous conpous = datas.get(position);

        // Only store coupons load an image, from Api.IP plus the relative img path; the other
        // branch does not touch iv_img.
        if (conpous.type == 0) {
            Glide.with(ctx).load(Api.IP + conpous.img).apply(new RequestOptions().placeholder(R.mipmap.icon_moren).error(R.mipmap.icon_moren)).into(conpousViewHolder.iv_img);

            conpousViewHolder.ll_conpus_layout.setVisibility(View.GONE);
            conpousViewHolder.ll_store_conpous.setVisibility(View.VISIBLE);
            // tv_lazy_price2 is shown only for non-store coupons, so each branch sets its
            // visibility explicitly.
            conpousViewHolder.tv_lazy_price2.setVisibility(View.GONE);

            // The background differs by type: store_cbg for type 0 and com_cbg otherwise.
            conpousViewHolder.ll_bg.setBackgroundResource(R.mipmap.store_cbg);
        } else {
            conpousViewHolder.ll_conpus_layout.setVisibility(View.VISIBLE);
            conpousViewHolder.ll_store_conpous.setVisibility(View.GONE);
            conpousViewHolder.tv_lazy_price2.setVisibility(View.VISIBLE);

            conpousViewHolder.ll_bg.setBackgroundResource(R.mipmap.com_cbg);
        }

        conpousViewHolder.tv_title.setText(conpous.title);

        conpousViewHolder.tv_title.setText(conpous.title);
        conpousViewHolder.tv_price.setText(conpous.price);
        conpousViewHolder.tv_price2.setText(conpous.price);
        // Both threshold lines read the same lazyPrice as "满...元可用", and only one of them is
        // visible for a given type.
        conpousViewHolder.tv_lazy_price.setText("满" + conpous.lazyPrice + "元可用");
        conpousViewHolder.tv_lazy_price2.setText("满" + conpous.lazyPrice + "元可用");
        // A date longer than ten characters keeps only its first ten, so a full timestamp shows
        // just its date part; shorter text is shown whole. date must not be null.
        if (conpous.date.length() > 10) {
            conpousViewHolder.tv_date.setText("有效期至" + conpous.date.substring(0, 10));
        } else
            conpousViewHolder.tv_date.setText("有效期至" + conpous.date);

        // The listener reads conpous, declared final above, so it always acts on this row's
        // coupon.
        conpousViewHolder.tv_useing_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Store coupons open StoreDetailActivity with useShopId as the "id" extra; other
                // coupons open StoreListActivity with no extras.
                if (conpous.type == 0)
                    ctx.startActivity(new Intent(ctx, StoreDetailActivity.class).putExtra("id",conpous.useShopId));
                else
                    ctx.startActivity(new Intent(ctx, StoreListActivity.class));
            }
        });

    }

    @Override
    public View getItemView() {
        return View.inflate(ctx, R.layout.listitem_conpous, null);
    }

    class ConpousViewHolder extends BaseViewHolder {
        ImageView iv_img;
        TextView tv_price;
        TextView tv_price2;
        TextView tv_title;
        TextView tv_lazy_price2;
        TextView tv_lazy_price;
        TextView tv_date;
        TextView tv_useing_now;
        View ll_conpus_layout;
        View ll_store_conpous;
        View ll_bg;
    }
}
