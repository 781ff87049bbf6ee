/*
 * Fills griditem_ordermenu grid cells from OrderMenu items, each showing a title and an image.
 * Clicking an item whose isOpen flag is false opens a FunctionUnuseDialog. Clicking an open item
 * does nothing in this adapter.
 */
package com.selnolin.onecardrun.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.dialog.FunctionUnuseDialog;
import com.selnolin.onecardrun.domin.OrderMenu;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;
import com.selnolin.onecardrun.net.Api;

import java.util.List;

public class ServiceCateAdapter extends MyBaseAdapter<OrderMenu> {

    public ServiceCateAdapter(Context ctx, List<OrderMenu> datas) {
        super(ctx, datas);
    }

    @Override
    public BaseViewHolder createViewHolder() {
        return new MenuViewHolder();
    }

    @Override
    public void initItemView(BaseViewHolder holder, View view) {
        MenuViewHolder menuViewHolder = (MenuViewHolder) holder;
        menuViewHolder.iv_order_img = view.findViewById(R.id.iv_order_img);
        menuViewHolder.tv_order_status = view.findViewById(R.id.tv_order_status);
        menuViewHolder.tv_oval_count = view.findViewById(R.id.tv_oval_count);
    }

    private int[] imgs = {R.mipmap.os_1, R.mipmap.os_2, R.mipmap.os_3, R.mipmap.os_4};

    @Override
    public void initItemData(BaseViewHolder holder, int i) {
        MenuViewHolder menuViewHolder = (MenuViewHolder) holder;
        final OrderMenu orderMenu = datas.get(i);
        menuViewHolder.tv_order_status.setText(orderMenu.title);

        String img = orderMenu.img;
        // Paths that do not start with "http" get Api.IP put in front. A null img throws.
        if (!img.startsWith("http"))
            img = Api.IP + img;
        Glide.with(ctx).load(img).into(menuViewHolder.iv_order_img);

        menuViewHolder.convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closed items respond to a tap.
                if (!orderMenu.isOpen){
                    new FunctionUnuseDialog(ctx, new DialogCallback() {
                        @Override
                        public void onCallBack(int position, Object... obj) {

                        }
                    }).showDialog();
                }
            }
        });
    }

    @Override
    public View getItemView() {
        return View.inflate(ctx, R.layout.griditem_ordermenu, null);
    }

    class MenuViewHolder extends BaseViewHolder {
        ImageView iv_order_img;
        TextView tv_order_status;
        TextView tv_oval_count;
    }

}
