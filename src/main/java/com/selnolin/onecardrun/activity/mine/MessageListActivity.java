/*
 * Paged list of order messages, requested with msgType MT_ORDER. pageIndex is shared by
 * pull-to-refresh, load-more and the response handler: refresh resets it to 1, load-more adds one,
 * a page-1 response clears the list, and a non-100 reply or network failure on a later page steps
 * it back. The adapter holds the same list that the handler fills, and the empty view is shown
 * whenever that list has no items.
 */
package com.selnolin.onecardrun.activity.mine;

import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.adapter.MessageListAdapter;
import com.selnolin.onecardrun.domin.Message;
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

import org.json.JSONException;
import org.json.JSONObject;

public class MessageListActivity extends BaseActivity {


    private ListView lv_list;
    private MessageListAdapter msgAdapter;
    private View ll_nogoods;
    private TwinklingRefreshLayout refresh;
    /**
     * The adapter is given this list object, so additions here show up after notifyDataSetChanged.
     */
    private List<Message> messageDatas = new ArrayList<>();
    /**
     * Pages count from 1; page 1 marks a fresh load that replaces the list.
     */
    private int pageIndex = 1;

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_message_list);
        setTitlePadding();
        setTitleText("订单消息");
    }

    @Override
    public void initViews() {
        ll_nogoods = findViewById(R.id.ll_nogoods);
        refresh = (TwinklingRefreshLayout) findViewById(R.id.refresh);
        lv_list = (ListView) findViewById(R.id.lv_list);

        setRefresh(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                // Reset before the delayed fetch so the response clears old items.
                pageIndex = 1;
                //延迟执行 1s后执行


                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        getMessageList();
                        refreshLayout.finishRefreshing();
                    }
                }, 1000);
            }


            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                // For example, with page 2 shown this asks for page 3; an empty reply rolls it
                // back to 2.
                pageIndex++;


                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        getMessageList();
                        refreshLayout.finishLoadmore();
                    }
                }, 1000);

            }

        }, true);
        lv_list.setAdapter(msgAdapter = new MessageListAdapter(mActivity, messageDatas));

    }

    @Override
    public void initData() {
        // First load uses the initial pageIndex of 1.
        getMessageList();
    }


    private void getMessageList() {
        Request<String> request = NoHttp.createStringRequest(Api.message_list , RequestMethod.GET);
        request.addHeader("Authorization", getToken());
        request.add("msgType", "MT_ORDER");
        request.add("page", pageIndex);
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                // Clearing happens before the code is checked, so a non-100 reply on page 1 leaves
                // the list empty and shows the empty view.
                if (pageIndex == 1) {
                    messageDatas.clear();
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("code") == 100) {
                        messageDatas.addAll(ParseProtocol.parseOrderMsgList(jsonObject.getJSONArray("data")));
                    } else {
                        if (pageIndex == 1) {
                            MyUtils.showToast(mActivity, "暂无消息");
                        } else {
                            // Undoes the load-more increment so the next attempt asks for the same
                            // page again.
                            pageIndex--;
                            MyUtils.showToast(mActivity, "没有更多了~");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Evaluated after every reply, including parse failures, so the empty view always
                // matches the current list.
                if (messageDatas != null && messageDatas.size() != 0) {
                    ll_nogoods.setVisibility(View.GONE);
                } else {
                    ll_nogoods.setVisibility(View.VISIBLE);
                }

                msgAdapter.setData(messageDatas);
                msgAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：："
                        + response.getException().toString());
                // Page 1 is never decremented, which keeps pageIndex at or above 1.
                if (pageIndex > 1) {
                    pageIndex--;
                }
            }
        }, true);
    }
}
