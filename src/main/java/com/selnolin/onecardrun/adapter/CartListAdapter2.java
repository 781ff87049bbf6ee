/*
 * Binds the goods of one store in the shopping cart; each row shows an image, a title, a
 * two-decimal price, a quantity and a check mark. A row click flips GoodsItem.isChecked in datas
 * and repaints the mark in place. The minus and plus buttons change GoodsItem.count locally, show
 * the new value at once and hand it to commitIDCount for the server. The adapter never adds or
 * removes items; list changes are left to whoever handles callback.
 */
package com.selnolin.onecardrun.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.domin.GoodsItem;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter2;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.utils.JustGlide;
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
 * Goods rows for one store in the cart. Every check toggle and every answered or failed quantity
 * change calls callback with type 1, so the store row can recompute its check state and the totals.
 */
public class CartListAdapter2 extends MyBaseAdapter2<GoodsItem> {
    /**
     * May be null, and every call checks for that. In this class it is only ever called with type
     * 1.
     */
    private DialogCallback callback;

    public CartListAdapter2(Context ctx, List<GoodsItem> datas, DialogCallback callback) {
        super(ctx, datas);
        this.callback = callback;
    }

    @Override
    public BaseViewHolder createViewHolder() {
        return new GoodsViewHolder();
    }

    @Override
    public void initItemView(BaseViewHolder holder, View v) {
        final GoodsViewHolder h = (GoodsViewHolder) holder;
        h.iv_all_checked = (ImageView) v.findViewById(R.id.iv_all_checked);
        h.ll_content = (LinearLayout) v.findViewById(R.id.ll_content);
        h.iv_less = (ImageView) v.findViewById(R.id.iv_less);
        h.tv_count = (TextView) v.findViewById(R.id.tv_count);
        h.iv_add = (ImageView) v.findViewById(R.id.iv_add);
        h.iv_goods_img = (ImageView) v.findViewById(R.id.iv_goods_img);
        h.tv_title = (TextView) v.findViewById(R.id.tv_title);
        h.tv_desc = (TextView) v.findViewById(R.id.tv_desc);
        h.tv_price = (TextView) v.findViewById(R.id.tv_price);
    }

    @Override
    public void initItemData(BaseViewHolder holder, final int position) {
        final GoodsViewHolder h = (GoodsViewHolder) holder;
        GoodsItem item = datas.get(position);
        // The concatenation turns the number into a String. Passing an int straight to setText
        // would be read as a resource id.
        h.tv_count.setText(datas.get(position).count + "");

        JustGlide.justGlide(ctx, item.logo, h.iv_goods_img);
        h.tv_title.setText(item.title);
        h.tv_price.setText(MyUtils.get2Point(item.price));
        if (item.isChecked) {
            h.iv_all_checked.setImageResource(R.mipmap.select);
        } else {
            h.iv_all_checked.setImageResource(R.mipmap.noselect);
        }

        // The listeners capture position, not the item, and reread datas.get(position) on each
        // click. So they act on whatever item sits at that index when clicked. The mark is
        // repainted directly instead of through notifyDataSetChanged, so only this row redraws.
        h.ll_content.setOnClickListener(view -> {
            datas.get(position).isChecked = !datas.get(position).isChecked;
            if (datas.get(position).isChecked) {
                h.iv_all_checked.setImageResource(R.mipmap.select);
            } else {
                h.iv_all_checked.setImageResource(R.mipmap.noselect);
            }
            if (callback != null) {
                callback.onCallBack(1);
            }
        });

        // The quantity never drops below 1. From 1 the decrement gives 0, which is reset to 1, and
        // commitIDCount still posts 1.
        h.iv_less.setOnClickListener(view -> {
            datas.get(position).count--;
            if (datas.get(position).count <= 0) {
                datas.get(position).count = 1;
            }
            h.tv_count.setText("" + datas.get(position).count);
            commitIDCount(datas.get(position).carId, datas.get(position).count);
        });

        // No upper limit is checked locally; the incremented count is posted as it is.
        h.iv_add.setOnClickListener(view -> {
            datas.get(position).count++;
            h.tv_count.setText("" + datas.get(position).count);
            commitIDCount(datas.get(position).carId, datas.get(position).count);
        });
    }

    /**
     * Posts the new quantity for one cart entry. The local count has already changed. Any code,
     * and a failed request after its toast, fires callback(1), so the cart reloads and shows the
     * count the server kept when it did not take the new one.
     */
    private void commitIDCount(String id, int count) {
        // The stored user_id goes in the Authorization header, or an empty string when none is
        // saved.
        Request<String> request = NoHttp.createStringRequest(Api.cart_update_number, RequestMethod.POST);
        request.addHeader("Authorization", SpUtils.getString(ctx, "user_id", ""));
        request.add("cartId", id);
        request.add("number", count);
        CallServer.getRequestInstance().add(ctx, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    new JSONObject(response).getInt("code"); // whatever the code, the cart reloads
                    if (callback != null) {
                        callback.onCallBack(1);
                    }
                } catch (JSONException e) {
                    // A body that does not parse, or has no code field, skips callback. In that
                    // case the cart is not reloaded and the local count stays as clicked.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n" + "数据：：" + response.getException().toString());
                MyUtils.showToast(ctx, "网络访问失败，请检查网络");
                if (callback != null) {
                    callback.onCallBack(1);
                }
            }
        }, false);
    }

    @Override
    public View getItemView(int position) {
        return View.inflate(ctx, R.layout.listitem_cart_goods2, null);
    }

    /**
     * Holds views found once in initItemView, so binding does no further lookups.
     */
    class GoodsViewHolder extends BaseViewHolder {

        ImageView iv_all_checked, iv_less, iv_add, iv_goods_img;
        TextView tv_count, tv_title, tv_desc, tv_price;
        LinearLayout ll_content;
    }
}
