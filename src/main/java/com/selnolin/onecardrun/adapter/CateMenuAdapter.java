/*
 * Fills a menu grid from OrderMenu items, showing each title with an image loaded by Glide. With
 * type 0 the grid holds at most 10 cells, and an item titled "更多" shows the bundled mm_10 icon.
 * The other type 0 items show a bundled icon chosen by position while loading or on error. Other
 * types just load the image.
 */
package com.selnolin.onecardrun.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.domin.OrderMenu;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;
import com.selnolin.onecardrun.net.Api;

import java.util.List;

public class CateMenuAdapter extends MyBaseAdapter<OrderMenu> {
    private int[] imgs = new int[]{R.mipmap.mm_1, R.mipmap.mm_2, R.mipmap.mm_3, R.mipmap.mm_4,
            R.mipmap.mm_5, R.mipmap.mm_6, R.mipmap.mm_7, R.mipmap.mm_8, R.mipmap.mm_9, R.mipmap.mm_10};
    private int type = 0;

    public CateMenuAdapter(Context ctx, List<OrderMenu> datas, int type) {
        super(ctx, datas);
        this.type = type;
    }

    @Override
    public BaseViewHolder createViewHolder() {
        return new MenuViewHolder();
    }

    @Override
    public void initItemView(BaseViewHolder holder, View v) {
        MenuViewHolder h = (MenuViewHolder) holder;
        h.iv_order_img = (ImageView) v.findViewById(R.id.iv_order_img);
        h.tv_order_status = (TextView) v.findViewById(R.id.tv_order_status);
        h.tv_oval_count = (TextView) v.findViewById(R.id.tv_oval_count);
    }

    @Override
    public int getCount() {
        // The cap applies only to type 0. For example, 14 items show 10 cells and 6 items show 6.
        if (type == 0 && super.getCount() > 10) {
            return 10;
        } else {
            return super.getCount();
        }
    }

    @Override
    public void initItemData(BaseViewHolder holder, int position) {
        MenuViewHolder h = (MenuViewHolder) holder;
        OrderMenu menu = datas.get(position);
        h.tv_order_status.setText(menu.title);
        if (type == 0) {
            if (menu.title.equals("更多")) {
                Glide.with(ctx).load(R.mipmap.mm_10).into(h.iv_order_img);
            } else {
                String pic_url = menu.img;
                // Relative paths get Api.IP in front, and menu.img must be non-null here.
                if (!menu.img.startsWith("http")){
                    pic_url = Api.IP + pic_url;
                }
                // imgs has 10 entries and getCount caps type 0 at 10 cells, so position stays
                // within 0 to 9 here.
                Glide.with(ctx).load(pic_url).apply(
                        new RequestOptions()
                                .placeholder(imgs[position])
                                .error(imgs[position])
                ).into(h.iv_order_img);
            }
        } else {
            // Other types load with no placeholder or error image.
            String pic_url = menu.img;
            if (!menu.img.startsWith("http")){
                pic_url = Api.IP + pic_url;
            }
            Glide.with(ctx).load(pic_url).into(h.iv_order_img);
        }
    }

    @Override
    public View getItemView() {
        return View.inflate(ctx, R.layout.griditem_ordermenu, null);
    }

    class MenuViewHolder extends BaseViewHolder {
        ImageView iv_order_img;
        TextView tv_order_status, tv_oval_count;
    }

}
