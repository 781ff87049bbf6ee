/*
 * Shows the shopping cart as a list of stores and their goods, loaded from the cart list API, and
 * lets the user select goods to check out or, in edit mode, delete them. The datas list is the one
 * list object handed to CartStoreListAdapter; getCartGoods clears and refills it in place from
 * each server response. Any change to a checked flag goes through checkAll, which refreshes the
 * select-all icon, and then commitChangeCount, which posts every goods item's flag; a success
 * there reloads the cart, and that reload is what sets the total and the button count. Most
 * requests end in getCartGoods, so the screen is redrawn from server data rather than from local
 * edits.
 */
package com.selnolin.onecardrun.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.MainActivity;
import com.selnolin.onecardrun.activity.goods.ConfirmOrderActivity;
import com.selnolin.onecardrun.activity.goods.GoodsDetailActivity;
import com.selnolin.onecardrun.activity.goods.ShopCartActivity;
import com.selnolin.onecardrun.activity.goods.StoreDetailActivity;
import com.selnolin.onecardrun.activity.goods.StoreListActivity;
import com.selnolin.onecardrun.adapter.CartStoreListAdapter;
import com.selnolin.onecardrun.application.MyApplication;
import com.selnolin.onecardrun.dialog.Sure2DeleteGoodsDialog;
import com.selnolin.onecardrun.domin.MessageEvent;
import com.selnolin.onecardrun.domin.Store;
import com.selnolin.onecardrun.framework.BaseFragment;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.protocol.ParseProtocol;
import com.selnolin.onecardrun.utils.MyUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment2 extends BaseFragment implements View.OnClickListener {

    private TwinklingRefreshLayout refresh;
    private ListView lv_list;
    private CartStoreListAdapter adapter;
    private ImageView iv_all_checked;
    private TextView tv_allcheck_text;
    private TextView tv_total_price;
    private TextView tv_count_and_pay;

    /**
     * True only when every store and every goods item is checked; checkAll recomputes it and the
     * select-all click flips it. An empty cart leaves it true after checkAll.
     */
    private boolean allCheck;
    /**
     * Never replaced, only cleared and refilled, because the adapter holds this same list.
     */
    private List<Store> datas = new ArrayList<>();
    private View ll_nogoods;
    private View ll_cart_view;
    private TextView tv_righttext;
    private View ll_total_price;
    /**
     * Decides whether the bottom button deletes or checks out, both in onClick and in the text
     * getCartGoods writes.
     */
    private boolean isEditing;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_all_checked:
            case R.id.tv_allcheck_text:
                // Nothing is flipped or sent for an empty cart.
                if (datas != null && datas.size() != 0) {
                    // The one new value is copied onto every store and every goods item, so
                    // selecting all also checks each store header.
                    allCheck = !allCheck;
                    for (int i = 0; i < datas.size(); i++) {
                        datas.get(i).isChecked = allCheck;
                        for (int j = 0; j < datas.get(i).goods.size(); j++) {
                            datas.get(i).goods.get(j).isChecked = allCheck;
                        }
                    }
                    checkAll();
                    // The server gets the new flags, and its success reloads the cart with the
                    // updated amount and checked count.
                    commitChangeCount();
                    adapter.notifyDataSetChanged();
                }
                break;
            case R.id.tv_count_and_pay:
                // Joins the carId of each checked goods item with commas, adding a comma only
                // before the second and later ids; ids 3 and 7 give "3,7".
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < datas.size(); i++) {
                    for (int j = 0; j < datas.get(i).goods.size(); j++) {
                        if (datas.get(i).goods.get(j).isChecked) {
                            if (buffer.length() > 0)
                                buffer.append(",");
                            buffer.append(datas.get(i).goods.get(j).carId);
                        }
                    }
                }
                // The same button deletes in edit mode, after a confirmation dialog, and otherwise
                // opens checkout. Either way, an empty selection only shows a toast.
                if (isEditing) {
                    if (buffer.length() == 0) {
                        MyUtils.showToast(context, "请选择要删除的商品");
                        return;
                    }
                    new Sure2DeleteGoodsDialog(context, (dialog, which) -> {
                        deleteCartGoods(buffer.toString());
                    }).showDialog();

                } else {
                    if (buffer.length() == 0) {
                        MyUtils.showToast(context, "请选择要购买的商品");
                        return;
                    }
                    // Only the extra "type" = "1" is passed; the built id string is not.
                    startActivity(new Intent(context, ConfirmOrderActivity.class).putExtra("type", "1"));
                }
                break;
            case R.id.tv_righttext:
                // Edit mode cannot be toggled on an empty cart. getCartGoods also hides this button
                // when the list is empty.
                if (datas == null || datas.size() == 0) return;
                // notifyUI switches the adapter and bottom bar, and checkAll then redraws the
                // select-all icon for the new mode.
                isEditing = !isEditing;
                notifyUI();
                checkAll();
                break;

            // Inside MainActivity, this switches to tab 0 and opens the store list. Inside
            // ShopCartActivity, it finishes that activity and any GoodsDetailActivity or
            // StoreDetailActivity found in the application's activity list.
            case R.id.tv_2_shop:
                if (context instanceof MainActivity) {
                    ((MainActivity) context).toOtherFragment(0);
                    startActivity(new Intent(context, StoreListActivity.class));
                } else if (context instanceof ShopCartActivity) {
                    context.finish();
                    for (int i = 0; i < MyApplication.mApplication.list_activities.size(); i++) {
                        if (MyApplication.mApplication.list_activities.get(i) instanceof GoodsDetailActivity ||
                                MyApplication.mApplication.list_activities.get(i) instanceof StoreDetailActivity) {
                            MyApplication.mApplication.list_activities.get(i).finish();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Turns the comma-joined ids into a JSON array of {"cartId": id} objects and posts it as
     * cartIdArr with the Authorization header. "3,7" becomes [{"cartId":"3"},{"cartId":"7"}], with
     * the ids as strings because they come from split.
     */
    private void deleteCartGoods(String ids) {
        Request<String> request = NoHttp.createStringRequest(Api.cart_delete, RequestMethod.POST);

        String[] id_list = ids.split(",");
        JSONArray array = new JSONArray();
        for (int i = 0; i < id_list.length; i++) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("cartId", id_list[i]);
                array.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        request.addHeader("Authorization", getToken());
        request.add("cartIdArr", array.toString());
        CallServer.getRequestInstance().add(context, request, new HttpListener() {

            @Override
            public void onSucceed(int what, String json) {
                try {
                    JSONObject object = new JSONObject(json);
                    MyUtils.showToast(context, object.getString("message"));
                    // Code 100 is the success value checked by every response handler in this
                    // class. The server message is shown as a toast whatever the code.
                    if (object.getInt("code") == 100) {
                        // Flipped rather than set to false; the delete is only started while
                        // editing. notifyUI then reloads the cart because it is no longer in edit
                        // mode.
                        isEditing = !isEditing;
                        notifyUI();
                        notifyCart();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                // A failed request only logs the response code and exception, then shows a network
                // toast; nothing local is changed.
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(context, "网络访问失败，请检查网络");
            }
        }, true);

    }

    /**
     * Applies isEditing to the adapter and the bottom bar. Edit mode hides the total and shows a
     * red delete button whose count appears only after the next reload. Normal mode reloads and
     * restores the green button.
     */
    private void notifyUI() {
        adapter.setEditing(isEditing);
        if (isEditing) {
            tv_righttext.setText("完成");
            ll_total_price.setVisibility(View.GONE);
            tv_count_and_pay.setText("删除");
            tv_count_and_pay.setBackgroundColor(Color.parseColor("#ff0000"));
        } else {
            tv_righttext.setText("编辑");
            // The normal-mode button text, with its checked count, is set by the getCartGoods
            // response, not here.
            getCartGoods();
            ll_total_price.setVisibility(View.VISIBLE);
            tv_count_and_pay.setBackgroundColor(Color.parseColor("#00cc99"));
        }
    }

    @Override
    public View onCreateThisFragment(LayoutInflater inflater, ViewGroup container) {
        return View.inflate(context, R.layout.fragment_2, null);
    }

    @Override
    public void initViews(View view) {
        setTitlePadding();

        // As a MainActivity tab the back arrow is hidden; in other hosts it stays visible.
        if (context instanceof MainActivity) {
            view.findViewById(R.id.iv_back).setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(R.id.tv_title)).setText("购物车");

        tv_righttext = (TextView) view.findViewById(R.id.tv_righttext);
        tv_righttext.setText("编辑");
        tv_righttext.setOnClickListener(this);

        ll_total_price = view.findViewById(R.id.ll_total_price);

        refresh = (TwinklingRefreshLayout) view.findViewById(R.id.refresh);
        setRefresh(new RefreshListenerAdapter() {

            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                // Pull-to-refresh waits 1000 ms, then starts a reload and ends the refresh
                // animation at once, without waiting for the response.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        notifyCart();
                        refreshLayout.finishRefreshing();
                    }
                }, 1000);
            }
        });

        lv_list = (ListView) view.findViewById(R.id.lv_list);

        iv_all_checked = (ImageView) view.findViewById(R.id.iv_all_checked);
        iv_all_checked.setOnClickListener(this);
        tv_allcheck_text = (TextView) view.findViewById(R.id.tv_allcheck_text);
        tv_allcheck_text.setOnClickListener(this);
        tv_total_price = (TextView) view.findViewById(R.id.tv_total_price);

        tv_count_and_pay = (TextView) view.findViewById(R.id.tv_count_and_pay);
        tv_count_and_pay.setOnClickListener(this);
        ll_nogoods = view.findViewById(R.id.ll_nogoods);
        ll_cart_view = view.findViewById(R.id.ll_cart_view);
        view.findViewById(R.id.tv_2_shop).setOnClickListener(this);

        // Registered here and unregistered in onDestroy; onEvent receives MessageEvent on the main
        // thread.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        // Only type 9 is handled, by reloading the cart.
        if (event.type == 9)
            getCartGoods();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initData() {
        // The load is started before the adapter is assigned on the next statement, so its
        // response handler relies on the adapter existing by the time it runs.
        notifyCart();
        // The adapter reports changes through this callback. Code -1 reloads the cart from the
        // server; any other code recomputes the select-all icon and commits every checked flag.
        lv_list.setAdapter(adapter = new CartStoreListAdapter(context, datas, (code, data) -> {
            if (code == -1) {
                notifyCart();
            } else {
                checkAll();
                commitChangeCount();
            }
        }));
    }

    /**
     * ANDs each store's flag and each goods item's flag into allCheck. With two stores and one
     * unchecked item the result is false and the noselect icon is shown. It updates only the icon,
     * not the total or the count.
     */
    private void checkAll() {
        allCheck = true;

        for (int i = 0; i < datas.size(); i++) {
            allCheck &= datas.get(i).isChecked;
            for (int j = 0; j < datas.get(i).goods.size(); j++) {
                allCheck &= datas.get(i).goods.get(j).isChecked;
                if (datas.get(i).goods.get(j).isChecked) {
                    float price = Float.parseFloat(datas.get(i).goods.get(j).price);
                    int count = datas.get(i).goods.get(j).count;
                }
            }
        }

        if (allCheck)
            iv_all_checked.setImageResource(R.mipmap.select);
        else
            iv_all_checked.setImageResource(R.mipmap.noselect);
    }

    /**
     * 提交商品选中状态
     */
    private void commitChangeCount() {
        // Sends every goods item, checked or not, as {"cartId", "isChecked"} in the jsonCart
        // field. On code 100 the cart is reloaded so the amount and count come from the server.
        Request<String> request = NoHttp.createStringRequest(Api.cart_update_checked, RequestMethod.POST);
        JSONArray array = new JSONArray();
        for (int i = 0; i < datas.size(); i++) {
            for (int j = 0; j < datas.get(i).goods.size(); j++) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("cartId", datas.get(i).goods.get(j).carId);
                    obj.put("isChecked", datas.get(i).goods.get(j).isChecked);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The object is added even if a put threw, so the array keeps one entry per goods
                // item.
                array.put(obj);
            }
        }

        request.addHeader("Authorization", getToken());
        request.add("jsonCart", array.toString());
        CallServer.getRequestInstance().add(context, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String json) {
                try {
                    JSONObject object = new JSONObject(json);
                    if (object.getInt("code") == 100) {
                        getCartGoods();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(context, "网络访问失败，请检查网络");
            }
        }, false);
    }

    /**
     * Public entry point used by the refresh, the adapter callback and the delete path; it always
     * performs a full reload.
     */
    public void notifyCart() {
        getCartGoods();
    }

    private void getCartGoods() {
        Request<String> request = NoHttp.createStringRequest(Api.cart_list, RequestMethod.GET);
        request.addHeader("Authorization", getToken());
        CallServer.getRequestInstance().add(context, request, new HttpListener() {

            @Override
            public void onSucceed(int what, String json) {
                // Cleared before parsing, so a non-100 code or a JSON error leaves the list empty,
                // and the block below then shows the empty-cart view.
                datas.clear();
                try {
                    JSONObject object = new JSONObject(json);
                    if (object.getInt("code") == 100) {
                        // optString gives an empty string when amount or checkedNo is absent,
                        // instead of throwing like getString.
                        String amount = object.getJSONObject("data").optString("amount");
                        String checkedNo = object.getJSONObject("data").optString("checkedNo");

                        datas.addAll(ParseProtocol.parseCartsList(object.getJSONObject("data").getJSONArray("shopCarts")));
                        checkAll();
                        tv_total_price.setText(MyUtils.get2Point(amount));

                        // The count comes from the response; a checkedNo of "2" gives "去结算（2）" in
                        // normal mode.
                        if (isEditing) {
                            tv_count_and_pay.setText("删除（" + checkedNo + "）");
                            tv_count_and_pay.setBackgroundColor(Color.parseColor("#ff0000"));
                        } else {
                            tv_count_and_pay.setText("去结算（" + checkedNo + "）");
                            tv_count_and_pay.setBackgroundColor(Color.parseColor("#00cc99"));
                        }

                        adapter.setData(datas);
                        adapter.notifyDataSetChanged();

                    } else {
                        MyUtils.showToast(context, object.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs after every response, including errors. An empty list shows the no-goods
                // view and hides both the cart and the edit button, which keeps edit mode from
                // being entered on an empty cart.
                if (datas.size() == 0) {
                    ll_nogoods.setVisibility(View.VISIBLE);
                    ll_cart_view.setVisibility(View.GONE);
                    tv_righttext.setVisibility(View.GONE);
                } else {
                    ll_nogoods.setVisibility(View.GONE);
                    tv_righttext.setVisibility(View.VISIBLE);
                    ll_cart_view.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onFailed(int what, Response<String> response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(context, "网络访问失败，请检查网络");
            }
        }, false);

    }
}
