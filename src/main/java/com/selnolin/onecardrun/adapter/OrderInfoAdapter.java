/*
 * Lists order information as label and value rows. Each Cate supplies the label in its id field
 * and the value in its name field. The overrides inflate the row, cache its two text views in the
 * holder and bind one Cate per position.
 */
package com.selnolin.onecardrun.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.domin.Cate;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;

import java.util.List;

/**
 * 订单信息适配器
 */

public class OrderInfoAdapter extends MyBaseAdapter<Cate> {

    public OrderInfoAdapter(Context context, List<Cate> list) {
        super(context, list);
    }

    @Override
    public BaseViewHolder createViewHolder() {
        return new OrderInfoViewHolder();
    }

    @Override
    public void initItemView(BaseViewHolder holder, View convertView) {
        OrderInfoViewHolder mHolder = (OrderInfoViewHolder) holder;
        mHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
        mHolder.tv_value = (TextView) convertView.findViewById(R.id.tv_value);
    }

    @Override
    public void initItemData(BaseViewHolder holder, int position) {
        OrderInfoViewHolder mHolder = (OrderInfoViewHolder) holder;
        Cate cate = datas.get(position);
        // id is shown as text, not used as a key, so it must hold the label string; for example id
        // "下单时间" with name "10:30" shows those two texts side by side.
        mHolder.tv_name.setText(cate.id);
        mHolder.tv_value.setText(cate.name);
    }

    @Override
    public View getItemView() {
        // Inflated with no parent for the list to attach.
        return View.inflate(ctx, R.layout.listitem_order_info, null);
    }

    class OrderInfoViewHolder extends BaseViewHolder {
        TextView tv_name, tv_value;
    }
}
