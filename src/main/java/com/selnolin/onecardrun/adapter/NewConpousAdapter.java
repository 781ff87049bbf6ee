/*
 * Shows claimable coupons in a list, one row per Conpous. Each row switches between a store-coupon
 * layout with an image and a general-coupon layout according to the coupon's type. It also shows a
 * claim button whose look and click behaviour depend on isSelect. Tapping an unclaimed coupon
 * opens LoginActivity when no user_id is stored; otherwise getIt posts the claim. The server's
 * message is toasted, and on code 100 the DialogCallback given to the constructor is called with 1
 * so the owner can reload the list.
 */
package com.selnolin.onecardrun.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.login.LoginActivity;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.domin.Conpous;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.SpUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 可领取优惠券适配器
 */

public class NewConpousAdapter extends MyBaseAdapter<Conpous> {

    /**
     * Listener the owner passes in, called with 1 after a successful claim; when it is null a
     * success only shows the toast.
     */
    private DialogCallback callback;

    public NewConpousAdapter(Context context, List<Conpous> list, DialogCallback callback) {
        super(context, list);
        this.callback = callback;
    }

    @Override
    public BaseViewHolder createViewHolder() {
        return new ConpousViewHolder();
    }

    @Override
    public void initItemView(BaseViewHolder holder, View convertView) {
        // Caches the row's views in the holder so initItemData can fill them without looking them
        // up again.
        ConpousViewHolder mHolder = (ConpousViewHolder) holder;
        mHolder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
        mHolder.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
        mHolder.tv_price2 = (TextView) convertView.findViewById(R.id.tv_price2);
        mHolder.ll_back_change = convertView.findViewById(R.id.ll_back_change);
        mHolder.ll_conpus_layout = convertView.findViewById(R.id.ll_conpus_layout);
        mHolder.ll_store_conpous = convertView.findViewById(R.id.ll_store_conpous);
        mHolder.tv_lazy_price2 = (TextView) convertView.findViewById(R.id.tv_lazy_price2);
        mHolder.tv_lazy_price = (TextView) convertView.findViewById(R.id.tv_lazy_price);
        mHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
        mHolder.tv_useing_now = (TextView) convertView.findViewById(R.id.tv_useing_now);
        mHolder.tv_useing_now2 = (TextView) convertView.findViewById(R.id.tv_useing_now2);

    }

    @Override
    public void initItemData(BaseViewHolder holder, int position) {
        ConpousViewHolder mHolder = (ConpousViewHolder) holder;
        final Conpous mConpous = datas.get(position);

        // Type 0 is the store coupon with an image; any other value uses the general layout. Each
        // branch sets the visibility of both layouts and the background, because a recycled row
        // still holds whatever the previous item set.
        if (mConpous.type == 0) {
            String imgUrl = mConpous.img;
            // A relative path gets Api.IP in front, e.g. "/upload/a.png" becomes Api.IP +
            // "/upload/a.png", while a value starting with "http" or "https" is used as is; img
            // must not be null here.
            if (!imgUrl.startsWith("http")) {
                imgUrl = Api.IP + imgUrl;
            }
            // If loading fails, the default icon is shown instead of an empty view.
            Glide.with(ctx).load(imgUrl).apply(new RequestOptions().error(R.mipmap.icon_moren))
                    .into(mHolder.iv_img);
            mHolder.ll_conpus_layout.setVisibility(View.GONE);
            mHolder.ll_store_conpous.setVisibility(View.VISIBLE);
            mHolder.tv_lazy_price2.setVisibility(View.GONE);
            mHolder.ll_back_change.setBackgroundResource(R.mipmap.store_cbg);
        } else {
            mHolder.ll_conpus_layout.setVisibility(View.VISIBLE);
            mHolder.ll_store_conpous.setVisibility(View.GONE);
            mHolder.tv_lazy_price2.setVisibility(View.VISIBLE);
            mHolder.ll_back_change.setBackgroundResource(R.mipmap.com_cbg);
        }

        mHolder.tv_title.setText(mConpous.title);
        mHolder.tv_title.setText(mConpous.title);
        // Price and threshold go into the views of both layouts, so whichever one is visible shows
        // them; a lazyPrice of 50 reads "满50元可用".
        mHolder.tv_price.setText(mConpous.price);
        mHolder.tv_price2.setText(mConpous.price);
        mHolder.tv_lazy_price.setText("满" + mConpous.lazyPrice + "元可用");
        mHolder.tv_lazy_price2.setText("满" + mConpous.lazyPrice + "元可用");

        // A claimed coupon gets grey text, a cleared background and a null listener, so a recycled
        // row cannot keep the previous item's claim handler.
        if (mConpous.isSelect) {
            mHolder.tv_useing_now.setText("已领取");
            mHolder.tv_useing_now.setTextColor(Color.parseColor("#999999"));
            mHolder.tv_useing_now.setBackgroundColor(0);
            mHolder.tv_useing_now.setOnClickListener(null);
        } else {
            mHolder.tv_useing_now.setText("立即领取");
            mHolder.tv_useing_now.setTextColor(Color.WHITE);
            mHolder.tv_useing_now.setBackgroundResource(R.drawable.fd4d02_3dp);
            mHolder.tv_useing_now.setOnClickListener(v -> {
                // An empty stored user_id means nobody is logged in, so the user is sent to log in
                // and no request is made.
                if (TextUtils.isEmpty(SpUtils.getString(ctx, "user_id", ""))) {
                    ctx.startActivity(new Intent(ctx, LoginActivity.class));
                    return;
                }

                getIt(mConpous.id);
            });
        }
    }

    /**
     * 领取优惠券
     *
     * @param cid id
     */
    private void getIt(String cid) {
        // The stored user_id is sent as the Authorization header, with the coupon id as the
        // couponId form field. The local isSelect flag is not changed here; the row only updates
        // once the owner reloads after the callback.
        Request<String> request = NoHttp.createStringRequest(Api.get_coupon, RequestMethod.POST);
        request.addHeader("Authorization", SpUtils.getString(ctx, "user_id", ""));
        request.add("couponId", cid);

        CallServer.getRequestInstance().add(ctx, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // The server message is shown whatever the code; only code 100 counts as
                    // success. A body that is not valid JSON is just printed.
                    MyUtils.showToast(ctx, json.getString("message"));

                    if (json.getInt("code") == 100 && callback != null) {
                        callback.onCallBack(1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                // On failure, the response code and exception are logged and a generic network
                // error toast is shown.
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(ctx, "网络访问失败，请检查网络");
            }
        }, true);
    }

    @Override
    public View getItemView() {
        // Inflated with no parent, so the list adapter owns attaching the row.
        return View.inflate(ctx, R.layout.listitem_new_conpous, null);
    }

    /**
     * Holds one row's views, reused across positions when a row is recycled.
     */
    class ConpousViewHolder extends BaseViewHolder {
              TextView tv_price, tv_price2, tv_lazy_price, tv_lazy_price2, tv_title,
                tv_useing_now, tv_useing_now2;
        ImageView iv_img;
        View ll_store_conpous, ll_conpus_layout, ll_back_change;
    }
}
