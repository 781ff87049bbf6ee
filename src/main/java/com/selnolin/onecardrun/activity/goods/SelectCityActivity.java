/*
 * Lets the user pick a city. The city list is loaded from the server, flattened into cityList and
 * shown through SortAdapter. The side bar jumps to the first city for a touched letter, and the
 * search box asks the server again with the typed area name. Tapping a city stores its name in
 * MyApplication.city, returns result code 15 and finishes. A single AMap location fix, started
 * from initViews, fills the current-city label and stores the latitude and longitude in
 * MyApplication. searchCity ignores calls within one second of the last one.
 */
package com.selnolin.onecardrun.activity.goods;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.adapter.SortAdapter;
import com.selnolin.onecardrun.application.MyApplication;
import com.selnolin.onecardrun.domin.City;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.utils.AtyUtils;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.slider.PinyinComparator;
import com.selnolin.onecardrun.utils.slider.SideBar;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCityActivity extends BaseActivity implements View.OnClickListener {

    private ListView lv_list;
    private SideBar sideBar;
    private EditText et_search;
    private TextView tv_location_city;

    /**
     * 根据拼音来排列ListView里面的数据类
     */
    private PinyinComparator pinyinComparator;
    private SortAdapter adapter;
    /**
     * The adapter, the side bar handler and the item click handler all share this one list
     * instance.
     */
    private List<City> cityList = new ArrayList<>();


    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_select_city);
        setTitlePadding();
    }

    public void initViews() {
        setRefresh(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Refresh goes through initData to searchCity, so it reuses the current
                        // search text. A refresh within a second of the last search is dropped,
                        // and only the indicator is closed.
                        initData();
                        refreshLayout.finishRefreshing();
                    }
                }, 1000);
            }
        });

        lv_list = (ListView) findViewById(R.id.lv_list);
        sideBar = (SideBar) findViewById(R.id.sidrbar);

        pinyinComparator = new PinyinComparator();
        adapter = new SortAdapter(mActivity, cityList);

        //设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(s -> {
            // Ignores letter touches until some cities are loaded.
            if (cityList == null || cityList.size() == 0) {
                return;
            }

            //该字母首次出现的位置
            int position = adapter.getPositionForSection(s.charAt(0));
            // When the letter matches no city, getPositionForSection gives -1 and the list stays
            // where it is.
            if (position != -1) lv_list.setSelection(position);
        });

        lv_list.setAdapter(adapter);

        et_search = (EditText) findViewById(R.id.et_search);
        et_search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // An OnKeyListener gets both the press and the release of Enter. The one-second
                // limit in searchCity drops the second call. Returning false still lets the field
                // handle the key.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    searchCity();
                    AtyUtils.closeSoftInput(mActivity);
                }
                return false;
            }
        });

        findViewById(R.id.tv_search).setOnClickListener(this);
        tv_location_city = (TextView) findViewById(R.id.tv_location_city);
        lv_list.setOnItemClickListener((parent, view, position, id) -> {
            // The row position indexes cityList. The caller gets an empty Intent with code 15 and
            // must read the city from MyApplication.city.
            MyApplication.city = cityList.get(position).name;
            setResult(15, new Intent());
            finish();
        });

        initLocation();
    }

    /**
     * Asks for one high-accuracy fix with an address, which getCity needs, and with mock locations
     * turned off.
     */
    private void initLocation() {
        mLocationClient = new AMapLocationClient(mActivity);
        mLocationClient.setLocationListener(mLocationListener);
        mLocationOption = new AMapLocationClientOption();
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setNeedAddress(true);
        mLocationOption.setOnceLocation(true);
        mLocationOption.setMockEnable(false);
        mLocationOption.setInterval(2000);
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.startLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the client created by initLocation during initViews.
        mLocationClient.onDestroy();
    }


    public AMapLocationClient mLocationClient = null;
    public AMapLocationListener mLocationListener = new AMapLocationListener() {

        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // AMap uses error code 0 for a good fix. The coordinates are stored even when the fix
            // carries no city name.
            if (amapLocation != null && amapLocation.getErrorCode() == 0) {
                MyApplication.latitude = amapLocation.getLatitude();
                MyApplication.longitude = amapLocation.getLongitude();
                String city = amapLocation.getCity();

                if (TextUtils.isEmpty(city)) tv_location_city.setText("定位失败");
                else tv_location_city.setText(city);
                // Location stops after the first result in both branches.
                mLocationClient.stopLocation();
            } else {
                tv_location_city.setText("定位失败");
                mLocationClient.stopLocation();
            }
        }
    };

    public AMapLocationClientOption mLocationOption = null;

    @Override
    public void initData() {
        searchCity();
    }

    private long cacheTime = 0;
    private void searchCity() {
        // Uses <=, so a call exactly 1000 ms after the last is dropped, while one at 1001 ms goes
        // through.
        if (System.currentTimeMillis() - cacheTime <= 1000) return;
        cacheTime = System.currentTimeMillis();

        Request<String> mRequest = NoHttp.createStringRequest(Api.allcity, RequestMethod.GET);
        // The first load sends an empty, trimmed areaName.
        mRequest.add("areaName", et_search.getText().toString().trim());
        CallServer.getRequestInstance().add(mActivity, mRequest, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("code") == 100) {
                        // Clears only on code 100, so an error or a failed request keeps the old
                        // list on screen.
                        cityList.clear();
                        JSONArray groupArray = jsonObject.getJSONArray("data");
                        for (int i = 0; i < groupArray.length(); i++) {
                            // data is an array of groups, each holding a "cities" array, flattened
                            // here in the server's order.
                            JSONArray cityArray = groupArray.getJSONObject(i).getJSONArray("cities");
                            for (int j = 0; j < cityArray.length(); j++) {
                                JSONObject cityObject = cityArray.getJSONObject(j);
                                City city = new City();
                                city.id = cityObject.optString("areaId");
                                // The first letter is upper-cased, so "b" becomes "B". optString
                                // gives "" when the field is absent, so toUpperCase never sees
                                // null.
                                city.firstN = cityObject.optString("firstLetter").toUpperCase();
                                city.name = cityObject.optString("areaName");
                                cityList.add(city);
                            }
                        }
                        adapter.setData(cityList);
                    } else {
                        MyUtils.showToast(mActivity, jsonObject.optString("message"));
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both ids run the same search.
            case R.id.cv_search:
            case R.id.tv_search:
                searchCity();
                break;
        }
    }
}
