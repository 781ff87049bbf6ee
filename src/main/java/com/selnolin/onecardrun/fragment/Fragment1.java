package com.selnolin.onecardrun.fragment;

import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.bgabanner.BGABanner;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.goods.GetConpousActivity;
import com.selnolin.onecardrun.activity.goods.MoreCateActivity;
import com.selnolin.onecardrun.activity.goods.SearchPreActivity;
import com.selnolin.onecardrun.activity.goods.SelectCityActivity;
import com.selnolin.onecardrun.activity.goods.StoreListActivity;
import com.selnolin.onecardrun.activity.login.LoginActivity;
import com.selnolin.onecardrun.activity.mine.MessageBeforeActivity;
import com.selnolin.onecardrun.activity.mine.MessageDetailActivity;
import com.selnolin.onecardrun.adapter.CateMenuAdapter;
import com.selnolin.onecardrun.adapter.recyl.MallCardAdapter;
import com.selnolin.onecardrun.application.MyApplication;
import com.selnolin.onecardrun.domin.AdBean;
import com.selnolin.onecardrun.domin.MessageEvent;
import com.selnolin.onecardrun.domin.OrderMenu;
import com.selnolin.onecardrun.domin.Store;
import com.selnolin.onecardrun.framework.BaseFragment;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.protocol.ParseProtocol;
import com.selnolin.onecardrun.utils.AtyUtils;
import com.selnolin.onecardrun.utils.JustGlide;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.SpUtils;
import com.selnolin.onecardrun.utils.encode.DESUtil;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment1 extends BaseFragment implements View.OnClickListener {

    private List<List<Store>> goodsItems = new ArrayList<>();
    private MallCardAdapter adapter;
    private TextView tv_msg_count;
    private List<AdBean> adBeans;
    private BGABanner sy_banner;
    private TextView tv_city_name;
    private boolean mark;
    private GridView gv_cate_menus;

    @Override
    public View onCreateThisFragment(LayoutInflater inflater, ViewGroup container) {
        return View.inflate(context, R.layout.fragment_1, null);
    }

    @Override
    public void initViews(View convertView) {
        setTitlePadding();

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

        RecyclerView rv_first_goods = convertView.findViewById(R.id.rv_first_goods);
        rv_first_goods.setLayoutManager(new LinearLayoutManager(context));
        adapter = new MallCardAdapter(goodsItems);
        // 初始化HomePage的TopBar
        View header_view = View.inflate(context, R.layout.fragment_1_top, null);
        sy_banner = header_view.findViewById(R.id.sy_banner);
        gv_cate_menus = header_view.findViewById(R.id.gv_cate_menus);

        convertView.findViewById(R.id.cv_search).setOnClickListener(this);
        convertView.findViewById(R.id.ll_msg_list).setOnClickListener(this);

        adapter.addHeaderView(header_view);
        rv_first_goods.setAdapter(adapter);

        tv_city_name = convertView.findViewById(R.id.tv_city_name);
        tv_msg_count = convertView.findViewById(R.id.tv_msg_count);

        convertView.findViewById(R.id.ll_my_location).setOnClickListener(this);
        convertView.findViewById(R.id.iv_conpous).setOnClickListener(this);
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        if (event.type == 11) {
            getIndexData(true);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (mLocationClient != null) mLocationClient.onDestroy();
        super.onDestroy();
    }

    @Override
    public void initData() {
        getIndexData(false);
        initLocation();
    }

    public AMapLocationClient mLocationClient = null;
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null && amapLocation.getErrorCode() == 0) {
                MyApplication.latitude = amapLocation.getLatitude();
                MyApplication.longitude = amapLocation.getLongitude();

                mLocationClient.stopLocation();
            } else {
                mLocationClient.stopLocation();
            }
        }
    };
    public AMapLocationClientOption mLocationOption = null;

    private void initLocation() {
        // 刷新时先销毁上一次的定位客户端
        if (mLocationClient != null) mLocationClient.onDestroy();
        mLocationClient = new AMapLocationClient(context);
        mLocationClient.setLocationListener(mLocationListener);
        mLocationOption = new AMapLocationClientOption();
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为 高精度模式，
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //true表示返回地址信息，false表示不返回地址信息
        mLocationOption.setNeedAddress(true);
        //true表示只定位一次
        mLocationOption.setOnceLocation(false);
        //设置是否允许模拟位置
        mLocationOption.setMockEnable(false);
        //设置定位间隔,单位毫秒
        mLocationOption.setInterval(2000);
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.startLocation();
    }


    public void getIndexData(final boolean justNo) {
        Request<String> request = NoHttp.createStringRequest(Api.appindex, RequestMethod.GET);
        request.addHeader("Authorization", getToken());
        request.add("longitude", MyApplication.longitude);
        request.add("latitude", MyApplication.latitude);
        request.add("areaName", MyApplication.city);
        CallServer.getRequestInstance().add(context, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("code") == 100) {
                        JSONObject data = json.getJSONObject("data");
                        int noReadNo = Integer.parseInt(data.getString("noReadNo"));

                        if (!TextUtils.isEmpty(SpUtils.getString(context, "user_id", ""))) {
                            if (noReadNo == 0) {
                                tv_msg_count.setVisibility(View.GONE);
                            } else {
                                tv_msg_count.setVisibility(View.VISIBLE);
                                tv_msg_count.setText("" + noReadNo);
                                AtyUtils.setOvalPadding(context, tv_msg_count, noReadNo);
                            }
                        } else {
                            tv_msg_count.setVisibility(View.GONE);
                        }


                        if (!justNo) {
                            adBeans = ParseProtocol.parseAd(data);
                            // 解析分类菜单数据，最多取10个
                            JSONArray busTypes = data.getJSONArray("busTypes");
                            final List<OrderMenu> cateDatas = new ArrayList<>();
                            for (int i = 0; i < busTypes.length() && i < 10; i++) {
                                JSONObject cate = busTypes.getJSONObject(i);
                                OrderMenu orderMenuBean = new OrderMenu();
                                orderMenuBean.img = cate.optString("typeLogo");
                                orderMenuBean.title = cate.optString("typeName");
                                orderMenuBean.id = cate.optString("typesId");
                                cateDatas.add(orderMenuBean);
                            }

                            if (cateDatas.size() >= 10) {
                                OrderMenu orderMenuBean = new OrderMenu();
                                orderMenuBean.title = "更多";
                                cateDatas.add(9, orderMenuBean);
                            }

                            gv_cate_menus.setAdapter(new CateMenuAdapter(context, cateDatas, 0));
                            gv_cate_menus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                    if (cateDatas.get(position).title.equals("更多")) {
                                        startActivity(new Intent(context, MoreCateActivity.class));
                                    } else {
                                        startActivity(new Intent(context, StoreListActivity.class)
                                                .putExtra("id", cateDatas.get(position).id)
                                                .putExtra("name", cateDatas.get(position).title));
                                    }
                                }
                            });

                            goodsItems = ParseProtocol.parseFirstViewGoods(data);
                            setData();
                        }

                    } else {
                        MyUtils.showToast(context, json.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(context, "网络访问失败，请检查网络");
            }
        }, !justNo);
    }

    private void showAdDialog() {
        Request<String> request = NoHttp.createStringRequest(Api.ROOT_URL, RequestMethod.POST);
        try {
            JSONObject json = new JSONObject();
            json.put("action", "index_push");
            json.put("uid", SpUtils.getString(context, "user_id", ""));
            request.add("str", DESUtil.encode(json.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        CallServer.getRequestInstance().add(context, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getInt("code") == 100) {
                        JSONObject data = json.getJSONObject("data");
                        final String gid = data.optString("gid");
                        final String gimage = data.optString("gimage");

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(context, "网络访问失败，请检查网络");
            }
        }, false);
    }


    // 初始化并绑定数据
    private void setData() {
        adapter.setData(goodsItems);
        // 初始化HomePage的TopBar
        sy_banner.setAdapter(new BGABanner.Adapter<View, AdBean>() {
            @Override
            public void fillBannerItem(BGABanner banner, View itemView, AdBean model, int position) {
                ImageView iv_img = itemView.findViewById(R.id.iv_img);
                JustGlide.justGlide(context, model.ad_logo, iv_img);
            }
        });
        sy_banner.setData(R.layout.viewpage_banner, adBeans, Arrays.asList("", "", ""));
        sy_banner.setDelegate(new BGABanner.Delegate<View, AdBean>() {
            @Override
            public void onBannerItemClick(BGABanner banner, View itemView, AdBean model, int position) {
                if (model.ad_link_type.equals("3")) {
                    startActivity(new Intent(context, MessageDetailActivity.class)
                            .putExtra("type", "轮播图详情")
                            .putExtra("content", model.content)
                            .putExtra("title", model.title));
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        if (sy_banner != null && adBeans != null && adBeans.size() != 0) {
            sy_banner.stopAutoPlay();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (sy_banner != null && adBeans != null && adBeans.size() != 0) {
            sy_banner.startAutoPlay();
        }
        getIndexData(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        MyUtils.log("fragment::+onStart");
        mark = true;  // 最初为false，之后一直是true
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_msg_list:
                if (TextUtils.isEmpty(SpUtils.getString(context, "user_id", ""))) {
                    startActivity(new Intent(context, LoginActivity.class));
                } else {
                    startActivity(new Intent(context, MessageBeforeActivity.class));
                }
                break;
            case R.id.cv_search:
                startActivity(new Intent(context, SearchPreActivity.class));
                break;
            case R.id.ll_my_location:
                startActivityForResult(new Intent(context, SelectCityActivity.class), 15);
                break;
            case R.id.iv_conpous:
                if (TextUtils.isEmpty(SpUtils.getString(context, "user_id", ""))) {
                    startActivity(new Intent(context, LoginActivity.class));
                } else {
                    startActivity(new Intent(context, GetConpousActivity.class));
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 城市选择返回，城市变化时刷新首页数据
            case 15:
                if (data != null) {
                    if (!MyApplication.city.equals(tv_city_name.getText())) {
                        tv_city_name.setText(MyApplication.city);
                        getIndexData(false);
                    }
                }
                break;
        }
    }

}
