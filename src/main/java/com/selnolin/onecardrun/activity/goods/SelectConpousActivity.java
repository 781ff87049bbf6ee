/*
 * Lets the user pick one usable coupon from a paged server list and hands its id and price back to
 * the calling screen. Refresh, load-more, an activity result with request code 19 and initData all
 * go through getMySelectConpousList. That method sends the shared pageIndex and then either
 * replaces or extends conpousList. The adapter is built in initViews around that same list object.
 * Pressing the confirm text scans the list for a selected entry and finishes with result code 19.
 */
package com.selnolin.onecardrun.activity.goods;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.adapter.SelectConpousAdapter;
import com.selnolin.onecardrun.domin.Conpous;
import com.selnolin.onecardrun.framework.BaseActivity;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectConpousActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Page number sent as the page parameter; page 1 makes the reply replace the list, while any
     * higher page appends to it.
     */
    private int pageIndex = 1; //页面ID
    private SelectConpousAdapter adapter;
    /**
     * Shared with the adapter and only ever cleared and refilled in place, never reassigned, so
     * the adapter always holds the same object.
     */
    private List<Conpous> conpousList = new ArrayList<>(); //优惠卷列表
    /**
     * Confirm action in the title bar; the reply handler hides it whenever the list ends up empty.
     */
    private TextView tv_rightText; //确定按钮

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_normal_list);
        setTitlePadding();
        setTitleText("选择可用优惠券");

        tv_rightText = (TextView) findViewById(R.id.tv_righttext);
        tv_rightText.setTextColor(ContextCompat.getColor(mActivity, R.color.themeColor));
        tv_rightText.setText("确定");
        tv_rightText.setVisibility(View.VISIBLE);
        // Clicks land in onClick, which matches on R.id.tv_righttext.
        tv_rightText.setOnClickListener(this);
    }

    /**
     * 视图相关的初始化
     */
    @Override
    public void initViews() {
        // 设置刷新的初始化
        setRefresh(new RefreshListenerAdapter() {

            //下拉刷新
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                // Resetting to page 1 makes the reply handler clear the list before adding, so a
                // refresh replaces the list instead of appending to it.
                pageIndex = 1;
                // The request is queued after a one-second delay, and the refresh indicator stops
                // right after queuing rather than when the reply arrives.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getMySelectConpousList();  //获取优惠卷列表

                        refreshLayout.finishRefreshing(); //结束刷新
                    }
                }, 1000); //延迟1秒
            }

            //上拉加载更多
            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                // The page number moves forward before the reply comes in. A non-100 reply for a
                // later page shows "no more" rather than the server message, and a failed or
                // non-100 later page takes the page number back.
                pageIndex++;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getMySelectConpousList(); //获取优惠卷列表

                        refreshLayout.finishLoadmore(); //结束加载
                    }
                }, 1000);
            }
        }, true);

        //优惠卷列表所需要的适配器的配置
        ListView lv_list = (ListView) findViewById(R.id.lv_list);
        lv_list.setDivider(new ColorDrawable(Color.TRANSPARENT)); //没有分隔线
        lv_list.setBackgroundColor(Color.parseColor("#f6f6f6"));

        // The adapter receives the same list instance that the reply handler fills.
        adapter = new SelectConpousAdapter(mActivity, conpousList);
        lv_list.setAdapter(adapter);
    }

    // 请求码为19且有返回数据时重新加载第一页
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned Intent with request code 19 reloads from page 1; the result code is not
        // checked.
        if (data != null && requestCode == 19) {
            pageIndex = 1;
            getMySelectConpousList();
        }
    }

    /**
     * 业务数据相关的初始化
     */
    @Override
    public void initData() {
        getMySelectConpousList();
    }

    /**
     * 获取优惠卷列表
     */
    private void getMySelectConpousList() {
        // Each call builds a new GET request from the stored token and the current pageIndex, so
        // callers set pageIndex before calling.
        Request<String> request = NoHttp.createStringRequest(Api.can_use_coupons, RequestMethod.GET);
        request.addHeader("Authorization", getToken()); //获取存储的token
        request.add("page", pageIndex);  //页面ID
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    // The list is cleared before parsing, so a page-1 reply empties it even when
                    // the server returns an error code or text that is not valid JSON.
                    if (pageIndex == 1)
                        conpousList.clear();

                    JSONObject object = new JSONObject(response);
                    // Code 100 is the only success value; the data array is parsed and appended to
                    // the list.
                    if (object.getInt("code") == 100) {
                        JSONArray arr = object.getJSONArray("data");
                        conpousList.addAll(ParseProtocol.parseConpous(arr));
                    } else {
                        // For page 1 the server's msg is shown; for a later page the counter steps
                        // back, so a rejected page 3 returns pageIndex to 2 and the next load-more
                        // asks for page 3 again.
                        if (pageIndex == 1) {
                            MyUtils.showToast(mActivity, object.getString("msg"));
                        } else {
                            MyUtils.showToast(mActivity, "没有更多了");
                            pageIndex--;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //控制确定按钮的显示
                if (conpousList.size() == 0) {
                    tv_rightText.setVisibility(View.GONE);
                } else {
                    tv_rightText.setVisibility(View.VISIBLE);
                }
                adapter.setData(conpousList);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode()
                        + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
                // Only later pages are rolled back; page 1 stays at 1, and the list is left
                // unchanged on failure.
                if (pageIndex > 1) pageIndex--;
            }
        }, true);
    }

    /**
     * 点击事件
     *
     * @param v view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_righttext:
                String selectId = "";
                String price = "";
                // Checks every entry; if several are marked selected the last one wins, and if
                // none is, both values stay empty strings.
                for (int i = 0; i < conpousList.size(); i++) {
                    if (conpousList.get(i).isSelect) {
                        selectId = conpousList.get(i).id;
                        price = conpousList.get(i).price;
                    }
                }
                // Result code 19 with id and price extras is returned whether or not a coupon was
                // chosen.
                setResult(19, new Intent().putExtra("id", selectId).putExtra("price", price));
                finish();
                break;
        }
    }
}
