/*
 * Binds store reviews to rows showing the reviewer's avatar and nickname, a star rating, the
 * review text, a grid of attached images and the store's reply. Each bind sets up a new
 * ImageShowAdapter for that review's image list.
 */
package com.selnolin.onecardrun.adapter.recyl;

import android.text.TextUtils;
import android.widget.GridView;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.adapter.ImageShowAdapter;
import com.selnolin.onecardrun.domin.Recommend;
import com.selnolin.onecardrun.utils.JustGlide;

import java.util.List;

public class StoreRecommendAdapter extends BaseQuickAdapter<Recommend, BaseViewHolder> {

    public StoreRecommendAdapter(List<Recommend> data) {
        super(R.layout.recyclerview_tie_recommend, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Recommend item) {
        ImageView imgAvatar = helper.getView(R.id.iv_avater);
        JustGlide.justGlide(mContext, item.ava, imgAvatar);
        helper.setText(R.id.tv_nick_name, item.nickname);
        // Each star shows once the rating reaches that star's number. A rating of 3.5 shows three
        // stars, and a rating of 0 shows none.
        helper.setVisible(R.id.iv_star_21, item.star >= 1.0);
        helper.setVisible(R.id.iv_star_22, item.star >= 2.0);
        helper.setVisible(R.id.iv_star_23, item.star >= 3.0);
        helper.setVisible(R.id.iv_star_24, item.star >= 4.0);
        helper.setVisible(R.id.iv_star_25, item.star >= 5.0);
        helper.setText(R.id.tv_content, item.content);
        GridView gv = helper.getView(R.id.gv_img);
        gv.setAdapter(new ImageShowAdapter(mContext, item.imgList));
        // The reply block is hidden when the reply is null or has no characters. The reply text is
        // set in either case.
        helper.setVisible(R.id.ll_reply, !TextUtils.isEmpty(item.reply));
        helper.setText(R.id.tv_recommend_back, item.reply);
    }

    /**
     * The list reference is replaced rather than copied, and every row is redrawn.
     */
    public void setData(List<Recommend> data) {
        this.mData = data;
        notifyDataSetChanged();
    }
}
