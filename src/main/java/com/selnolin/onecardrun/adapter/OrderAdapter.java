/*
 * Renders the user's order list. Each row shows the store, order number, a nested goods list
 * backed by OrderGoodsAdapter, a total, a status label and up to three action views, all chosen
 * from the O_status string. Tapping the row or any goods item opens OrderDetailActivity with the
 * order id. The buttons route by status: a confirm dialog then the cancel request, the refund
 * screen, a confirm dialog then the delete request, the payment screen, or the recommend screen.
 * cancelOrDeleteOrder sends the request, toasts the server message and, on code 100, calls the
 * owner's DialogCallback with 1 so the list can be reloaded.
 */
package com.selnolin.onecardrun.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.goods.OrderDetailActivity;
import com.selnolin.onecardrun.activity.goods.SelectPayActivity;
import com.selnolin.onecardrun.activity.goods.ToRecommendActivity;
import com.selnolin.onecardrun.activity.goods.TuiKuanActivity;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.dialog.Sure2CancelOrderDialog;
import com.selnolin.onecardrun.dialog.Sure2DeleteDialog;
import com.selnolin.onecardrun.domin.OrderItem;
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
 * 订单列表适配器
 */

public class OrderAdapter extends MyBaseAdapter<OrderItem> {

    /**
     * Owner listener called with 1 after a successful cancel or delete; when it is null, success
     * only shows the toast.
     */
    private DialogCallback callback;

    public OrderAdapter(Context context, List<OrderItem> list, int type, DialogCallback callback) {
        super(context, list);
        this.callback = callback;
    }

    @Override
    public BaseViewHolder createViewHolder() {
        return new OrderViewHolder();
    }

    @Override
    public void initItemView(BaseViewHolder holder, View convertView) {
        // Caches the row's views, including the nested goods ListView, in the holder.
        OrderViewHolder mHolder = (OrderViewHolder) holder;
        mHolder.tv_store_name = (TextView) convertView.findViewById(R.id.tv_store_name);
        mHolder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
        mHolder.lv_order_goods_list = (ListView) convertView.findViewById(R.id.lv_order_goods_list);
        mHolder.tv_order_num = (TextView) convertView.findViewById(R.id.tv_order_num);
        mHolder.tv_goods_count = (TextView) convertView.findViewById(R.id.tv_goods_count);
        mHolder.tv_goods_price = (TextView) convertView.findViewById(R.id.tv_goods_price);
        mHolder.tv_recommend = (TextView) convertView.findViewById(R.id.tv_recommend);
        mHolder.tv_white_bg_btn = (TextView) convertView.findViewById(R.id.tv_white_bg_btn);
        mHolder.tv_theme_bg_btn = (TextView) convertView.findViewById(R.id.tv_theme_bg_btn);
        mHolder.ll_bottom_menu = convertView.findViewById(R.id.ll_bottom_menu);
    }

    @Override
    public void initItemData(BaseViewHolder holder, int position) {
        OrderViewHolder mHolder = (OrderViewHolder) holder;
        final OrderItem orderItem = datas.get(position);

        // The nested goods adapter is created once per holder; a recycled row swaps in the new
        // order's goods and refreshes instead of building a new adapter.
        if (mHolder.adapter == null) {
            mHolder.adapter = new OrderGoodsAdapter(ctx, orderItem.orderGoods);
            mHolder.lv_order_goods_list.setAdapter(mHolder.adapter);
        } else {
            mHolder.adapter.setData(orderItem.orderGoods);
            mHolder.adapter.notifyDataSetChanged();
        }

        mHolder.tv_status.setTextColor(Color.parseColor("#f5591f"));
        mHolder.tv_order_num.setText("订单号：" + orderItem.O_order_num);
        mHolder.tv_store_name.setText(orderItem.shopName);
        // Text is set on every bind because the refund-failed branch below overwrites these two
        // views with the reason.
        mHolder.tv_goods_count.setText("共" + orderItem.allCount + "件商品  应付款：");
        mHolder.tv_goods_price.setText("¥" + orderItem.O_money);

        // Resets to defaults before the status switch, since a recycled row may still have a
        // hidden menu, a visible recommend button or a visible white button from its previous
        // order.
        mHolder.tv_status.setTextColor(Color.parseColor("#4196d9"));
        mHolder.tv_white_bg_btn.setVisibility(View.GONE);
        mHolder.tv_recommend.setVisibility(View.GONE);
        mHolder.ll_bottom_menu.setVisibility(View.VISIBLE);

        //OS_UNPAID-待支付,OS_UNUSED-待使用,OS_FINISH-已完成,
        // OS_REFUNDING-退款中,OS_UNREFUNDED-退款失败,OS_CLOSE-已取消,OS_REFUNDED-已退款
        if (orderItem.O_status.equals("OS_UNPAID")) {
            mHolder.tv_status.setText("待付款");
            mHolder.tv_status.setTextColor(Color.parseColor("#f5591f"));
            mHolder.tv_white_bg_btn.setText("取消订单");
            mHolder.tv_theme_bg_btn.setText("立即支付");
            mHolder.tv_white_bg_btn.setVisibility(View.VISIBLE);
            mHolder.tv_theme_bg_btn.setVisibility(View.VISIBLE);
        } else if (orderItem.O_status.equals("OS_UNUSED")) {
            mHolder.tv_status.setTextColor(Color.parseColor("#499ef4"));
            mHolder.tv_status.setText("待使用");
            mHolder.tv_white_bg_btn.setVisibility(View.VISIBLE);
            mHolder.tv_white_bg_btn.setText("我要退款");
            mHolder.tv_theme_bg_btn.setVisibility(View.GONE);
        } else if (orderItem.O_status.equals("OS_FINISH")) {
            mHolder.tv_status.setTextColor(Color.parseColor("#499ef4"));
            mHolder.tv_status.setText("已完成");
            mHolder.tv_white_bg_btn.setVisibility(View.GONE);
            // A finished order offers the recommend button only while isRec is false, so each
            // order can be recommended once from this list.
            if (orderItem.isRec) {
                mHolder.tv_recommend.setVisibility(View.GONE);
            } else {
                mHolder.tv_recommend.setVisibility(View.VISIBLE);
            }
            mHolder.tv_theme_bg_btn.setVisibility(View.GONE);
        } else if (orderItem.O_status.equals("OS_REFUNDING")) {
            mHolder.tv_status.setTextColor(Color.parseColor("#ff6106"));
            mHolder.tv_status.setText("退款中");
            // While a refund is pending, the whole bottom menu is hidden, so the order has no
            // actions.
            mHolder.ll_bottom_menu.setVisibility(View.GONE);
        } else if (orderItem.O_status.equals("OS_UNREFUNDED")) {
            mHolder.tv_status.setTextColor(Color.parseColor("#777777"));
            mHolder.tv_status.setText("退款失败");
            mHolder.ll_bottom_menu.setVisibility(View.GONE);
            // The count and price views are reused to show the refund-failure reason, with the
            // price cleared.
            mHolder.tv_goods_count.setText("退款失败原因：" + orderItem.refundReason);
            mHolder.tv_goods_price.setText("");
        } else if (orderItem.O_status.equals("OS_CLOSE")) {
            mHolder.tv_status.setTextColor(Color.parseColor("#777777"));
            mHolder.tv_status.setText("已取消");
            // Cancelled and refunded orders share one action, deletion, on the white button.
            mHolder.tv_white_bg_btn.setText("删除订单");
            mHolder.tv_white_bg_btn.setVisibility(View.VISIBLE);
            mHolder.tv_theme_bg_btn.setVisibility(View.GONE);
        } else if (orderItem.O_status.equals("OS_REFUNDED")) {
            mHolder.tv_status.setTextColor(Color.parseColor("#777777"));
            mHolder.tv_status.setText("已退款");
            mHolder.tv_white_bg_btn.setText("删除订单");
            mHolder.tv_white_bg_btn.setVisibility(View.VISIBLE);
            mHolder.tv_theme_bg_btn.setVisibility(View.GONE);
        }

        // The row and the nested list's items both open the same detail screen, so a tap on a
        // goods line acts like a tap on the order.
        mHolder.convertView.setOnClickListener(v -> ctx.startActivity(
                new Intent(ctx, OrderDetailActivity.class).putExtra("id", orderItem.O_order_id)));

        mHolder.lv_order_goods_list.setOnItemClickListener((parent, view, position1, id) -> ctx.startActivity(
                new Intent(ctx, OrderDetailActivity.class).putExtra("id", orderItem.O_order_id)));

        // The action is chosen from O_status at click time with the same mapping as the labels
        // above. Statuses that hide this button fall through with no action.
        mHolder.tv_white_bg_btn.setOnClickListener(v -> {
            //OS_UNPAID-待支付,OS_UNUSED-待使用,OS_FINISH-已完成,
            // OS_REFUNDING-退款中,OS_UNREFUNDED-退款失败,OS_CLOSE-已取消,OS_REFUNDED-已退款

            if (orderItem.O_status.equals("OS_UNPAID")) {
                new Sure2CancelOrderDialog(ctx, new DialogCallback() {
                    @Override
                    public void onCallBack(int type, Object... args) {
                        // The dialog's type argument is ignored; confirming always cancels, type
                        // 0.
                        cancelOrDeleteOrder(orderItem.O_order_id, 0);
                    }
                }).showDialog();
            } else if (orderItem.O_status.equals("OS_UNUSED")) {
                // Refund goes to TuiKuanActivity with the order id rather than calling the refund
                // request here.
                ctx.startActivity(new Intent(ctx, TuiKuanActivity.class)
                        .putExtra("id", orderItem.O_order_id));
            } else if (orderItem.O_status.equals("OS_CLOSE") ||
                    orderItem.O_status.equals("OS_REFUNDED")) {
                new Sure2DeleteDialog(ctx, "确定删除该订单？", new DialogCallback() {
                    @Override
                    public void onCallBack(int type, Object... args) {
                        // Confirming deletes the order, type 1.
                        cancelOrDeleteOrder(orderItem.O_order_id, 1);
                    }
                }).showDialog();
            }
        });

        mHolder.tv_theme_bg_btn.setOnClickListener(v -> {
            if (orderItem.O_status.equals("OS_UNPAID")) {
                // Payment screen gets the order id as oid, type 1 and the amount due as money.
                ctx.startActivity(new Intent(ctx, SelectPayActivity.class)
                        .putExtra("oid", orderItem.O_order_id)
                        .putExtra("type", 1)
                        .putExtra("money", orderItem.O_money));
            }
        });

        mHolder.tv_recommend.setOnClickListener(v -> {
            // Opens the recommend screen for this order by oid.
            ctx.startActivity(new Intent(ctx, ToRecommendActivity.class)
                    .putExtra("oid", orderItem.O_order_id));
        });
    }

    /**
     * type picks the endpoint: 0 cancel, 1 delete, 2 refund. All three send orderId as a form
     * field and the stored user_id as the Authorization header.
     */
    private void cancelOrDeleteOrder(String orderId, int type) {
        Request<String> request = null;
        switch (type) {
            case 0:
                //取消订单
                request = NoHttp.createStringRequest(Api.order_cancel, RequestMethod.POST);//取消订单
                break;
            case 1:
                //删除订单
                request = NoHttp.createStringRequest(Api.order_delete, RequestMethod.POST);//删除订单
                break;
            case 2:
                //退款
                request = NoHttp.createStringRequest(Api.order_apply_refund, RequestMethod.POST);//订单退款
                break;
        }

        request.add("orderId", orderId);
        request.addHeader("Authorization", SpUtils.getString(ctx, "user_id", ""));

        CallServer.getRequestInstance().add(ctx, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // The message is toasted whatever the code; only code 100 triggers the
                    // callback. A body that is not valid JSON is just printed.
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
        // Inflated with no parent; the list attaches the row.
        return View.inflate(ctx, R.layout.listitem_orderlist, null);
    }

    /**
     * The adapter field keeps the nested goods adapter with its row, so it survives recycling and
     * is reused in initItemData.
     */
    class OrderViewHolder extends BaseViewHolder {
        TextView tv_store_name, tv_status, tv_order_num, tv_goods_count,
                tv_goods_price, tv_recommend, tv_white_bg_btn, tv_theme_bg_btn;
        ListView lv_order_goods_list;
        OrderGoodsAdapter adapter;
        View ll_bottom_menu;
    }
}
