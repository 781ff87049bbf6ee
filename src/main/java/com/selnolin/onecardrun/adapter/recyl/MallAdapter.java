/*
 * Fills a RecyclerView with goods, showing each item's image, title and formatted price, and opens
 * the goods detail screen when an item is tapped. BaseQuickAdapter calls convert for each bound
 * position. setData swaps in a whole new list.
 */
package com.selnolin.onecardrun.adapter.recyl;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.goods.GoodsDetailActivity;
import com.selnolin.onecardrun.domin.GoodsItem;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.utils.MyUtils;

import java.util.List;

public class MallAdapter extends BaseQuickAdapter<GoodsItem, BaseViewHolder> {

    public MallAdapter(int layoutResId, List<GoodsItem> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, GoodsItem item) {
        RequestOptions options = new RequestOptions()
                .placeholder(R.mipmap.icon_moren)
                .error(R.mipmap.icon_moren);
        // The logo field is joined to Api.IP to form the image URL. The placeholder shows while
        // the image loads and also replaces it if loading fails.
        Glide.with(mContext)
                .load(Api.IP + item.logo)
                .apply(options)
                .into((ImageView) helper.getView(R.id.iv_img));

        helper.setText(R.id.tv_title, item.title);
        helper.setText(R.id.tv_price, "¥" + MyUtils.get2Point(item.price));

        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen receives the logo without the Api.IP prefix.
                mContext.startActivity(new Intent(mContext, GoodsDetailActivity.class)
                    .putExtra("id", item.id)
                    .putExtra("logo", item.logo));
            }
        });
    }

    public void setData(List<GoodsItem> data) {
        // The caller's list is kept by reference rather than copied, and every item is redrawn.
        this.mData = data;
        notifyDataSetChanged();
    }
}
