/*
 * Shows payment options from a list of Cate as single-choice rows, with each item's checked flag
 * holding the selection. Tapping a row clears checked on every item, sets it on the tapped one and
 * calls notifyDataSetChanged so the tick images redraw. getSelectId reads the chosen id back from
 * those same flags.
 */
package com.selnolin.onecardrun.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.domin.Cate;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;

import java.util.List;

public class SelectPayAdapter extends MyBaseAdapter<Cate> {

    public SelectPayAdapter(Context ctx, List<Cate> datas) {
        super(ctx, datas);
    }

    @Override
    public BaseViewHolder createViewHolder() {
        return new PayViewHolder();
    }

    /**
     * Scans in list order and returns the id of the first checked item. It returns an empty string
     * when nothing is checked, for example before any tap if no item arrived already checked.
     */
    public String getSelectId() {
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).checked)
                return datas.get(i).id;
        }

        return "";
    }

    @Override
    public void initItemView(BaseViewHolder holder, View view) {
        PayViewHolder payViewHolder = (PayViewHolder) holder;
        payViewHolder.iv_pay_icon = view.findViewById(R.id.iv_pay_icon);
        payViewHolder.iv_zhifubao = view.findViewById(R.id.iv_zhifubao);
        payViewHolder.tv_pay_name = view.findViewById(R.id.tv_pay_name);
    }

    @Override
    public void initItemData(BaseViewHolder holder, final int position) {
        PayViewHolder payViewHolder = (PayViewHolder) holder;

        final Cate cate = datas.get(position);
        // The image value is passed to Glide as it is, with no Api.IP prefix, unlike the coupon
        // and menu adapters.
        Glide.with(ctx).load(cate.image).into(payViewHolder.iv_pay_icon);
        payViewHolder.tv_pay_name.setText(cate.name);

        if (cate.checked)
            payViewHolder.iv_zhifubao.setImageResource(R.mipmap.select);
        else
            payViewHolder.iv_zhifubao.setImageResource(R.mipmap.noselect);

        payViewHolder.convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no early return, so tapping the row that is already checked still
                // resets the flags and redraws the list.
                for (int i = 0; i < datas.size(); i++) {
                    datas.get(i).checked = false;
                }
                datas.get(position).checked = true;

                notifyDataSetChanged();
            }
        });
    }

    @Override
    public View getItemView() {
        return View.inflate(ctx, R.layout.listitem_pay_style, null);
    }

    private class PayViewHolder extends BaseViewHolder {
        ImageView iv_pay_icon;
        ImageView iv_zhifubao;
        TextView tv_pay_name;
    }

}
