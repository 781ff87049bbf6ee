/*
 * Paged list of system messages with pull to refresh and load more. pageIndex is the shared
 * cursor: refresh resets it to 1, load more increments it, and getMessageList sends it as "page"
 * and rolls it back when a later page fails. Page 1 replaces messageDatas and later pages append
 * to it. After each successful reply the adapter is handed the same list and notified, and an
 * empty-state view is shown whenever the list is empty.
 */
package com.selnolin.onecardrun.activity.mine;

import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.adapter.SystemMessageListAdapter;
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

public class SystemMessageListActivity extends BaseActivity {

    private TwinklingRefreshLayout refresh;
    private ListView lv_list;

    /**
     * Shared with the adapter from initViews on. It is cleared in place rather than replaced, so
     * both keep referring to the same list.
     */
    private List<Message> messageDatas = new ArrayList<>();
    /**
     * 1-based number of the last page requested.
     */
    private int pageIndex = 1;
    private View ll_nogoods;

    private SystemMessageListAdapter msgAdapter;

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_message_list);
        setTitlePadding();
        setTitleText("系统消息");
    }

    @Override
    public void initViews() {

        ll_nogoods = findViewById(R.id.ll_nogoods);
        refresh = (TwinklingRefreshLayout) findViewById(R.id.refresh);
        lv_list = (ListView) findViewById(R.id.lv_list);

        setRefresh(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                pageIndex = 1;
                // Fetches after a one-second delay. finishRefreshing runs as soon as the request
                // is queued, not when its reply arrives.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getMessageList();
                        refreshLayout.finishRefreshing();
                    }
                }, 1000);
            }

            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                // The page is incremented before fetching and rolled back when that page comes
                // back empty or fails, so the next load more asks for it again.
                pageIndex++;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getMessageList();
                        refreshLayout.finishLoadmore();
                    }
                }, 1000);
            }
        }, true);

        lv_list.setAdapter(msgAdapter = new SystemMessageListAdapter(mActivity, messageDatas));
        lv_list.addHeaderView(View.inflate(mActivity, R.layout.view_8_f8, null));
    }

    @Override
    public void initData() {

        getMessageList();
    }

    private void getMessageList() {
        Request<String> request = NoHttp.createStringRequest(Api.message_list, RequestMethod.GET);
        // The token from the base activity is sent as the Authorization header.
        request.addHeader("Authorization", getToken());
//        系统消息是MT_SYSTEM
        request.add("msgType", "MT_SYSTEM");
        // Reads pageIndex when the delayed runnable fires, so it already reflects the reset or
        // increment made by refresh or load more.
        request.add("page", pageIndex);

        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {

            @Override
            public void onSucceed(int what, String response) {

                // Clearing happens before parsing, so a page-1 reply with a non-100 code or bad
                // JSON leaves the list empty and the empty-state view shown.
                if (pageIndex == 1) {
                    messageDatas.clear();
                }

                try {
                    JSONObject obj = new JSONObject(response);
                    final int code = obj.getInt("code");

                    if (code == 100) {
                        messageDatas.addAll(ParseProtocol.parseMsgList(obj.getJSONArray("data")));
                    } else {
                        if (pageIndex == 1) {
                            MyUtils.showToast(mActivity, "暂无消息");
                        } else {
                            // For example, at page 3 load more sets 4; a non-100 reply returns the
                            // cursor to 3, so the next load more asks for 4 again.
                            pageIndex--;
                            MyUtils.showToast(mActivity, "没有更多了~");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (messageDatas == null || messageDatas.size() == 0) {
                    ll_nogoods.setVisibility(View.VISIBLE);
                } else {
                    ll_nogoods.setVisibility(View.GONE);
                }

                // setData receives the same list instance, and notifyDataSetChanged redraws the
                // rows.
                msgAdapter.setData(messageDatas);
                msgAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                // Page 1 is never decremented. A failed refresh keeps the cursor at 1 and leaves
                // the current rows untouched, since onFailed never changes the list.
                if (pageIndex > 1) {
                    pageIndex--;
                }
            }
        }, true);
    }
}
