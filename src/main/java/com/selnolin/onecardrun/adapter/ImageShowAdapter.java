/*
 * Shows a read-only grid of images, one per string in datas, using the same tile layout as the
 * selectable grid. initItemView caches the image and delete views, and initItemData hides the
 * delete button and hands the entry to JustGlide to load into the tile; there is no add tile and
 * no click handling.
 */
package com.selnolin.onecardrun.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;
import com.selnolin.onecardrun.utils.JustGlide;

import java.util.List;

public class ImageShowAdapter extends MyBaseAdapter<String> {
    private DialogCallback callback;

    public ImageShowAdapter(Context ctx, List<String> datas) {
        super(ctx, datas);
    }

    @Override
    public BaseViewHolder createViewHolder() {
        return new ImageViewHoldeer();
    }

    public void setCallBack(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void initItemView(BaseViewHolder holder, View view) {
        ImageViewHoldeer imageViewHoldeer = (ImageViewHoldeer) holder;
        imageViewHoldeer.iv_img2 = (ImageView) view.findViewById(R.id.iv_img2);
        imageViewHoldeer.iv_delete_m2 = (ImageView) view.findViewById(R.id.iv_delete_m2);
    }

    @Override
    public void initItemData(BaseViewHolder holder, final int position) {
        ImageViewHoldeer imageViewHoldeer = (ImageViewHoldeer) holder;

        // Hidden on every bind, so no tile offers deletion.
        imageViewHoldeer.iv_delete_m2.setVisibility(View.GONE);

        JustGlide.justGlide(ctx, datas.get(position), imageViewHoldeer.iv_img2);
    }

    @Override
    public View getItemView() {
        return View.inflate(ctx, R.layout.griditem_image, null);
    }

    private class ImageViewHoldeer extends BaseViewHolder {
        private ImageView iv_img2;
        private ImageView iv_delete_m2;
    }
}
