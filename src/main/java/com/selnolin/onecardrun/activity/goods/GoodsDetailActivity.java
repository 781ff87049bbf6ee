/*
 * Shows one product to the user and lets them act on it: the product id from the launching intent
 * drives a detail request whose JSON fills a list header (album banner, title, prices, monthly
 * sales, HTML introduction, collect star, comment count) and seeds the comment list below it. The
 * detail JSON is kept in a shared field, and the comment paging, the collect toggle and the store,
 * more-comments and call buttons all read it, so they wait on the first successful detail load.
 * Pull-to-refresh and load-more page through comments with a shared page counter. Buy-now,
 * add-to-cart, collect and cart navigation first check for a stored user id and send the user to
 * login when it is empty.
 */
package com.selnolin.onecardrun.activity.goods;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.bgabanner.BGABanner;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.MainActivity;
import com.selnolin.onecardrun.activity.login.LoginActivity;
import com.selnolin.onecardrun.adapter.recyl.StoreRecommendAdapter;
import com.selnolin.onecardrun.application.MyApplication;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.dialog.Sure2DeleteDialog;
import com.selnolin.onecardrun.domin.MessageEvent;
import com.selnolin.onecardrun.domin.Recommend;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.protocol.ParseProtocol;
import com.selnolin.onecardrun.utils.AtyUtils;
import com.selnolin.onecardrun.utils.JustGlide;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.SpUtils;
import com.selnolin.onecardrun.utils.WebUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity serves as the click listener for every button, both in the activity layout and in
 * the inflated list header, and dispatches on view id in onClick.
 */
public class GoodsDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Product id taken from the "id" intent extra; every request here sends it as productId or
     * targetId.
     */
    private String id;
    private WebView web_content;
    private ImageView iv_collect;
    private BGABanner sy_banner;
    private TextView tv_oval_count, tv_goods_title, tv_price, tv_real_price, tv_sale_count, tv_top_title;
    /**
     * 1-based comment page; refresh resets it, load-more advances it, and a failed comment request
     * steps it back down to no lower than 1.
     */
    private int pageIndex = 1;
    /**
     * The same list instance is handed to the adapter, so clearing or appending here and then
     * calling setData redraws the comments.
     */
    private List<Recommend> recommendList = new ArrayList<>();
    private StoreRecommendAdapter adapter;
    /**
     * Detail payload from the last full load; collect also flips its isCollect value in place so
     * the next tap knows the current state.
     */
    private JSONObject data;

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_goods_detail);
        setTitlePadding();
        // Read before initViews and initData run, because getDetail and the click handlers all
        // send this id.
        id = getIntent().getStringExtra("id");
        // The title bar is made transparent and its back arrow swapped for a white icon.
        findViewById(R.id.rl_title).setBackgroundColor(Color.TRANSPARENT);
        ((ImageView) findViewById(R.id.iv_back)).setImageResource(R.mipmap.white_back);
    }

    @Override
    public void initViews() {
        iv_collect = (ImageView) findViewById(R.id.iv_collect);
        iv_collect.setOnClickListener(this);
        tv_oval_count = (TextView) findViewById(R.id.tv_oval_count);

        // Both callbacks wait 1000 ms and then close the refresh or load-more indicator right
        // after sending the request, not when the response arrives.
        setRefresh(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                // Refresh goes back to page 1 so that getRecommend replaces the list instead of
                // appending to it.
                new Handler().postDelayed(() -> {
                    pageIndex = 1;
                    getRecommend();
                    refreshLayout.finishRefreshing();
                }, 1000);
            }

            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                // Load-more waits 1000 ms and moves to the next page before requesting it. A page
                // that fails or has no data moves the counter back again.
                new Handler().postDelayed(() -> {
                    // Example: from page 2 this asks for page 3; if that request fails, pageIndex
                    // drops back to 2, so the next load-more asks for page 3 again.
                    pageIndex++;
                    getRecommend();
                    refreshLayout.finishLoadmore();
                }, 1000);
            }
        }, true);

        // The header is inflated without a parent and added to the adapter, so its widgets must be
        // found through header, not through the activity.
        View header = View.inflate(mActivity, R.layout.activity_goods_detail_top, null);
        web_content = (WebView) header.findViewById(R.id.web_content);
        sy_banner = (BGABanner) header.findViewById(R.id.sy_banner);

        RecyclerView rv_first_goods = (RecyclerView) findViewById(R.id.rv_first_goods);
        rv_first_goods.setLayoutManager(new LinearLayoutManager(mActivity));
        // The adapter starts with the empty list; rows appear only after setDetailUI or
        // getRecommend fills the list and calls setData.
        adapter = new StoreRecommendAdapter(recommendList);
        adapter.addHeaderView(header);
        rv_first_goods.setAdapter(adapter);

        findViewById(R.id.ll_call).setOnClickListener(this);
        findViewById(R.id.ll_shop_cart).setOnClickListener(this);
        findViewById(R.id.ll_2_store).setOnClickListener(this);
        findViewById(R.id.tv_add_cart).setOnClickListener(this);
        findViewById(R.id.tv_buy).setOnClickListener(this);
        // Header-only views are wired here; the remaining buttons belong to the activity layout.
        header.findViewById(R.id.ll_to_more).setOnClickListener(this);
        tv_goods_title = (TextView) header.findViewById(R.id.tv_goods_title);
        tv_price = (TextView) header.findViewById(R.id.tv_price);
        tv_real_price = (TextView) header.findViewById(R.id.tv_real_price);
        tv_sale_count = (TextView) header.findViewById(R.id.tv_sale_count);
        tv_top_title = (TextView) header.findViewById(R.id.tv_top_title);
    }

    @Override
    public void initData() {
        // A full load (justCart false) is needed first, because it stores the data that paging and
        // most buttons depend on.
        getDetail(false);
    }

    /** Loads the product; with justCart only the cart badge is refreshed. */
    private void getDetail(boolean justCart) {
        // With justCart true the same endpoint is used, but only cartNo is read, so an add-to-cart
        // refresh leaves the banner, texts and comments untouched.
        Request<String> request = NoHttp.createStringRequest(Api.product_info, RequestMethod.GET);
        // The token is attached only when a user id is stored, so a logged-out user can still load
        // the product anonymously.
        if (!TextUtils.isEmpty(SpUtils.getString(mActivity, "user_id", ""))) {
            request.addHeader("Authorization", getToken());
        }
        request.add("productId", id);
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // Only code 100 counts as success; any other code shows the server's message
                    // and leaves the screen unchanged.
                    if (object.getInt("code") == 100) {
                        JSONObject jsonObject = object.getJSONObject("data");
                        if (!justCart) setDetailUI(jsonObject);

                        // Example: cartNo "3" with a stored user id shows a badge reading 3,
                        // padded for that count; "" or "0" hides the badge.
                        String cartNo = jsonObject.optString("cartNo");
                        // A non-zero count with no stored user id matches neither branch, so the
                        // badge keeps its current visibility.
                        if (!TextUtils.isEmpty(cartNo) && !cartNo.equals("0")) {
                            if (!TextUtils.isEmpty(SpUtils.getString(mActivity, "user_id", ""))) {
                                tv_oval_count.setVisibility(View.VISIBLE);
                                tv_oval_count.setText(cartNo);
                                AtyUtils.setOvalPadding(mActivity, tv_oval_count, Integer.parseInt(cartNo));
                            }
                        } else {
                            tv_oval_count.setVisibility(View.GONE);
                        }
                    } else {
                        MyUtils.showToast(mActivity, object.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }

    private void setDetailUI(JSONObject jsonObject) throws JSONException {
        // Kept for the click handlers. Store, more, call and a logged-in collect do nothing while
        // this is null, which lasts until the first successful detail load.
        data = jsonObject;
        // getJSONArray throws when album is missing, which aborts the rest of setDetailUI and
        // reaches the JSONException catch in getDetail.
        JSONArray album = jsonObject.getJSONArray("album");
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < album.length(); i++) {
            urls.add(album.getJSONObject(i).optString("url"));
        }
        // Each banner page gets one album URL as its model and loads it stretched to fill the
        // ImageView.
        sy_banner.setAdapter(new BGABanner.Adapter<ImageView, String>() {
            @Override
            public void fillBannerItem(BGABanner banner, ImageView itemView, String model, int position) {
                itemView.setScaleType(ImageView.ScaleType.FIT_XY);
                JustGlide.justGlide(mActivity, model, itemView);
            }
        });
        // The URL list gives the banner its pages, one per album entry, in album order.
        sy_banner.setData(urls, Arrays.asList("", "", ""));

        tv_goods_title.setText(jsonObject.optString("productName"));
        tv_price.setText(jsonObject.optString("price"));
        tv_real_price.setText("门市价：¥ " + jsonObject.optString("shopPrice"));
        tv_sale_count.setText("月销" + jsonObject.optString("monthSales"));
        // The introduce field is loaded into the header WebView through WebUtils.
        WebUtils.loadData(web_content, jsonObject.optString("introduce"));
        // Only the exact string "1" counts as collected; a missing or any other value shows the
        // uncollected star.
        if (jsonObject.optString("isCollect").equals("1")) {
            iv_collect.setImageResource(R.mipmap.star2);
        } else
            iv_collect.setImageResource(R.mipmap.star1);
        // The header title embeds commentNo from the payload; it is set once here and paging does
        // not update it.
        tv_top_title.setText("用户评价（" + jsonObject.optString("commentNo") + "）");

        // The first comments come bundled in the detail payload and are appended without clearing,
        // so this seeds the list before any paging.
        JSONArray commentList = jsonObject.getJSONArray("commentList");
        recommendList.addAll(ParseProtocol.parseRecommend(commentList));
        adapter.setData(recommendList);
    }

    /**
     * Fetches one page of comments for this product and shop, using the shopId held in data.
     */
    public void getRecommend() {
        // Until the first full detail load succeeds, refresh and load-more send no request.
        if (data == null) return;
        Request<String> request = NoHttp.createStringRequest(Api.comment_list, RequestMethod.GET);
        request.add("page", pageIndex);
        request.add("productId", id);
        // shopId comes from the stored detail payload, which is why the null check above is
        // required.
        request.add("shopId", data.optString("shopId"));
        request.add("type", "");
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // pageIndex is read when the response arrives, so a refresh that lands first
                    // changes whether this response clears or appends.
                    if (jsonObject.getInt("code") == 100) {
                        // Page 1 replaces the comments, later pages are appended.
                        if (pageIndex == 1) recommendList.clear();
                        recommendList.addAll(ParseProtocol.parseRecommend(jsonObject.getJSONObject("data").getJSONArray("commentList")));
                        adapter.setData(recommendList);
                    } else {
                        MyUtils.showToast(mActivity, jsonObject.getString("message"));
                        // A rejected page steps the counter back so the same page is requested
                        // again; page 1 is never decremented.
                        if (pageIndex > 1) pageIndex--;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
                // A network failure undoes the load-more increment the same way.
                if (pageIndex > 1) pageIndex--;
            }
        }, true);
    }

    @Override
    public void onClick(View view) {
        // Buy, add-to-cart, cart and collect are gated on a stored user id; store, more and call
        // are gated on a loaded detail payload.
        switch (view.getId()) {
            case R.id.ll_shop_cart:
                if (TextUtils.isEmpty(SpUtils.getString(mActivity, "user_id", ""))) {
                    startNewActivity(LoginActivity.class);
                } else {
                    // switch the main screen to the cart tab and close every other activity
                    MainActivity.activity.toOtherFragment(1);
                    // The loop finishes every tracked activity other than MainActivity, this one
                    // included, so the user lands on the cart tab.
                    for (int i = 0; i < MyApplication.mApplication.list_activities.size(); i++) {
                        if (!(MyApplication.mApplication.list_activities.get(i) instanceof MainActivity)) {
                            MyApplication.mApplication.list_activities.get(i).finish();
                        }
                    }
                }
                break;
            case R.id.tv_buy:
                if (TextUtils.isEmpty(SpUtils.getString(mActivity, "user_id", ""))) {
                    startNewActivity(LoginActivity.class);
                } else {
                    directBuy();
                }
                break;
            case R.id.tv_add_cart:
                if (TextUtils.isEmpty(SpUtils.getString(mActivity, "user_id", ""))) {
                    startNewActivity(LoginActivity.class);
                } else {
                    add2ShoppingCart();
                }
                break;
            case R.id.iv_collect:
                if (TextUtils.isEmpty(SpUtils.getString(mActivity, "user_id", ""))) {
                    startNewActivity(LoginActivity.class);
                } else if (data != null) {
                    collect();
                }
                break;
            case R.id.ll_2_store:
                // These cases return instead of break; with nothing after the switch, the effect
                // is the same.
                if (data == null) return;
                startActivity(new Intent(mActivity,StoreDetailActivity.class)
                        .putExtra("id",data.optString("shopId")));
                break;
            case R.id.ll_to_more:
                if (data == null) return;
                // RecommendActivity receives the shop id as "id" and this product id as "gid".
                startActivity(new Intent(mActivity, RecommendActivity.class)
                        .putExtra("id", data.optString("shopId"))
                        .putExtra("gid", id));
                break;
            case R.id.ll_call:
                if (data == null) return;
                final String phone = data.optString("phone");
                if (!TextUtils.isEmpty(phone)) {
                    // The call happens only after the user confirms the dialog; the callback
                    // ignores its position and params.
                    new Sure2DeleteDialog(mActivity, "是否拨打：" + phone + "？", new DialogCallback() {
                        @Override
                        public void onCallBack(int position, Object... params) {
                            AtyUtils.callPhone(mActivity, phone);
                        }
                    }).showDialog();
                } else {
                    MyUtils.showToast(mActivity, "暂无联系电话！");
                }
                break;
        }
    }


    /**
     * Sends one POST with the product as target; the same request serves both collecting and
     * un-collecting, and the local state is flipped only on code 100.
     */
    private void collect() {
        Request<String> request = NoHttp.createStringRequest(Api.add_collect, RequestMethod.POST);
        request.addHeader("Authorization", getToken());
        request.add("targetId", id);
        request.add("targetType", "PRODUCT");
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // The server message is shown whether or not the request succeeded.
                    MyUtils.showToast(mActivity, object.getString("message"));
                    if (object.getInt("code") == 100) {
                        // Result code 19 goes to whichever activity started this one for a result,
                        // with an empty intent.
                        setResult(19, new Intent());
                        // Example: isCollect "1" becomes "0" and shows star1; anything else
                        // becomes "1" and shows star2.
                        if (data.optString("isCollect").equals("1")) {
                            data.putOpt("isCollect", "0");
                            iv_collect.setImageResource(R.mipmap.star1);
                        } else {
                            data.putOpt("isCollect", "1");
                            iv_collect.setImageResource(R.mipmap.star2);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }

    /**
     * Buys a quantity of 1 immediately; on code 100 it opens order confirmation, otherwise it
     * shows the server message.
     */
    private void directBuy() {
        Request<String> request = NoHttp.createStringRequest(Api.product_by_now, RequestMethod.POST);
        request.addHeader("Authorization", getToken());
        request.add("productId", id);
        // Quantity is fixed at 1; there is no quantity picker on this screen.
        request.add("number", 1);
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.getInt("code") == 100) {
                        // ConfirmOrderActivity is started with no extras from this screen.
                        startNewActivity(ConfirmOrderActivity.class);
                    } else {
                        MyUtils.showToast(mActivity, object.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }

    /**
     * Adds one unit of this product to the user's cart on the server and, on success, tells other
     * parts of the app and refreshes the badge.
     */
    private void add2ShoppingCart() {
        Request<String> request = NoHttp.createStringRequest(Api.add_cart, RequestMethod.POST);
        request.addHeader("Authorization", getToken());
        request.add("productId", id);
        request.add("number", 1);
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    MyUtils.showToast(mActivity, object.getString("message"));
                    if (object.getInt("code") == 100) {
                        // Posts MessageEvent 9 on the default EventBus so that subscribers
                        // elsewhere can react to the cart change.
                        EventBus.getDefault().post(new MessageEvent(9));
                        // Re-requests the detail only to read the new cartNo for the badge,
                        // without redrawing the product.
                        getDetail(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }

}
