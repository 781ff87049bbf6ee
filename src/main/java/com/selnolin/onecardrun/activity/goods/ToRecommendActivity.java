/*
 * Lists the goods of one order that are waiting to be reviewed. initViews reads the order id from
 * the "oid" extra. initData posts it with the stored user_id as an Authorization header, and its
 * success handler replaces goodsItemList and refreshes the adapter. A pull-to-refresh reruns
 * initData after 1000 ms, and so does a return from another activity that delivers result data.
 */
package com.selnolin.onecardrun.activity.goods;

import android.content.Intent;
import android.os.Handler;
import android.widget.ListView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.adapter.ToRecommendAdapter;
import com.selnolin.onecardrun.domin.GoodsItem;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.protocol.ParseProtocol;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.SpUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 待评价列表
 */
public class ToRecommendActivity extends BaseActivity {

    private List<GoodsItem> goodsItemList = new ArrayList<>();
    private ToRecommendAdapter adapter;
    /**
     * Set in initViews from the intent. initData sends whatever it holds, so it must be read
     * before a request goes out.
     */
    private String oid;

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_normal_list);
        setTitlePadding();
        setTitleText("评价");
    }

    @Override
    public void initViews() {
        oid = getIntent().getStringExtra("oid");
        setRefresh(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initData();
                        refreshLayout.finishRefreshing();
                    }
                }, 1000);
            }
        });

        ListView lv_list = (ListView) findViewById(R.id.lv_list);
        adapter = new ToRecommendAdapter(mActivity, goodsItemList);

        lv_list.setAdapter(adapter);
    }

    @Override
    public void initData() {
        Request<String> mRequest = NoHttp.createStringRequest(Api.evaluate_product__list,
                RequestMethod.POST);
        // Falls back to "" when no user_id is stored.
        mRequest.addHeader("Authorization", SpUtils.getString(mActivity, "user_id", ""));
        mRequest.add("orderId", oid);

        CallServer.getRequestInstance().add(mActivity, mRequest, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                // The list is cleared before parsing. A malformed response or a non-100 code
                // therefore leaves it empty, and the adapter below is refreshed either way.
                goodsItemList.clear();
                try {
                    JSONObject object = new JSONObject(response);

                    if (object.getInt("code") == 100) {
                        JSONArray jsonArray = object.getJSONArray("data");
                        goodsItemList.addAll(ParseProtocol.parseOrderGoods(jsonArray));
                    } else {
                        // A missing "msg" key makes getString throw, and the catch only prints the
                        // exception.
                        MyUtils.showToast(mActivity, object.getString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                adapter.setData(goodsItemList);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：："
                        + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-null result Intent reloads the list. requestCode and resultCode are not checked.
        if (data != null) {
            initData();
        }
    }
}
