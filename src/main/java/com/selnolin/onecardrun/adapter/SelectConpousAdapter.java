/*
 * Lists coupons as single-choice rows on listitem_selct_conpous. The coupon type picks each row's
 * layout and background, and a tick image mirrors the coupon's isSelect flag. initItemData fills a
 * row and attaches a click listener that clears isSelect on every coupon, sets it on the tapped
 * one and calls notifyDataSetChanged, so all rows redraw from the flags. The selection is
 * therefore kept in the Conpous objects of the list passed to the constructor, not in the views.
 */
package com.selnolin.onecardrun.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.domin.Conpous;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;
import com.selnolin.onecardrun.net.Api;

import java.util.List;

public class SelectConpousAdapter extends MyBaseAdapter<Conpous> {

    public SelectConpousAdapter(Context ctx, List<Conpous> datas) {
        super(ctx, datas);
    }

    @Override
    public BaseViewHolder createViewHolder() {
        return new ConpousViewHolder();
    }

    @Override
    public void initItemView(BaseViewHolder holder, View view) {
        ConpousViewHolder conpousViewHolder = (ConpousViewHolder) holder;
        conpousViewHolder.iv_img = view.findViewById(R.id.iv_img);
        conpousViewHolder.tv_price = view.findViewById(R.id.tv_price);
        conpousViewHolder.tv_price2 = view.findViewById(R.id.tv_price2);
        conpousViewHolder.ll_conpus_layout = view.findViewById(R.id.ll_conpus_layout);
        conpousViewHolder.ll_store_conpous = view.findViewById(R.id.ll_store_conpous);
        conpousViewHolder.ll_bg = view.findViewById(R.id.ll_bg);

        conpousViewHolder.tv_lazy_price2 = view.findViewById(R.id.tv_lazy_price2);
        conpousViewHolder.tv_title = view.findViewById(R.id.tv_title);
        conpousViewHolder.tv_date = view.findViewById(R.id.tv_date);
        conpousViewHolder.iv_select = view.findViewById(R.id.iv_select);
    }

    @Override
    public void initItemData(BaseViewHolder holder, final int position) {
        ConpousViewHolder conpousViewHolder = (ConpousViewHolder) holder;
        final Conpous conpous = datas.get(position);

        // Type 0 loads the coupon image, shows ll_store_conpous, hides the min-spend text and uses
        // the store_cbg background. Any other type shows ll_conpus_layout and the min-spend text
        // on the com_cbg background.
        if (conpous.type == 0) {
            String img = conpous.img;
            // Relative image paths get Api.IP put in front. Values that already start with "http",
            // which includes "https", are used as they are. For type 0, img must not be null, or
            // startsWith throws.
            if (!img.startsWith("http"))
                img = Api.IP + img;
            // If the load fails, icon_moren is shown instead.
            Glide.with(ctx).load(img).apply(new RequestOptions().error(R.mipmap.icon_moren)).into(conpousViewHolder.iv_img);

            conpousViewHolder.ll_conpus_layout.setVisibility(View.GONE);
            conpousViewHolder.ll_store_conpous.setVisibility(View.VISIBLE);
            conpousViewHolder.tv_lazy_price2.setVisibility(View.GONE);

            // Both branches set the same three visibilities and the background, so a row reused
            // for a coupon of the other type is fully reset.
            conpousViewHolder.ll_bg.setBackgroundResource(R.mipmap.store_cbg);
        }else {
            conpousViewHolder.ll_conpus_layout.setVisibility(View.VISIBLE);
            conpousViewHolder.ll_store_conpous.setVisibility(View.GONE);
            conpousViewHolder.tv_lazy_price2.setVisibility(View.VISIBLE);

            conpousViewHolder.ll_bg.setBackgroundResource(R.mipmap.com_cbg);
        }

        conpousViewHolder.tv_title.setText(conpous.title);
        conpousViewHolder.tv_title.setText(conpous.title);
        conpousViewHolder.tv_price.setText(conpous.price);
        conpousViewHolder.tv_price2.setText(conpous.price);
        // tv_lazy_price2 is filled even for type 0, where it is hidden.
        conpousViewHolder.tv_lazy_price2.setText("满" + conpous.lazyPrice + "元可用");
        // Values longer than 10 characters keep only characters 0 to 9, so a 19-character value in
        // the form yyyy-MM-dd HH:mm:ss becomes yyyy-MM-dd. Shorter values are shown whole, and a
        // null date throws.
        conpousViewHolder.tv_date.setText("有效期至" + (conpous.date.length() > 10 ? conpous.date.substring(0, 10) : conpous.date));

        if (conpous.isSelect)
            conpousViewHolder.iv_select.setImageResource(R.mipmap.select);
        else
            conpousViewHolder.iv_select.setImageResource(R.mipmap.noselect);

        // A new listener is attached on each bind, so it always holds the coupon and position of
        // the current bind.
        conpousViewHolder.convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the coupon that is already selected does nothing, so tapping a row never
                // removes the selection.
                if (conpous.isSelect)
                    return;

                // 选择优惠券
                for (int i = 0; i < datas.size(); i++) {
                    // Clearing every flag before setting one keeps at most one coupon selected.
                    datas.get(i).isSelect = false;
                }
                datas.get(position).isSelect = true;

                notifyDataSetChanged();
            }
        });
    }

    @Override
    public View getItemView() {
        return View.inflate(ctx, R.layout.listitem_selct_conpous, null);
    }

    class ConpousViewHolder extends BaseViewHolder {
        TextView tv_price;
        TextView tv_price2;
        TextView tv_title;
        TextView tv_lazy_price2;
        TextView tv_date;

        ImageView iv_select;
        ImageView iv_img;

        View ll_store_conpous;
        View ll_conpus_layout;
        View ll_bg;
    }

}
