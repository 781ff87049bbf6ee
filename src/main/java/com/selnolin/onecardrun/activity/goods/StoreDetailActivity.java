/*
 * Shows one shop's detail screen: a header view holding a photo banner, star rating, sales, hours,
 * phone, address, notice and product list, with the shop's comments listed below it in a
 * pull-to-refresh list. initData starts three separate requests (shop detail, product list and
 * comment page 1), and their callbacks may arrive in any order. The shop detail and comment
 * callbacks both write into the one recommendList that the adapter shows. pageIndex is shared by
 * refresh, load-more and the comment callback, which reads it to choose between replacing and
 * appending and to step back after a failed page. The detail JSON is kept in data and read later
 * by click handling and by collect(), which flips the favourite flag locally after a successful
 * POST.
 */
package com.selnolin.onecardrun.activity.goods;

import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.bingoogolapple.bgabanner.BGABanner;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.login.LoginActivity;
import com.selnolin.onecardrun.adapter.StoreGoodsListAdapter;
import com.selnolin.onecardrun.adapter.recyl.StoreRecommendAdapter;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.dialog.Sure2Do2Dialog;
import com.selnolin.onecardrun.domin.GoodsItem;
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
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for taps on the collect icon and on three views in the header. The header is a
 * separately inflated layout attached to the recycler adapter, so its children must be looked up
 * through headView, not through the activity.
 */
public class StoreDetailActivity extends BaseActivity implements View.OnClickListener {
    private ImageView iv_collect;
    private BGABanner sy_banner;
    private View headView;
    private TextView tv_score;
    private ImageView iv_star_1;
    private ImageView iv_star_2;
    private ImageView iv_star_3;
    private ImageView iv_star_4;
    private ImageView iv_star_5;
    private ListView lv_goods;
    private TextView tv_top_title;
    /**
     * The shop id from the launching intent's "id" extra. It is sent as shopId on the detail,
     * product and comment requests, as targetId when collecting, and is passed on to
     * RecommendActivity.
     */
    private String id;
    /**
     * Null before the detail loads. After that it is whatever optString returns for "phone", which
     * is an empty string when the key is absent, so the dial tap checks emptiness rather than
     * null.
     */
    private String phone;
    private JSONObject data;
    /**
     * The comment page to request. It starts at 1, is reset to 1 by refresh, goes up by one on
     * load-more, and goes back down by one when a later page fails.
     */
    private int pageIndex = 1;
    private StoreRecommendAdapter adapter;
    /**
     * One list instance that is handed to the adapter and refilled in place by both setDetailUI
     * and the comment callback.
     */
    private List<Recommend> recommendList = new ArrayList<>();

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_store_detail);
        setTitlePadding();
        id = getIntent().getStringExtra("id");
        // Makes the title bar fully transparent (alpha 0) and swaps in the white back icon.
        findViewById(R.id.rl_title).setBackgroundColor(0x00000000);
        ((ImageView)findViewById(R.id.iv_back)).setImageResource(R.mipmap.white_back);
    }

    @Override
    public void initViews() {
        iv_collect = (ImageView) findViewById(R.id.iv_collect);
        iv_collect.setOnClickListener(this);

        setRefresh(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                // After a one-second delay, refresh goes back to page 1 so the comment callback
                // clears the list. finishRefreshing runs as soon as the request is queued, not
                // when the response arrives.
                new Handler().postDelayed(() -> {
                    pageIndex = 1;
                    getRecommend();
                    refreshLayout.finishRefreshing();
                }, 1000);
            }

            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                new Handler().postDelayed(() -> {
                    // Load-more advances to the next page before requesting it. A page that fails
                    // or has no data moves the counter back again.
                    ++pageIndex;
                    getRecommend();
                    refreshLayout.finishLoadmore();
                }, 1000);
            }
        }, true);

        // Inflated with no parent and added as the adapter's header, so the shop info scrolls
        // together with the comments.
        headView = View.inflate(mActivity, R.layout.activity_store_detail_top, null);

        sy_banner = (BGABanner) headView.findViewById(R.id.sy_banner);

        tv_score = (TextView) headView.findViewById(R.id.tv_score);
        iv_star_1 = (ImageView) headView.findViewById(R.id.iv_star_1);
        iv_star_2 = (ImageView) headView.findViewById(R.id.iv_star_2);
        iv_star_3 = (ImageView) headView.findViewById(R.id.iv_star_3);
        iv_star_4 = (ImageView) headView.findViewById(R.id.iv_star_4);
        iv_star_5 = (ImageView) headView.findViewById(R.id.iv_star_5);

        // The product list is a ListView inside the header, not a separate screen section.
        lv_goods = (ListView) headView.findViewById(R.id.lv_goods);

        RecyclerView rv_first_recommend = (RecyclerView) findViewById(R.id.rv_first_goods);
        rv_first_recommend.setLayoutManager(new LinearLayoutManager(mActivity));
        adapter = new StoreRecommendAdapter(recommendList);
        adapter.addHeaderView(headView);
        rv_first_recommend.setAdapter(adapter);

        headView.findViewById(R.id.ll_store_desc).setOnClickListener(this);
        headView.findViewById(R.id.tv_dial_call).setOnClickListener(this);
        headView.findViewById(R.id.ll_to_more).setOnClickListener(this);

        tv_top_title = (TextView) headView.findViewById(R.id.tv_top_title);
    }

    @Override
    public void initData() {
        // These three requests do not depend on each other, so a failure in one leaves the others'
        // views filled.
        getDetail();
        getGoodsList();
        getRecommend();
    }

    private void getDetail() {
        Request<String> request = NoHttp.createStringRequest(Api.shop_info, RequestMethod.GET);
        // The token is attached only when a user_id is stored, so the detail still loads for users
        // who are not logged in.
        if (!TextUtils.isEmpty(SpUtils.getString(mActivity, "user_id", "")))
            request.addHeader("Authorization", getToken());
        request.add("shopId", id);
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A code of 100 means success. Any other code shows the server's message, and
                    // a malformed body is only printed.
                    if (jsonObject.getInt("code") == 100) {
                        setDetailUI(jsonObject.getJSONObject("data"));
                    } else {
                        MyUtils.showToast(mActivity, jsonObject.getString("message"));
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

    private void setDetailUI(JSONObject jsonObject) throws JSONException {
        // Kept for onClick and collect(). It stays null until the detail request succeeds, and
        // onClick ignores the description and collect taps until then.
        data = jsonObject;

        // getJSONArray throws when "album" is missing. That stops setDetailUI before any field
        // below is filled, and the exception is caught in getDetail's callback.
        JSONArray jsonArray = jsonObject.getJSONArray("album");
        List<String> imageList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++)
            imageList.add(jsonArray.getJSONObject(i).optString("url"));

        sy_banner.setAdapter(new BGABanner.Adapter<ImageView, String>() {
            @Override
            public void fillBannerItem(BGABanner banner, ImageView itemView, String model, int position) {
                itemView.setScaleType(ImageView.ScaleType.FIT_XY);
                JustGlide.justGlide(mActivity, model, itemView);
            }
        });
        // The banner receives three empty tip strings, whatever the number of images.
        sy_banner.setData(imageList, Arrays.asList("", "", ""));

        setText(R.id.tv_store_name, jsonObject.optString("shopName"));
        String score = jsonObject.optString("score");
        // An empty score becomes "0" so that parseFloat does not throw. For example, "3.5" gives
        // temp 3.5: stars 1 to 3 get star2, and stars 4 and 5 get the plain star.
        if (TextUtils.isEmpty(score))
            score = "0";
        float temp = Float.parseFloat(score);
        iv_star_1.setImageResource(temp >= 1 ? R.mipmap.star2 : R.mipmap.star);
        iv_star_2.setImageResource(temp >= 2 ? R.mipmap.star2 : R.mipmap.star);
        iv_star_3.setImageResource(temp >= 3 ? R.mipmap.star2 : R.mipmap.star);
        iv_star_4.setImageResource(temp >= 4 ? R.mipmap.star2 : R.mipmap.star);
        iv_star_5.setImageResource(temp >= 5 ? R.mipmap.star2 : R.mipmap.star);
        tv_score.setText(score + "分");
        setText(R.id.tv_sale_count, "月销" + jsonObject.optString("monthSales"));

        setText(R.id.tv_open_duration, jsonObject.optString("businessHour"));

        phone = jsonObject.optString("phone");
        setText(R.id.tv_telephone, phone);

        setText(R.id.tv_address, jsonObject.optString("addressInfo"));
        setText(R.id.tv_notice, jsonObject.optString("notice"));

        // Only the string "1" counts as collected. Any other value, or a missing key, shows the
        // star1 icon.
        if (jsonObject.optString("isCollect").equals("1")) {
            iv_collect.setImageResource(R.mipmap.star2);
        } else {
            iv_collect.setImageResource(R.mipmap.star1);
        }

        // The header title shows the comment count, for example "用户评价（12）".
        tv_top_title.setText("用户评价（" + jsonObject.optString("commentNo") + "）");

        JSONArray commentList = jsonObject.getJSONArray("commentList");
        // getRecommend's page 1 may have come back first and already holds these comments.
        if (recommendList.isEmpty()) recommendList.addAll(ParseProtocol.parseRecommend(commentList));

        adapter.setData(recommendList);
    }

    /**
     * Every id passed here belongs to the header layout, so the lookup goes through headView.
     */
    private void setText(int id, String data) {
        ((TextView) headView.findViewById(id)).setText(data);
    }

    private void getGoodsList() {
        Request<String> request = NoHttp.createStringRequest(Api.shop_product_list, RequestMethod.GET);
        request.add("shopId", id);
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("code") == 100) {
                        // Each successful response builds a new adapter for the product ListView
                        // instead of updating an existing one.
                        List<GoodsItem> data = ParseProtocol.parseGoods(jsonObject.getJSONArray("data"));
                        lv_goods.setAdapter(new StoreGoodsListAdapter(mActivity, data));
                    } else {
                        MyUtils.showToast(mActivity, jsonObject.getString("message"));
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

    public void getRecommend() {
        Request<String> request = NoHttp.createStringRequest(Api.comment_list, RequestMethod.GET);
        // The page is read from pageIndex when the request is built. The callback reads pageIndex
        // again when the response arrives.
        request.add("page", pageIndex);
        request.add("productId", "");
        request.add("shopId", id);
        request.add("type", "");
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("code") == 100) {
                        // Page 1 replaces the comments, later pages are appended.
                        if (pageIndex == 1) recommendList.clear();
                        recommendList.addAll(ParseProtocol.parseRecommend(jsonObject.getJSONObject("data").getJSONArray("commentList")));
                        adapter.setData(recommendList);
                    } else {
                        MyUtils.showToast(mActivity, jsonObject.getString("message"));
                        // Steps the page back after an error. For example, load-more moves 2 to 3,
                        // and a non-100 reply returns it to 2, so the next load-more asks for page
                        // 3 again. Page 1 is never decremented.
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
                // Network failure applies the same one-page rollback as a server error.
                if (pageIndex > 1) pageIndex--;
            }
        }, true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_collect:
                // Without a stored user_id, collecting opens the login screen and sends no
                // request. Until the detail has loaded, a logged-in tap does nothing.
                if (TextUtils.isEmpty(SpUtils.getString(mActivity, "user_id", ""))) {
                    startNewActivity(LoginActivity.class);
                } else if (data != null) {
                    collect();
                }
                break;
            case R.id.ll_store_desc:
                // The description screen needs the loaded introduction and shop name, so the tap
                // is ignored until the detail is available.
                if (data == null) return;
                startActivity(new Intent(mActivity, StoreDescActivity.class)
                        .putExtra("introduction", data.optString("introduction"))
                        .putExtra("title", data.optString("shopName")));
                break;
            case R.id.tv_dial_call:
                // The confirmation dialog's callback dials the phone number stored when the detail
                // loaded.
                if (!TextUtils.isEmpty(phone))
                    new Sure2Do2Dialog(mActivity, new DialogCallback() {
                        @Override
                        public void onCallBack(int position, Object... params) {
                            AtyUtils.callPhone(mActivity, phone);
                        }
                    }, "", phone).showDialog();
                else
                    MyUtils.showToast(mActivity, "暂无联系电话！");
                break;
            case R.id.ll_to_more:
                // The full comment list screen receives only the shop id and loads its own data.
                startActivity(new Intent(mActivity, RecommendActivity.class).putExtra("id", id));
                break;
        }
    }

    private void collect() {
        // Reached only when a user_id is stored and the detail has loaded, so data is non-null
        // here.
        Request<String> request = NoHttp.createStringRequest(Api.add_collect, RequestMethod.POST);
        request.addHeader("Authorization", getToken());
        request.add("targetId", id);
        request.add("targetType", "SHOP");
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The server's message is shown for every reply, whether or not it reports
                    // success.
                    MyUtils.showToast(mActivity, jsonObject.getString("message"));
                    if (jsonObject.getInt("code") == 100) {
                        // Every successful toggle sets result code 19 with an empty intent.
                        setResult(19, new Intent());
                        // Flips the cached isCollect flag and the icon without fetching the detail
                        // again. For example, "1" becomes "0" with star1, so the next tap reads
                        // the new state.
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
            public void onFailed(int what, Response<String> response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }
}
