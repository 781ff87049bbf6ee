/*
 * Shows the search entry screen, with hot keywords from the server and a locally saved search
 * history, and opens StoreListActivity with the chosen text. The history lives in searchHistorys,
 * newest first, and is saved through SpUtils under "search_history" as one comma-joined string
 * that initData splits back. search() ignores repeats within one second, rejects empty text and
 * can put a new keyword at the front of the history before starting the store list. Typed text and
 * hot keywords are added to the history; tapping a history entry is not.
 */
package com.selnolin.onecardrun.activity.goods;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.adapter.SearchKeysAdapter;
import com.selnolin.onecardrun.adapter.SortAdapter;
import com.selnolin.onecardrun.domin.City;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.utils.AtyUtils;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.SpUtils;
import com.selnolin.onecardrun.widget.EditTextLinearLayout;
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

public class SearchPreActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Filled once by getHotKey. Its positions match the cells of gv_keys.
     */
    private List<String> hotKeys = new ArrayList<>();
    private EditTextLinearLayout ll_edittext;
    private LinearLayout ll_keys;
    private ListView lv_list;
    private GridView gv_keys, gv_search_history;

    private SortAdapter adapter;

    /**
     * The same list is handed to searchKeysAdapter, so notifyDataSetChanged shows any change made
     * here.
     */
    private List<String> searchHistorys = new ArrayList<>();
    private SearchKeysAdapter searchKeysAdapter;

    private List<City> cityList = new ArrayList<>();

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_search_city);
        setTitlePadding();
    }

    public void initViews() {
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.tv_s).setOnClickListener(this);
        findViewById(R.id.iv_clear_2).setOnClickListener(this);
        findViewById(R.id.tv_clear).setOnClickListener(this);

        ll_edittext = (EditTextLinearLayout) findViewById(R.id.tv_search);
        ll_edittext.setHint("关键字");
        ll_edittext.et_edit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Returning false lets the editor go on with its own handling of the action.
        ll_edittext.et_edit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) search(true);
            return false;
        });

        ll_keys = (LinearLayout) findViewById(R.id.ll_keys);
        lv_list = (ListView) findViewById(R.id.lv_list);
        gv_keys = (GridView) findViewById(R.id.gv_keys);
        gv_search_history = (GridView) findViewById(R.id.gv_search_history);

        gv_keys.setOnItemClickListener((parent, view, position, id) -> {
            ll_edittext.setText(hotKeys.get(position));
            ll_edittext.et_edit.setSelection(hotKeys.get(position).length());
            search(true);
        });

        // Uses search(false), so a tapped history entry is neither added again nor moved.
        gv_search_history.setOnItemClickListener((parent, view, position, id) -> {
            ll_edittext.setText(searchHistorys.get(position));
            ll_edittext.et_edit.setSelection(searchHistorys.get(position).length());
            search(false);
        });

        findViewById(R.id.tv_s).setOnClickListener(view -> search(true));
    }

    @Override
    public void initData() {
        String search_history = SpUtils.getString(mActivity, "search_history", "");
        if (!TextUtils.isEmpty(search_history)) {
            // Splits on commas, so a keyword that itself contained a comma comes back as separate
            // entries.
            String[] split = search_history.split(",");
            searchHistorys.addAll(Arrays.asList(split));
        }

        searchKeysAdapter = new SearchKeysAdapter(mActivity, searchHistorys, 1);
        gv_search_history.setAdapter(searchKeysAdapter);
        getHotKey();

    }

    private void getHotKey() {
        Request<String> mRequest = NoHttp.createStringRequest(Api.hot_tables, RequestMethod.GET);
        CallServer.getRequestInstance().add(mActivity, mRequest, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // On any other code the hot-key grid is left without an adapter.
                    if (object.getInt("code") == 100) {
                        JSONArray jsonArray = object.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // If one item lacks labelName, the exception stops the loop: earlier
                            // labels stay in hotKeys, but the grid adapter is never set.
                            hotKeys.add(jsonObject.getString("labelName"));
                        }
                        gv_keys.setAdapter(new SearchKeysAdapter(mActivity, hotKeys, 0));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
            }
        }, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_s:
                search(true);
                break;
            case R.id.iv_clear_2:
            case R.id.tv_clear:
                // Clears both the list on screen and the saved string.
                searchHistorys.clear();
                searchKeysAdapter.notifyDataSetChanged();
                SpUtils.putData(mActivity, "search_history", "");
                break;
        }
    }

    /**
     * Holds the time of the last search attempt. It starts at 0, so the first attempt always
     * passes.
     */
    private long cacheTime;
    private void search(boolean flag) {
        // Attempts within 1000 ms of the previous one are dropped. An empty-text attempt also sets
        // cacheTime, so a retry within that second does nothing.
        if (System.currentTimeMillis() - cacheTime < 1000) return;
        cacheTime = System.currentTimeMillis();

        String text = ll_edittext.getText();
        if (TextUtils.isEmpty(text)) {
            showMessage("请输入搜索关键字");
            return;
        }
        AtyUtils.closeSoftInput(mActivity);

        // Only new keywords are put at the front, and an existing one keeps its place. The whole
        // list is then rewritten, e.g. ["tea", "rice"] is saved as "tea,rice".
        if (flag) if (!isExist(text)) {
            searchHistorys.add(0, text);
            searchKeysAdapter.notifyDataSetChanged();
            StringBuilder builder = new StringBuilder();
            for (String keys : searchHistorys) {
                if (builder.length() > 0) builder.append(",");
                builder.append(keys);
            }
            SpUtils.putData(mActivity, "search_history", builder.toString());
        }

        AtyUtils.closeSoftInput(mActivity);

        searchData(text);
    }

    /**
     * The keyword goes to the store list as the "searchText" extra.
     */
    private void searchData(String keys) {
        startActivity(new Intent(mActivity, StoreListActivity.class)
                .putExtra("searchText", keys));
    }

    /**
     * Uses an exact, case-sensitive match.
     */
    private boolean isExist(String key) {
        for (String h : searchHistorys) if (h.equals(key)) return true;
        return false;
    }
}
