/*
 * Backs a grid of local image file paths that ends with an add tile while fewer than maxCount
 * images are held. getCount reserves that slot, initItemData recognises it by its position, and
 * tapping it notifies the callback and opens PhotoPicker. Each image tile's delete button removes
 * its path, reports the removal and refreshes the grid.
 */
package com.selnolin.onecardrun.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;

import java.io.File;
import java.util.List;

import me.iwf.photopicker.PhotoPicker;

public class ImageSelectAdapter extends MyBaseAdapter<String> {
    private DialogCallback callback;
    private int maxCount = 9;

    public ImageSelectAdapter(Context ctx, List<String> datas) {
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

    public void setMaxCount(int count) {
        maxCount = count;
    }

    /**
     * With maxCount 9, three paths give 4 tiles, the fourth being the add tile; nine or more paths
     * give exactly 9 tiles and no add tile.
     */
    @Override
    public int getCount() {
        return super.getCount() >= maxCount ? maxCount : super.getCount() + 1;
    }

    @Override
    public void initItemData(BaseViewHolder holder, final int position) {
        final ImageViewHoldeer imageViewHoldeer = (ImageViewHoldeer) holder;

        // Image positions run from 0 to datas.size() - 1, so only the add tile lands here.
        if (position == datas.size()) {
            Glide.with(ctx).load(R.mipmap.capture).into(imageViewHoldeer.iv_img2);
            imageViewHoldeer.iv_delete_m2.setVisibility(View.GONE);
            imageViewHoldeer.iv_img2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Code 1 fires before the picker opens.
                    if (callback != null) callback.onCallBack(1);
                    selectPic();
                }
            });
        } else {
            // Both branches set the click listener and the delete button's visibility, so a view
            // reused from the add tile stops opening the picker once it shows an image.
            imageViewHoldeer.iv_img2.setOnClickListener(null);
            // 设置图片删除按钮
            imageViewHoldeer.iv_delete_m2.setVisibility(View.VISIBLE);
            imageViewHoldeer.iv_delete_m2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Later paths shift down one place, and notifyDataSetChanged rebinds every
                    // tile so each listener holds its new position. The callback gets -1 and the
                    // removed index.
                    datas.remove(position);
                    if (callback != null) callback.onCallBack(-1, position);
                    notifyDataSetChanged();
                }
            });
            Glide.with(ctx).load(Uri.fromFile(new File(datas.get(position)))).into(imageViewHoldeer.iv_img2);
        }


    }

    @Override
    public View getItemView() {
        return View.inflate(ctx, R.layout.griditem_image, null);
    }

    /**
     * ctx must be an Activity for the cast. The picker allows one photo and the camera, with no
     * preview or crop, and this method does not add the result to datas.
     */
    public void selectPic() {
        PhotoPicker.builder()
                .setPhotoCount(1)
                .setPreviewEnabled(false)
                .setCrop(false)
                .setShowCamera(true)
                .setCropColors(R.color.cut_title, R.color.cut_status)
                .start((Activity) ctx);
    }

    private class ImageViewHoldeer extends BaseViewHolder {
        private ImageView iv_img2;
        private ImageView iv_delete_m2;
    }
}
