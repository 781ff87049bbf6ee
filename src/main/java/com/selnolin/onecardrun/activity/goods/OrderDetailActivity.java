/*
 * Shows one order's details, fetched by order id, and offers the actions its status allows: pay,
 * cancel, delete, refund or recommend. initData reads the "id" extra and requests the order. On a
 * code-100 reply it parses the data object into orderDetails and calls updateUI, which picks the
 * status label, icon and visible buttons from O_status. onClick reads the same orderDetails and
 * status string to choose each button's action, and does nothing until a load has succeeded.
 * Cancel and delete go through cancelOrDeleteOrder, which on success posts event 8 and closes the
 * screen; bus events of types 5, 6 and 8 reload or close it.
 */
package com.selnolin.onecardrun.activity.goods;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.adapter.OrderGoodsAdapter;
import com.selnolin.onecardrun.adapter.OrderInfoAdapter;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.dialog.Sure2CancelOrderDialog;
import com.selnolin.onecardrun.dialog.Sure2DeleteDialog;
import com.selnolin.onecardrun.domin.Cate;
import com.selnolin.onecardrun.domin.MessageEvent;
import com.selnolin.onecardrun.domin.OrderItem;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.protocol.ParseProtocol;
import com.selnolin.onecardrun.utils.JustGlide;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.SpUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity implements View.OnClickListener {

    private ListView lv_order_store_list;    // 商品列表
    private ListView lv_orderinfo_list;      // 订单信息
    private TextView tv_pay_money;           // 实付款
    private TextView tv_bad_reason;          // 失败原因
    private TextView tv_white_bg_btn;        // 白色按钮
    private TextView tv_theme_bg_btn;        // 主题色按钮
    private TextView tv_goods_total_price;   // 商品总价格
    private TextView tv_status_text;         // 订单状态
    private ImageView iv_status_img;         // 订单状态图片
    private TextView tv_recommend;           // 我要推荐
    private TextView tv_conpous_money;       // 优惠卷金额
    private TextView tv_store_name;          // 店铺名称
    private TextView tv_remark;              // 备注

    /**
     * Order id taken from the "id" intent extra on every initData call; also handed to
     * SelectPayActivity as "oid".
     */
    private String oid;
    /**
     * Null until the first successful detail response, then replaced on each reload; updateUI and
     * onClick both read it.
     */
    private OrderItem orderDetails;

    private String[] orderStatus = {"待付款", "待发货", "待收货", "待评价", "已完成", "退货中"};

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_order_detail);
        setTitlePadding();
        findViewById(R.id.rl_title).setBackgroundColor(Color.TRANSPARENT);
        // Undone in onDestroy, so bus events stop reaching this screen once it is destroyed.
        EventBus.getDefault().register(this);
        ((ImageView) findViewById(R.id.iv_back)).setImageResource(R.mipmap.white_back);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent messageEvent) {
        // Type 6 closes this screen; types 5 and 8 reload the order. cancelOrDeleteOrder and
        // PaySuccessActivity post 8 after a successful change.
        if (messageEvent.type == 8 || messageEvent.type == 6 || messageEvent.type == 5) {
            if (messageEvent.type == 6) {
                finish();
            } else {
                // Re-reads the same intent extra and refetches; updateUI then rebuilds both list
                // adapters from the new data.
                initData();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initViews() {
        lv_order_store_list = (ListView) findViewById(R.id.lv_order_store_list);
        tv_pay_money = (TextView) findViewById(R.id.tv_pay_money);
        lv_orderinfo_list = (ListView) findViewById(R.id.lv_orderinfo_list);

        tv_bad_reason = (TextView) findViewById(R.id.tv_bad_reason);
        tv_goods_total_price = (TextView) findViewById(R.id.tv_goods_total_price);
        tv_white_bg_btn = (TextView) findViewById(R.id.tv_white_bg_btn);
        tv_theme_bg_btn = (TextView) findViewById(R.id.tv_theme_bg_btn);
        tv_white_bg_btn.setOnClickListener(this);
        tv_theme_bg_btn.setOnClickListener(this);

        iv_status_img = (ImageView) findViewById(R.id.iv_status_img);
        tv_status_text = (TextView) findViewById(R.id.tv_status_text);
        tv_recommend = (TextView) findViewById(R.id.tv_recommend);
        tv_conpous_money = (TextView) findViewById(R.id.tv_conpous_money);

        tv_store_name = (TextView) findViewById(R.id.tv_store_name);
        tv_remark = (TextView) findViewById(R.id.tv_remark);
        findViewById(R.id.cv_content).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Until a load succeeds (or after every load has failed) no button does anything.
        if (orderDetails == null) return;

        switch (v.getId()) {
            case R.id.cv_content:
                if (orderDetails != null)
                    startActivity(new Intent(mActivity, StoreDetailActivity.class).putExtra("id", orderDetails.shopId));
                break;
            // This view only gets its listener in updateUI's OS_FINISH branch, so this case is
            // reachable only for finished orders.
            case R.id.tv_recommend:
                startActivity(new Intent(mActivity, ToRecommendActivity.class).putExtra("oid", orderDetails.O_order_id));
                break;
            case R.id.tv_theme_bg_btn:
                // Only OS_UNPAID gives the theme button an action, matching updateUI, which shows
                // that button in that status alone.
                switch (orderDetails.O_status) {
                    case "OS_UNPAID":    // 未支付
                        // Type 1 and the paid amount O_money (the same value shown in
                        // tv_pay_money) go along with the intent's order id.
                        startActivity(new Intent(mActivity, SelectPayActivity.class)
                                .putExtra("oid", oid)
                                .putExtra("type", 1)
                                .putExtra("money", orderDetails.O_money));
                        break;
                }
                break;
            case R.id.tv_white_bg_btn:
                // Each status here matches the label updateUI puts on this button: "取消订单" for
                // OS_UNPAID, "删除订单" for OS_CLOSE and OS_REFUNDED, "我要退款" for OS_UNUSED.
                switch (orderDetails.O_status) {
                    case "OS_UNPAID":    // 取消订单
                        new Sure2CancelOrderDialog(mActivity, new DialogCallback() {
                            @Override
                            public void onCallBack(int position, Object... params) {
                                // Flag 0 means cancel and 1 means delete; cancelOrDeleteOrder builds its
                                // request from this value.
                                cancelOrDeleteOrder(orderDetails.O_order_id, 0);
                            }
                        }).showDialog();
                        break;
                    case "OS_CLOSE":    // 删除订单
                    // Falls through so both closed and refunded orders get the same delete
                    // confirmation.
                    case "OS_REFUNDED":    // 删除订单
                        new Sure2DeleteDialog(mActivity, "是否确定删除订单？", new DialogCallback() {
                            @Override
                            public void onCallBack(int position, Object... params) {
                                cancelOrDeleteOrder(orderDetails.O_order_id, 1);
                            }
                        }).showDialog();
                        break;
                    case "OS_UNUSED":    // 我要退款
                        startActivity(new Intent(mActivity, TuiKuanActivity.class).putExtra("id", orderDetails.O_order_id));
                        break;
                }
                break;
        }
    }

    /**
     * Runs only after a successful parse, so orderDetails and its O_status are non-null here;
     * equals is called on O_status below.
     */
    private void updateUI() {
        ImageView iv_store_img = (ImageView) findViewById(R.id.iv_store_img);
        JustGlide.justGlide(mActivity, orderDetails.img, iv_store_img);

        // 商品列表
        lv_order_store_list.setAdapter(new OrderGoodsAdapter(mActivity, orderDetails.orderGoods));

        // Both buttons, the failure reason and the recommend link are hidden first and the switch
        // turns on only what the current status needs, so a reload after a status change leaves no
        // stale button. A status not listed in the switch ends with no buttons and keeps the
        // previous label and icon.
        tv_white_bg_btn.setVisibility(View.GONE);
        tv_theme_bg_btn.setVisibility(View.GONE);

        tv_bad_reason.setVisibility(View.GONE);

        // The whole bottom bar is hidden for OS_REFUNDING and OS_UNREFUNDED, statuses that offer
        // no action.
        findViewById(R.id.ll_buttom).setVisibility(orderDetails.O_status.equals("OS_REFUNDING") || orderDetails.O_status.equals("OS_UNREFUNDED") ? View.GONE : View.VISIBLE);

        tv_recommend.setVisibility(View.GONE);
        switch (orderDetails.O_status) {
            case "OS_UNPAID":   // 待付款
                tv_white_bg_btn.setVisibility(View.VISIBLE);
                tv_white_bg_btn.setText("取消订单");
                tv_theme_bg_btn.setText("立即支付");
                tv_theme_bg_btn.setVisibility(View.VISIBLE);

                iv_status_img.setImageResource(R.mipmap.os_red_1);
                tv_status_text.setText("待付款");
                break;
            case "OS_UNUSED":   // 待使用
                tv_status_text.setText("待使用");
                iv_status_img.setImageResource(R.mipmap.os_red_2);

                tv_white_bg_btn.setVisibility(View.VISIBLE);
                tv_white_bg_btn.setText("我要退款");
                tv_theme_bg_btn.setVisibility(View.GONE);
                break;
            case "OS_UNREFUNDED":   // 退款失败
                tv_status_text.setText("退款失败");
                iv_status_img.setImageResource(R.mipmap.os_red_3);
                tv_white_bg_btn.setVisibility(View.GONE);
                tv_theme_bg_btn.setVisibility(View.GONE);

                tv_bad_reason.setVisibility(View.VISIBLE);
                // refundReason is appended as given by the parser.
                tv_bad_reason.setText("退款失败原因：" + orderDetails.refundReason);
                break;
            case "OS_CLOSE":   // 已取消
                tv_status_text.setText("已取消");
                iv_status_img.setImageResource(R.mipmap.os_red_3);
                tv_white_bg_btn.setVisibility(View.VISIBLE);
                tv_white_bg_btn.setText("删除订单");
                tv_theme_bg_btn.setVisibility(View.GONE);
                break;
            case "OS_REFUNDED":   // 已退款
                tv_status_text.setText("已退款");
                iv_status_img.setImageResource(R.mipmap.os_red_3);
                tv_white_bg_btn.setVisibility(View.VISIBLE);
                tv_white_bg_btn.setText("删除订单");
                tv_theme_bg_btn.setVisibility(View.GONE);

                break;
            case "OS_FINISH":   // 已完成
                iv_status_img.setImageResource(R.mipmap.os_red_4);
                tv_status_text.setText("已完成");
                tv_white_bg_btn.setVisibility(View.GONE);
                tv_theme_bg_btn.setVisibility(View.GONE);
                tv_recommend.setVisibility(View.VISIBLE);
                // Attached here rather than in initViews, so the recommend link responds only
                // after an OS_FINISH load.
                tv_recommend.setOnClickListener(this);
                break;
            case "OS_REFUNDING":   // 退款中
                tv_status_text.setText("退款中");
                iv_status_img.setImageResource(R.mipmap.os_red_2);
                break;
        }

        // Order number and time are always listed; payment way and time are added for every status
        // except OS_UNPAID. An unpaid order shows two rows, a finished one four.
        List<Cate> list = new ArrayList<>();
        list.add(new Cate("订单编号：", orderDetails.O_order_num));
        list.add(new Cate("下单时间：", orderDetails.O_add_time));
        if (!orderDetails.O_status.equals("OS_UNPAID")) {
            list.add(new Cate("支付方式：", orderDetails.O_pay_way));
            list.add(new Cate("支付时间：", orderDetails.O_pay_time));
        }

        // O_money2 is shown as the goods total and O_money as the amount paid, each with a ¥
        // prefix.
        tv_goods_total_price.setText("¥" + orderDetails.O_money2);
        tv_pay_money.setText("¥" + orderDetails.O_money);

        // A null or empty couponAmount shows as "0元"; "5" shows as "5元".
        tv_conpous_money.setText((TextUtils.isEmpty(orderDetails.couponAmount) ? "0" : orderDetails.couponAmount) + "元");

        // A new adapter on each call replaces the rows from the previous load.
        lv_orderinfo_list.setAdapter(new OrderInfoAdapter(mActivity, list));

        tv_store_name.setText(orderDetails.shopName);
        tv_remark.setText(orderDetails.remark);
    }

    @Override
    public void initData() {
        oid = getIntent().getStringExtra("id");
        Request<String> mRequest = NoHttp.createStringRequest(Api.order_detail, RequestMethod.GET);
        // The header value is the stored "user_id" with an empty default; the delete request below
        // uses getToken() instead.
        mRequest.addHeader("Authorization", SpUtils.getString(mActivity, "user_id", ""));
        mRequest.add("orderId", oid);
        CallServer.getRequestInstance().add(mActivity, mRequest, new HttpListener() {
            @Override
            public void onSucceed(int what, String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // 100 marks success; any other code only shows the server message and leaves
                    // the previous orderDetails and UI in place. Malformed JSON is only printed,
                    // with no toast.
                    if (object.getInt("code") == 100) {
                        orderDetails = ParseProtocol.parseOrderDetails(object.getJSONObject("data"));
                        updateUI();
                    } else {
                        MyUtils.showToast(mActivity, object.getString("message"));
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败" + " 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                // A failed request leaves orderDetails as it was, so a first-load failure keeps
                // every button inert.
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 233:
                case 666:
                    if (data != null) {
                        data.getStringArrayListExtra("SELECTED_PHOTOS");
                    }
                    break;
            }
        }
    }

    /**
     * 取消或删除订单
     */
    private void cancelOrDeleteOrder(String oid, final int flag) {
        // Callers in this class pass only 0 or 1, so one of the two cases below always builds the
        // request.
        Request<String> mRequest = null;
        switch (flag) {
            case 0:
                mRequest = NoHttp.createStringRequest(Api.order_cancel, RequestMethod.POST);
                mRequest.addHeader("Authorization", SpUtils.getString(mActivity, "user_id", ""));
                mRequest.add("orderId", oid);
                break;
            case 1:
                mRequest = NoHttp.createStringRequest(Api.order_delete, RequestMethod.POST);
                // Deleting authorizes with getToken() from BaseActivity, while cancelling sends
                // the stored user_id.
                mRequest.addHeader("Authorization", getToken());
                mRequest.add("orderId", oid);
                break;
        }
        CallServer.getRequestInstance().add(mActivity, mRequest, new HttpListener() {
            @Override
            public void onSucceed(int what, String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // The server message is shown whether or not the operation succeeded.
                    MyUtils.showToast(mActivity, object.getString("message"));
                    if (object.getInt("code") == 100) {
                        // Posted before closing, so other registered subscribers of type 8 can
                        // reload; this screen receives it too.
                        EventBus.getDefault().post(new MessageEvent(8));
                        if (flag == 0 || flag == 1) {
                            finish();
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败" + " 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }

}
