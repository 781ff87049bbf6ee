/*
 * Shows the user's saved addresses. The list is loaded by a GET that carries the Authorization
 * token, and it is reloaded on pull-to-refresh, after every adapter callback and after a return
 * from the add-address screen. The "isget" extra turns the list into a picker: tapping a row puts
 * that address's fields in a result with code 29 and finishes. Result code 29 is also set, without
 * finishing, when a load returns exactly one address and when the adapter reports type 1 for the
 * id given in "addId". Every load writes into the one addressList that the adapter and the item
 * listener both read.
 */
package com.selnolin.onecardrun.activity.mine;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.adapter.AddressListAdapter;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.domin.Address;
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

// 我的地址列表
public class MyAddressActivity extends BaseActivity implements
        View.OnClickListener {

    private TwinklingRefreshLayout refresh;
    private AddressListAdapter adapter;
    /**
     * Filled only by getAddressList, which clears it at the start of each reply it receives; the
     * item-click handler indexes into it by list position.
     */
    private List<Address> addressList = new ArrayList<Address>();
    boolean isget;
    private String addId;

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_myaddress);
        setTitlePadding();
        // False when the extra is absent, and then no item-click listener is set, so rows cannot
        // be picked.
        isget = getIntent().getBooleanExtra("isget", false);
        setTitleText("我的地址");
    }

    @Override
    public void initViews() {

        // Null when no "addId" extra is given; the comparison below is obj[0].equals(addId), so a
        // null here simply never matches.
        addId = getIntent().getStringExtra("addId");

        refresh = (TwinklingRefreshLayout) findViewById(R.id.refresh);
        setRefresh(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                // The reload is sent 1000 ms after the pull, and finishRefreshing is called as
                // soon as the request is queued, not when its reply arrives.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getAddressList();
                        refreshLayout.finishRefreshing();
                    }
                }, 1000);
            }
        });

        final ListView lv_list = (ListView) findViewById(R.id.lv_list);
        lv_list.setAdapter(adapter = new AddressListAdapter(mActivity,
                addressList, new DialogCallback() {
            @Override
            public void onCallBack(int type, Object... obj) {
                // Only for type 1 with obj[0] equal to the id passed in is a code-29 result with
                // an empty "id" set; for every type the list is reloaded afterwards.
                if (type == 1) {
                    if (((String) obj[0]).equals(addId)) {
                        Intent intent = new Intent();
                        intent.putExtra("id", "");
                        setResult(29, intent);
                    }
                }
                getAddressList();
            }
        }));
        View view = View.inflate(mActivity, R.layout.layout_add_new_address, null);
        // The footer holds the add-new-address button and takes the position just past the last
        // address, which the item-click guard below skips.
        lv_list.addFooterView(view);
        LinearLayout ll_newadd = (LinearLayout) view.findViewById(R.id.ll_newadd);
        ll_newadd.setOnClickListener(this);

        if (isget) {
            lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // 底部的新增地址项不是地址
                    if (position >= addressList.size()) {
                        MyUtils.log("倒数第一个。。。。。。");
                        return;
                    }
                    Address address = addressList.get(position);

                    Intent intent = new Intent();
                    intent.putExtra("id", address.id);
                    intent.putExtra("person", address.person);
                    intent.putExtra("tel", address.tel);
                    intent.putExtra("address", address.address);
                    intent.putExtra("ismoren", address.isDefault ? "1" : "0");
                    // The same result code 29 is used by the single-address path and the type-1
                    // callback path, so the caller can tell them apart only by the extras.
                    setResult(29, intent);
                    finish();
                }
            });
        }
    }

    @Override
    public void initData() {
        getAddressList();
    }

    // 获取地址列表
    private void getAddressList() {
        Request<String> request = NoHttp.createStringRequest(Api.my_address_list, RequestMethod.GET);
        request.addHeader("Authorization", getToken());
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String result) {
                // Cleared before parsing, so a reply with a non-100 code ends with an empty list
                // handed to the adapter.
                addressList.clear();
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.getInt("code") == 100) {
                        // The refresh layout is made visible only when the code is 100.
                        refresh.setVisibility(View.VISIBLE);
                        JSONArray array = obj.getJSONArray("data");
                        addressList.addAll(ParseProtocol.parseAddressList(array));
                        // With exactly one address, a code-29 result carrying "justone" = true is
                        // set; the activity keeps running, so a later pick can replace that
                        // result.
                        if (addressList.size() == 1) {
                            Intent intent = new Intent();
                            intent.putExtra("justone", true);
                            setResult(29, intent);
                        }
                    } else {
                        MyUtils.showToast(mActivity, obj.getString("message"));
                    }
                    adapter.setData(addressList);
                    adapter.notifyDataSetChanged();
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

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_newadd) {
            Intent intent = new Intent(mActivity,
                    AddNewAddressActivity.class);
            // Request code 91 links the return from the add screen to the reload in
            // onActivityResult.
            startActivityForResult(intent, 91);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A return without a data Intent triggers no reload.
        if (null != intent) {
            switch (requestCode) {
                case 91:
                    getAddressList();
                    break;
            }
        }
    }
}
