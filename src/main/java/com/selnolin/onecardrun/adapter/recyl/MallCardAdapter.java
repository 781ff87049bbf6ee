/*
 * Shows each inner list of stores as a titled card that holds a nested ListView, with a link to
 * the full store list. convert works out the card's index from its layout position, and that index
 * chooses both the title and the value passed to StoreListAdapter.
 */
package com.selnolin.onecardrun.adapter.recyl;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.goods.StoreListActivity;
import com.selnolin.onecardrun.adapter.StoreListAdapter;
import com.selnolin.onecardrun.domin.Store;

import java.util.List;

public class MallCardAdapter extends BaseQuickAdapter<List<Store>, BaseViewHolder> {

    public MallCardAdapter(List<List<Store>> data) {
        super(R.layout.listitem_main_goods_card, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, List<Store> item) {
        // Layout position 1 becomes index 0 and position 3 becomes index 2. Indexes other than 0,
        // 1 and 2 set no title.
        int i = helper.getLayoutPosition() - 1;

        if (i == 0) {
            helper.setText(R.id.tv_top_title, "推荐商家");
        } else if (i == 1) {
            helper.setText(R.id.tv_top_title, "潮流品牌展示区");
        } else if (i == 2) {
            helper.setText(R.id.tv_top_title, "折扣展示区");
        }

        ListView lv = helper.getView(R.id.lv_mall_list);
        // The first card passes 0 to StoreListAdapter, and every later card passes 1.
        lv.setAdapter(new StoreListAdapter(mContext, item, i == 0 ? 0 : 1));

        helper.getView(R.id.ll_to_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(new Intent(mContext, StoreListActivity.class));
            }
        });
    }

    public void setData(List<List<Store>> data) {
        this.mData = data;
        notifyDataSetChanged();
    }
}
