/*
 * Lets the user choose a payment method for an order and then starts the payment. initData reads
 * the order id, amount and order type from the launching Intent and fetches the methods from the
 * config endpoint. Those methods fill payList, which the adapter created in initViews displays.
 * Tapping the pay view sends the selected method id and the order to getOrderInfo. On success the
 * returned data goes to the Alipay helper when that id is "1" or the WeChat Pay helper when it is
 * "2". aliPay and vxPay post a DES-encoded action to the root URL and drive the same two helpers
 * from their own replies.
 */
package com.selnolin.onecardrun.activity.goods;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.adapter.SelectPayAdapter;
import com.selnolin.onecardrun.alipay.AliPayV2;
import com.selnolin.onecardrun.domin.Cate;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.encode.DESUtil;
import com.selnolin.onecardrun.wxpay.WXPayHttp;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectPayActivity extends BaseActivity implements View.OnClickListener {

    private String oid; //订单ID
    private String money; //总金额
    /**
     * Filled from the adapter's selection in pay() and read again in the reply handler to choose
     * the payment branch.
     */
    private String payWay; //支付方式
    private int type; // 订单类型 0为TORDER, 其他为ORDER

    //支付方式列表
    private List<Cate> payList = new ArrayList<>();
    private SelectPayAdapter payAdapter;

    /**
     * @return 是否安装微信
     */
    public static boolean isWeixinAvailable(Context context) {
        // Walks every installed package and returns true at the first one whose name is the WeChat
        // app's package; a null list counts as not installed.
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_select_pay);
        setTitlePadding();
        setTitleText("请选择支付方式");
    }

    @Override
    public void initViews() {

        ListView lv_list = (ListView) findViewById(R.id.lv_pay_style);
        payAdapter = new SelectPayAdapter(mActivity, payList);
        lv_list.setAdapter(payAdapter);

        findViewById(R.id.tv_pay).setOnClickListener(this);

    }

    @Override
    public void initData() {
        money = getIntent().getStringExtra("money"); //接收总金额
        oid = getIntent().getStringExtra("oid"); //接收订单ID
        // A missing type defaults to 0, which pay() sends as busType TORDER.
        type = getIntent().getIntExtra("type", 0);
        getPayStyle();
    }

    /**
     * 获取支付方式
     */
    private void getPayStyle() {
        // The config reply is read as a data array of entries with payId, payLogo and payName
        // fields.
        Request<String> request = NoHttp.createStringRequest(Api.config, RequestMethod.GET);
        request.addHeader("Authorization", getToken()); //获取存储的token
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject object = new JSONObject(response);

                    if (object.getInt("code") == 100) {
                        JSONArray arr = object.getJSONArray("data");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject json = arr.getJSONObject(i);
                            Cate cate = new Cate();
                            cate.id = json.optString("payId");
                            cate.image = json.optString("payLogo");
                            // Logo paths that do not start with http are treated as relative and
                            // prefixed with Api.IP; full URLs are kept as they are.
                            if (!cate.image.startsWith("http"))
                                cate.image = Api.IP + cate.image;
                            cate.name = json.optString("payName");
                            // Only the entry at index 0 is preselected; if that entry is the
                            // WeChat one and gets filtered out below, none of the added entries
                            // starts checked.
                            if (i == 0) cate.checked = true;
                            // 未安装微信时不显示微信支付
                            if (cate.name.contains("微信") && !isWeixinAvailable(mActivity)) {
                            } else {
                                payList.add(cate);
                            }

                        }

                        // setData gets the same list object the adapter was built with, and the
                        // adapter is then told to redraw.
                        payAdapter.setData(payList);
                        payAdapter.notifyDataSetChanged();
                    } else {
                        // A non-100 code shows the server's msg field and leaves the list
                        // unchanged.
                        MyUtils.showToast(mActivity, object.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode()
                        + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A click on lay_zhifubao is matched here but does nothing.
            case R.id.lay_zhifubao:
                break;
            case R.id.tv_pay:
                pay();
                break;
        }
    }

    /**
     * 开始支付
     */
    private void pay() {

        // The order-pay call goes to getOrderInfo with handlerName orderPayHandler and a single
        // params field that holds a JSON string.
        Request<String> request = NoHttp.createStringRequest(Api.getOrderInfo, RequestMethod.POST);
        request.addHeader("Authorization", getToken()); //获取存储的token
        request.add("handlerName", "orderPayHandler");

        JSONObject param = new JSONObject();
        try {
            // The selection is stored in payWay so the later reply can branch on the method that
            // was chosen when the request was sent.
            payWay = payAdapter.getSelectId();
            // 支付方式 1为支付宝 2为微信
            param.put("payId", payWay);
            //平台类型
            param.put("applyType", "ANDROID");
            // 订单类型
            param.put("busType", type == 0 ? "TORDER" : "ORDER");
            // 订单ID
            param.put("targetId", oid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request.add("params", param.toString());

        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject object = new JSONObject(response);

                    if (object.getInt("code") == 100) {
                        // Method "1" treats data as an Alipay order string and passes it straight
                        // to AliPayV2; any id other than "1" or "2" passes the code check but
                        // starts no payment.
                        if (payWay.equals("1")) {
                            String mySign = object.optString("data");
                            AliPayV2 aliPayV2 = new AliPayV2(mActivity);
                            aliPayV2.setOnAliPayV2ResultListener(new AliPayV2.OnAliPayV2ResultListener() {
                                @Override
                                public void aliPayV2Success() {
                                    showMessage("订单支付成功！");
                                    // On success the user moves to PaySuccessActivity with
                                    // isSuccess 1 and this screen closes; on failure only a
                                    // message is shown and the screen stays open for another try.
                                    startActivity(new Intent(mActivity, PaySuccessActivity.class).putExtra("isSuccess", 1));
                                    finish();
                                }

                                @Override
                                public void aliPayV2Failed() {
                                    showMessage("订单支付失败！");
                                }
                            });
                            aliPayV2.payV2(mySign);
                        } else if (payWay.equals("2")) {
                            // For method "2", data is itself a JSON string and has to be parsed a
                            // second time to read the WeChat prepay fields.
                            String data = object.optString("data");

                            MyUtils.log(data);
                            JSONObject json = new JSONObject(data);
                            // The app id and partner id go into static fields of WXPayHttp before
                            // WeixinPay runs, so they are in place when the payment starts.
                            WXPayHttp.APP_ID = json.optString("appid");
                            WXPayHttp.PARTNER_ID = json.optString("partnerid");

                            // The map keys follow the helper's names, such as nonceStr and
                            // timeStamp, while the values come from the server's lowercase fields
                            // noncestr and timestamp.
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("prepayid", json.optString("prepayid"));
                            map.put("nonceStr", json.optString("noncestr"));
                            map.put("timeStamp", json.optString("timestamp"));
                            map.put("sign", json.optString("sign"));

                            WXPayHttp.getInstance().setBody("一卡通订单");
                            WXPayHttp.getInstance().WeixinPay(mActivity, map);
                        }
                    } else {
                        // Errors from this endpoint are read from the message field, whereas
                        // getPayStyle reads msg.
                        MyUtils.showToast(mActivity, object.optString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode()
                        + "\n数据：：" + response.getException().toString());

                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }

    /**
     * 支付宝生成订单
     */
    private void aliPay() {
        // Posts a DES-encoded JSON string with action ali_pay, the order id and pay_way 0 as the
        // str field of the request to the root URL.
        Request<String> request = NoHttp.createStringRequest(Api.ROOT_URL, RequestMethod.POST);

        try {
            JSONObject param = new JSONObject();
            param.put("action", "ali_pay");
            param.put("oid", oid);
            param.put("pay_way", 0);

            request.add("str", DESUtil.encode(param.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject object = new JSONObject(response);

                    if (object.getInt("code") == 100) {
                        // Here the Alipay order string sits in data.mySign, not directly in data
                        // as in pay().
                        String mySign = object.getJSONObject("data").optString("mySign");
                        AliPayV2 aliPayV2 = new AliPayV2(mActivity);
                        aliPayV2.setOnAliPayV2ResultListener(new AliPayV2.OnAliPayV2ResultListener() {
                            @Override
                            public void aliPayV2Success() {
                                showMessage("订单支付成功！");
                                startActivity(new Intent(mActivity, PaySuccessActivity.class).putExtra("isSuccess", 1));
                                finish();
                            }

                            @Override
                            public void aliPayV2Failed() {
                                showMessage("订单支付失败！");
                                // Unlike pay(), a failed Alipay result here also closes the
                                // screen.
                                finish();
                            }
                        });
                        aliPayV2.payV2(mySign);
                    } else {
                        MyUtils.showToast(mActivity, object.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode()
                        + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }

    /**
     * 微信生成订单
     */
    private void vxPay() {
        // Builds the same kind of request as aliPay, but with action weixin_pay and pay_way 1.
        Request<String> request = NoHttp.createStringRequest(Api.ROOT_URL, RequestMethod.POST);

        try {
            JSONObject param = new JSONObject();
            param.put("action", "weixin_pay");
            param.put("oid", oid);
            param.put("pay_way", 1);

            request.add("str", DESUtil.encode(param.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getInt("code") == 100) {
                        // The prepay fields come straight from the data object, and the signature
                        // is read from mySign rather than sign; WXPayHttp's app id and partner id
                        // are not set on this path.
                        JSONObject json = object.getJSONObject("data");
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("prepayid", json.optString("prepayid"));
                        map.put("nonceStr", json.optString("noncestr"));
                        map.put("timeStamp", json.optString("timestamp"));
                        map.put("sign", json.optString("mySign"));

                        WXPayHttp.getInstance().setBody("示例商品订单");
                        WXPayHttp.getInstance().WeixinPay(mActivity, map);
                    } else {
                        MyUtils.showToast(mActivity, object.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode()
                        + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }

}
