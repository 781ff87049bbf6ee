/*
 * Shows sort options from a list of Cate. A checked option gets #00cc99 text and a visible tick
 * image, and every other option gets #333333 text with the tick hidden. The adapter sets no click
 * listener and only reads the checked flags, so the list must be refreshed after those flags
 * change.
 */
package com.selnolin.onecardrun.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.domin.Cate;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;

import java.util.List;

public class StoreSortTypeAdapter extends MyBaseAdapter<Cate> {

    public StoreSortTypeAdapter(Context ctx, List<Cate> datas) {
        super(ctx, datas);
    }

    @Override
    public BaseViewHolder createViewHolder() {
        return new StoreSortTypeViewHolder();
    }

    @Override
    public void initItemView(BaseViewHolder holder, View view) {
        StoreSortTypeViewHolder sortTypeViewHolder = (StoreSortTypeViewHolder) holder;
        sortTypeViewHolder.tv_sort_text = view.findViewById(R.id.tv_sort_text);
        sortTypeViewHolder.iv_dui_1 = view.findViewById(R.id.iv_dui_1);
    }

    @Override
    public void initItemData(BaseViewHolder holder, int i) {
        StoreSortTypeViewHolder sortTypeViewHolder = (StoreSortTypeViewHolder) holder;
        final Cate cate = datas.get(i);

        sortTypeViewHolder.tv_sort_text.setText(cate.name);
        // Colour and tick visibility are both set on every bind, so a reused row never keeps the
        // highlight of the option it showed before.
        sortTypeViewHolder.tv_sort_text.setTextColor(Color.parseColor(cate.checked ? "#00cc99" : "#333333"));
        sortTypeViewHolder.iv_dui_1.setVisibility(cate.checked ? View.VISIBLE : View.GONE);
    }

    @Override
    public View getItemView() {
        return View.inflate(ctx, R.layout.listitem_sort_item, null);
    }

    private class StoreSortTypeViewHolder extends BaseViewHolder {
        ImageView iv_dui_1;
        TextView tv_sort_text;
    }

}
