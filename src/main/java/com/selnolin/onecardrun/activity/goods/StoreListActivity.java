/*
 * Shows a paged list of stores, filtered by search text, category, district and sort order. Every
 * change to a filter sets pageIndex to 1 and calls getStoreList. That method reads the current
 * filter fields, and its success handler replaces the shared storeList on page 1 or appends to it
 * on later pages, then pushes it to the adapter and toggles the empty-state view. Each of the
 * three filter bars fetches its option list while that list is empty, then opens a lazily built
 * SortDialog over it. The dialog callback writes the chosen value into cateType, disArea or
 * sortType for the next request.
 */
package com.selnolin.onecardrun.activity.goods;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.adapter.StoreListAdapter;
import com.selnolin.onecardrun.application.MyApplication;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.dialog.SortDialog;
import com.selnolin.onecardrun.domin.Cate;
import com.selnolin.onecardrun.domin.Store;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.protocol.ParseProtocol;
import com.selnolin.onecardrun.utils.AtyUtils;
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

/**
 * 商家列表
 */
public class StoreListActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_search;
    private TextView tv_text_right, tv_text_middle, tv_text_left;
    private View ll_nogoods;
    private StoreListAdapter storeAdapter;
    /**
     * Page sent by getStoreList. At 1 the success handler replaces storeList, and above 1 it
     * appends. Refresh, search, initData and every dialog choice set it back to 1.
     */
    private int pageIndex = 1;
    /**
     * Passed to the adapter at construction and again through setData after each response. On page
     * 1 it is cleared only once the response has parsed as JSON.
     */
    private List<Store> storeList = new ArrayList<>();
    /**
     * Filter values read on every request, where an empty string means no filter. disArea "全城" and
     * cateType "全部" are also sent as empty. sortType holds the value the sort dialog passes back
     * second, not the label text.
     */
    private String disArea = "", cateType = "", sortType = "";

    /**
     * Options for the three dialogs. While a list is empty, tapping its bar fetches it again
     * instead of opening the dialog.
     */
    private List<Cate> allCateList = new ArrayList<>(),
            areaList = new ArrayList<>(), sortCateList = new ArrayList<>();
    /**
     * Each dialog is created on its first show and reused after that.
     */
    private SortDialog cateDialog, areaDialog, sortDialog;
    /**
     * Time of the last initData call that got past its guard, in milliseconds.
     */
    private long cacheTime;

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_store_list);
        setTitlePadding();
    }

    @Override
    public void initViews() {
        ll_nogoods = findViewById(R.id.ll_nogoods);
        // Both handlers wait 1000 ms before requesting. finishRefreshing and finishLoadmore run as
        // soon as getStoreList returns, not when its response handler runs.
        setRefresh(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                new Handler().postDelayed(() -> {
                    pageIndex = 1;
                    getStoreList();
                    refreshLayout.finishRefreshing();
                }, 1000);
            }

            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                // The counter is advanced before the request, so pages 2, 3 and so on are appended
                // to the current list by the success handler. A page that fails or has no data
                // takes the counter back, so the next pull asks for that page again.
                new Handler().postDelayed(() -> {
                    pageIndex++;
                    getStoreList();
                    refreshLayout.finishLoadmore();
                }, 1000);
            }
        }, true);

        et_search = (EditText) findViewById(R.id.et_search);
        // A missing or empty "searchText" extra leaves the box holding "".
        String searchText = getIntent().getStringExtra("searchText");
        searchText = TextUtils.isEmpty(searchText) ? "" : searchText;
        et_search.setText(searchText);

        ListView lv_mall_list = (ListView) findViewById(R.id.lv_mall_list);
        storeAdapter = new StoreListAdapter(mActivity, storeList, 0);
        lv_mall_list.setAdapter(storeAdapter);

        et_search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // onKey fires for both the down and the up event of Enter, so one press calls
                // initData twice. The second call lands within 1000 ms and is dropped by the
                // guard. Returning false lets the EditText handle the key as well.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    pageIndex = 1;
                    initData();
                    AtyUtils.closeSoftInput(mActivity);
                }
                return false;
            }
        });

        // All three filter bars are routed to onClick.
        findViewById(R.id.rl_right).setOnClickListener(this);
        findViewById(R.id.rl_middle).setOnClickListener(this);
        findViewById(R.id.rl_left).setOnClickListener(this);
        tv_text_right = (TextView) findViewById(R.id.tv_text_right);
        tv_text_middle = (TextView) findViewById(R.id.tv_text_middle);
        tv_text_left = (TextView) findViewById(R.id.tv_text_left);
    }

    /**
     * Applies the preselected category, then reloads from page 1. Calls within 1000 ms of the
     * previous accepted call return at once and send no request.
     */
    @Override
    public void initData() {
        // 1 秒内的重复调用直接忽略
        if (System.currentTimeMillis() - cacheTime < 1000) return;
        cacheTime = System.currentTimeMillis();
        // A category passed in the intent preselects the left filter and its label, until one is
        // picked in the dialog. Without either, the category filter is cleared.
        String name = TextUtils.isEmpty(cateType) ? getIntent().getStringExtra("name") : cateType;
        if (TextUtils.isEmpty(name)) {
            cateType = "";
        } else {
            cateType = name;
            tv_text_left.setText(cateType);
        }
        pageIndex = 1;
        getStoreList();
    }

    private void getStoreList() {
        // Every parameter is taken from the fields at call time, so a caller must set pageIndex
        // and the filters before calling.
        Request<String> mRequest = NoHttp.createStringRequest(Api.shop_list, RequestMethod.GET);
        mRequest.add("longitude", MyApplication.longitude);
        mRequest.add("latitude", MyApplication.latitude);
        mRequest.add("city", MyApplication.city);
        mRequest.add("page", pageIndex);//当前页数
        // "全城" and "全部" are the extra first entries that the district and category fetches insert,
        // and they map to no filter.
        mRequest.add("district", disArea.equals("全城") ? "" : disArea);//区域
        mRequest.add("searchContent", et_search.getText().toString().trim());//搜索内容
        mRequest.add("sortType", sortType);//排序方式
        mRequest.add("type", cateType.equals("全部") ? "" : cateType);//类型

        CallServer.getRequestInstance().add(mActivity, mRequest, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject object = new JSONObject(response);

                    // If the JSON does not parse, this line is skipped and the old list stays on
                    // screen. A page 1 answer with a code other than 100 still clears the list, so
                    // the empty view appears.
                    if (pageIndex == 1) {
                        storeList.clear();
                    }

                    // 100 is the only code treated as data. On page 1 any other code just shows a
                    // toast.
                    if (object.getInt("code") == 100) {
                        JSONArray jsonArray = object.getJSONArray("data");
                        storeList.addAll(ParseProtocol.getStoreItemList(jsonArray));
                    } else {
                        if (pageIndex == 1) {
                            MyUtils.showToast(mActivity, "暂无数据！");
                        } else {
                            MyUtils.showToast(mActivity, "没有更多了！");
                            pageIndex--;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // This runs even after a JSONException, so the adapter and the empty view always
                // match storeList.
                storeAdapter.setData(storeList);
                storeAdapter.notifyDataSetChanged();

                if (storeList.size() == 0) {
                    ll_nogoods.setVisibility(View.VISIBLE);
                } else {
                    ll_nogoods.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：："
                        + response.getException().toString());

                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
                // The list is left as it was. The counter never drops below 1, so a failed first
                // page is asked for again as page 1.
                if (pageIndex > 1) pageIndex--;
            }
        }, true);
    }

    @Override
    public void onClick(View v) {
        // A fetch that succeeds opens its own dialog, so a first tap shows options once they
        // arrive. Later taps open the dialog directly.
        switch (v.getId()) {
            case R.id.rl_left:
                if (allCateList.size() == 0) {
                    getCateList();
                } else {
                    showcateDialog();
                }
                break;

            case R.id.rl_middle:
                if (areaList.size() == 0) {
                    getDisAreaList();
                } else {
                    showAreaDialog();
                }
                break;

            case R.id.rl_right:
                if (sortCateList.size() == 0) {
                    getSortTypeList();
                } else {
                    showSortDialog();
                }
                break;
        }
    }

    /**
     * 获取分类集合列表
     */
    private void getCateList() {
        // The list is cleared before it is refilled, so a repeat fetch does not duplicate entries.
        // Items carry only a name taken from typeName, with "全部" placed at index 0, which makes
        // the list non-empty after any success. A non-100 answer without "message" throws inside
        // getString, and the catch only prints it.
        Request<String> mRequest = NoHttp.createStringRequest(Api.more_types, RequestMethod.GET);

        CallServer.getRequestInstance().add(mActivity, mRequest, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getInt("code") == 100) {
                        JSONArray jsonArray = object.getJSONArray("data");
                        allCateList.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject data = jsonArray.getJSONObject(i);
                            Cate item = new Cate();
                            item.name = data.optString("typeName");

                            allCateList.add(item);
                        }

                        Cate item = new Cate();
                        item.name = "全部";
                        allCateList.add(0, item);
                        showcateDialog();
                    } else {
                        MyUtils.showToast(mActivity, object.getString("message"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：："
                        + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }

    /**
     * The dialog is bound to allCateList. Picking the current value again does nothing. Any other
     * pick stores the name, sets the left label and reloads from page 1.
     */
    private void showcateDialog() {
        if (null == cateDialog) {
            cateDialog = new SortDialog(mActivity, new DialogCallback() {
                @Override
                public void onCallBack(int type, Object... obj) {
                    if (cateType.equals(obj[0])) return;
                    cateType = (String) obj[0];
                    tv_text_left.setText((String) obj[0]);
                    pageIndex = 1;
                    getStoreList();
                }
            }, allCateList);
            cateDialog.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    tv_text_left.setTextColor(Color.parseColor("#444444"));
                }
            });
        }
        // The label takes the highlight colour while the dialog is open, and the dismiss listener
        // set above turns it back to grey.
        cateDialog.showDialog(MyUtils.dip2px(mActivity, 86));
        tv_text_left.setTextColor(Color.parseColor("#00cc99"));
    }

    private void showAreaDialog() {
        if (null == areaDialog) {
            areaDialog = new SortDialog(mActivity, new DialogCallback() {
                @Override
                public void onCallBack(int type, Object... obj) {
                    if (disArea.equals(obj[0])) return;
                    disArea = (String) obj[0];
                    tv_text_middle.setText((String) obj[0]);
                    pageIndex = 1;
                    getStoreList();
                }
            }, areaList);
            areaDialog.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    tv_text_middle.setTextColor(Color.parseColor("#444444"));
                }
            });
        }
        areaDialog.showDialog(MyUtils.dip2px(mActivity, 86));
        tv_text_middle.setTextColor(Color.parseColor("#00cc99"));
    }

    /**
     * 获取区域列表
     */
    private void getDisAreaList() {
        // Sends the current city as areaName. areaList is cleared before the code check, so a
        // non-100 answer leaves it empty and the next tap fetches again. A success puts "全城"
        // first.
        Request<String> mRequest = NoHttp.createStringRequest(Api.get_districts, RequestMethod.GET);
        mRequest.add("areaName", MyApplication.city);

        CallServer.getRequestInstance().add(mActivity, mRequest, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    areaList.clear();
                    if (object.getInt("code") == 100) {
                        JSONArray jsonArray = object.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject data = jsonArray.getJSONObject(i);
                            Cate item = new Cate();
                            item.name = data.optString("areaName");

                            areaList.add(item);
                        }

                        Cate item = new Cate();
                        item.name = "全城";
                        areaList.add(0, item);

                        showAreaDialog();
                    } else {
                        MyUtils.showToast(mActivity, object.optString("message"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：："
                        + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }

    /**
     * 获取排序条件列表
     */
    private void getSortTypeList() {
        // Each item keeps sortName as name and sortCode as id, and no extra entry is added. An
        // empty data array therefore still opens the dialog, and the list stays empty, so the next
        // tap fetches again.
        Request<String> mRequest = NoHttp.createStringRequest(Api.sort_types, RequestMethod.GET);

        CallServer.getRequestInstance().add(mActivity, mRequest, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    sortCateList.clear();
                    if (object.getInt("code") == 100) {
                        JSONArray jsonArray = object.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject data = jsonArray.getJSONObject(i);
                            Cate item = new Cate();
                            item.name = data.optString("sortName");
                            item.id = data.optString("sortCode");

                            sortCateList.add(item);
                        }

                        showSortDialog();
                    } else {
                        MyUtils.showToast(mActivity, object.optString("message"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：："
                        + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }

    /**
     * Unlike the other two dialogs, the callback compares and stores the second value passed back
     * but puts the first on the label. The request then carries that second value as sortType.
     */
    private void showSortDialog() {
        if (null == sortDialog) {
            sortDialog = new SortDialog(mActivity, new DialogCallback() {
                @Override
                public void onCallBack(int type, Object... obj) {
                    if (sortType.equals(obj[1])) return;
                    sortType = (String) obj[1];
                    tv_text_right.setText((String) obj[0]);
                    pageIndex = 1;
                    getStoreList();
                }
            }, sortCateList);
            sortDialog.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    tv_text_right.setTextColor(Color.parseColor("#444444"));
                }
            });
        }
        sortDialog.showDialog(MyUtils.dip2px(mActivity, 86));
        tv_text_right.setTextColor(Color.parseColor("#00cc99"));
    }
}
