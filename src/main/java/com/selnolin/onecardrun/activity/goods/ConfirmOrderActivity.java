/*
 * Order confirmation screen for buying the current cart. It loads the cart summary and the user's
 * default address, lets the user swap the address (request code 29) or pick a coupon (request code
 * 19), and submits the order before moving on to payment selection. addId, conpousId and
 * conpousPrice are the shared state that the pickers fill and commitDirectOrder sends. Cart lines
 * kept in storeList feed calcPrice, which recomputes totals locally once a coupon is chosen; the
 * initial totals come straight from the server.
 */
package com.selnolin.onecardrun.activity.goods;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.mine.MyAddressActivity;
import com.selnolin.onecardrun.adapter.ConfirmOrderAdapter;
import com.selnolin.onecardrun.domin.Address;
import com.selnolin.onecardrun.domin.MessageEvent;
import com.selnolin.onecardrun.domin.Store;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.protocol.ParseProtocol;
import com.selnolin.onecardrun.utils.KeyboardUtil;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.SpUtils;
import com.selnolin.onecardrun.utils.encode.DESUtil;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOrderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * lay_noAddress and lay_Address are shown alternately, and every branch that fills or clears
     * the address toggles both.
     */
    private View lay_noAddress, lay_Address;
    private TextView tv_name_, tv_phone, addorder_moren;
    private TextView tv_address, tv_total_price, money_shifu;
    private ListView lv_goods;

    private List<Store> storeList = new ArrayList<>();


    /**
     * Empty until a default address loads or the address picker returns one; sent as addressId
     * when the order is placed.
     */
    private String addId = "";//选择地址Id,
    /**
     * Empty means no coupon; calcPrice subtracts conpousPrice only when conpousId is non-empty, so
     * the "0" default never changes the total.
     */
    private String conpousId = "",//选择的优惠券
            conpousPrice = "0";
    private TextView tv_has_used_conpous;
    private TextView tv_addorder_price;
    private EditText et_remark;
    /**
     * Static so other code can send a message to close this screen; any message received calls
     * finish(). It is cleared in onDestroy so it does not outlive the activity.
     */
    public static Handler handler;

    @Override
    public void onCreateThisActivity() {
        View view = View.inflate(mActivity, R.layout.activity_confirm_order, null);
        setContentView(view);
        // On API 23 and newer a KeyboardUtil is constructed with the activity and its root view;
        // the reference is not kept.
        if (Build.VERSION.SDK_INT >= 23) {
            KeyboardUtil keyboardUtil = new KeyboardUtil(this, view);
        }
        setTitlePadding();
        setTitleText("填写订单");



        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                finish();
            }
        };

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler = null;
    }

    @Override
    public void initViews() {

        tv_name_ = (TextView) findViewById(R.id.addorder_name);
        tv_phone = (TextView) findViewById(R.id.addorder_phone);
        addorder_moren = (TextView) findViewById(R.id.addorder_moren);
        tv_address = (TextView) findViewById(R.id.addorder_address);
        // tv_total_price and tv_addorder_price both bind R.id.tv_addorder_price, so they are the
        // same view.
        tv_total_price = (TextView) findViewById(R.id.tv_addorder_price);
        money_shifu = (TextView) findViewById(R.id.money_shifu);
        tv_has_used_conpous = (TextView) findViewById(R.id.tv_has_used_conpous);
        tv_addorder_price = (TextView) findViewById(R.id.tv_addorder_price);

        lay_noAddress = findViewById(R.id.lay_noAddress);
        lay_noAddress.setOnClickListener(this);
        lay_Address = findViewById(R.id.lay_Address);
        lay_Address.setOnClickListener(this);

        findViewById(R.id.tv_count_and_pay).setOnClickListener(this);
        findViewById(R.id.ll_select_conpous).setOnClickListener(this);

        et_remark = (EditText) findViewById(R.id.et_remark);
        lv_goods = (ListView) findViewById(R.id.lv_store);

        setGoods();
    }

    @Override
    public void initData() {
        getDefaultAddress();
    }

    private void setGoods() {
        // Fetches the cart lines about to be bought, using the stored token. On code 100 it shows
        // the server amount as both the full and the payable price, shows how many coupons are
        // usable, and keeps the parsed shops in storeList for later recalculation. Any other code
        // shows the server message.
        Request<String> request = NoHttp.createStringRequest(Api.get_cart_to_buy, RequestMethod.GET);
        request.addHeader("Authorization", getToken());

        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("code") != 100) {
                        MyUtils.showToast(mActivity, jsonObject.getString("message"));
                    } else {
                        jsonObject = jsonObject.getJSONObject("data");

                        String money = jsonObject.optString("amount");
                        String conpous = jsonObject.optString("canUseCouponNo");

                        tv_has_used_conpous.setText(conpous + "张可用");

                        tv_addorder_price.setText(money);
                        money_shifu.setText(money);

                        // storeList is replaced, not appended, so calcPrice always works on the
                        // latest server response.
                        storeList = ParseProtocol.parseCartsList(jsonObject.getJSONArray("shopCarts"));
                        lv_goods.setAdapter(new ConfirmOrderAdapter(mActivity, storeList));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }

    /**
     * Sums price times count over every goods line of every store and shows that as the price
     * before coupon. It then subtracts the chosen coupon, shows the payable amount and returns it,
     * both formatted by MyUtils.get2Point. Example: lines "12.5" x2 and "3" x1 give 28.0, and a
     * coupon of "5" leaves 23.0 to pay. An empty storeList gives 0.
     */
    private String calcPrice() {//计算订单总价格
        float price = 0;
        for (int i = 0; i < storeList.size(); i++) {
            for (int j = 0; j < storeList.get(i).goods.size(); j++) {
                price += Float.parseFloat(storeList.get(i).goods.get(j).price)
                        * storeList.get(i).goods.get(j).count;
            }
        }
        tv_total_price.setText(MyUtils.get2Point(price));//没用优惠券的价格

        if (!TextUtils.isEmpty(conpousId)) {
            price = price - Float.parseFloat(conpousPrice);
        }
        money_shifu.setText(MyUtils.get2Point(price));
        return "" + MyUtils.get2Point(price);
    }

    /**
     * 获取默认地址
     */
    private void getDefaultAddress() {

        // Posts a DES-encoded JSON body with action g_defaddress and the saved uid to Api.ROOT_URL
        // in the str field; if building the body throws, the request is still sent without str.
        final Request<String> request = NoHttp.createStringRequest(Api.ROOT_URL, RequestMethod.POST);

        try {
            JSONObject data = new JSONObject();
            data.put("action", "g_defaddress");
            data.put("uid", SpUtils.getString(mActivity, "user_id", ""));
            request.add("str", DESUtil.encode(data.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String result) {

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Code 100 means a default address exists: its id becomes addId and the
                    // default marker is shown. Any other code shows the empty-address layout and
                    // leaves addId unchanged.
                    if (jsonObject.getInt("code") == 100) {
                        jsonObject = jsonObject.getJSONObject("data");

                        //获取到默认地址，显示地址
                        Address address = ParseProtocol.parseDefAddress(jsonObject);
                        lay_noAddress.setVisibility(View.GONE);
                        lay_Address.setVisibility(View.VISIBLE);

                        addId = address.id;
                        String name = address.person;
                        String phone = address.tel;
                        String adress = address.address;
                        tv_name_.setText(name);
                        tv_phone.setText(phone);
                        tv_address.setText(adress);
                        addorder_moren.setVisibility(View.VISIBLE);
                    } else {
                        lay_noAddress.setVisibility(View.VISIBLE);
                        lay_Address.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_select_conpous:
                Intent toChoose = new Intent(mActivity, SelectConpousActivity.class);
                startActivityForResult(toChoose, 19);
                break;
            case R.id.lay_noAddress:
            case R.id.lay_Address:
                Intent address = new Intent(mActivity, MyAddressActivity.class);
                // isget asks MyAddressActivity to return a chosen address, and the current addId
                // is passed along; the answer arrives in onActivityResult under request code 29.
                address.putExtra("isget", true);
                address.putExtra("addId", addId);
                startActivityForResult(address, 29);
                break;
            case R.id.tv_count_and_pay:

                commitDirectOrder();
                break;
        }
    }

    /**
     * 购物车下单
     */
    private void commitDirectOrder() {

        // Places the order from the server-side cart, sending the coupon id and address id as
        // currently held (either may be empty) plus the trimmed remark. On code 100 it posts
        // MessageEvent(9) on EventBus and stores the locally computed payable amount under
        // paymoney. It then opens SelectPayActivity with the returned torderId and that amount,
        // and closes this screen. Otherwise it shows the server message.
        Request<String> request = NoHttp.createStringRequest(Api.add_order_from_cart, RequestMethod.POST);
        request.addHeader("Authorization", getToken());
        request.add("applyType", "ANDROID");//访问类型
        request.add("couponSendId", conpousId);//优惠券编码
        request.add("addressId", addId);//收货地址Id
        request.add("remark", et_remark.getText().toString().trim());//备注

        MyUtils.log(request);
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getInt("code") == 100) {
                        String oid = jsonObject.getJSONObject("data").optString("torderId");

                        EventBus.getDefault().post(new MessageEvent(9));

                        // calcPrice runs twice here and also rewrites the price views; both calls
                        // give the same value because storeList and the coupon do not change in
                        // between.
                        SpUtils.putData(mActivity, "paymoney", calcPrice());
                        Intent intent = new Intent(mActivity, SelectPayActivity.class);
                        intent.putExtra("oid", oid);
                        intent.putExtra("money", calcPrice());
                        startActivity(intent);
                        finish();
                    } else {
                        showMessage(jsonObject.optString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data means the picker closed without a result, so nothing changes.
        if (requestCode == 29 && data != null) {
            //justone时重新获取默认地址
            if (data.getBooleanExtra("justone", false)) {
                getDefaultAddress();
            } else {
                addId = data.getStringExtra("id");
                // An empty returned id clears the shown address and falls back to fetching the
                // default one, which may bring an address back or keep the empty layout.
                if (TextUtils.isEmpty(addId)) {
                    lay_noAddress.setVisibility(View.VISIBLE);
                    lay_Address.setVisibility(View.GONE);
                    tv_name_.setText("");
                    tv_phone.setText("");
                    tv_address.setText("");

                    getDefaultAddress();
                } else {

                    String name = data.getStringExtra("person");
                    String phone = data.getStringExtra("tel");
                    String address = data.getStringExtra("address");
                    // The default marker is visible only when ismoren is exactly "1".
                    boolean ismoren = data.getStringExtra("ismoren").equals("1");

                    lay_noAddress.setVisibility(View.GONE);
                    lay_Address.setVisibility(View.VISIBLE);
                    tv_name_.setText(name);
                    tv_phone.setText(phone);
                    tv_address.setText(address);
                    addorder_moren.setVisibility(ismoren ? View.VISIBLE : View.GONE);
                }
            }
        }

        // The chosen coupon's id and amount replace the previous ones, the coupon row shows the
        // discount, and calcPrice refreshes both totals from storeList.
        if (requestCode == 19 && data != null) {
            conpousId = data.getStringExtra("id");
            conpousPrice = data.getStringExtra("price");

            tv_has_used_conpous.setText("-¥" + conpousPrice);
            calcPrice();
        }
    }
}
