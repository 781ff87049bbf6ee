/*
 * Form that adds a delivery address or, when launched with an Address under the extra "data",
 * edits that address. initData prefills the form from it and, when the static province cache is
 * empty, fetches all areas once and flattens them into three index-aligned static lists for a
 * three-level picker. onClick opens the picker only after those lists are loaded, and checks the
 * form before addAddress posts to the add or the modify endpoint. A success response sets result
 * code 91 and closes the screen.
 */
package com.selnolin.onecardrun.activity.mine;

import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.domin.Address;
import com.selnolin.onecardrun.domin.Province;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.protocol.ParseProtocol;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.PickerUtils;
import com.selnolin.onecardrun.widget.EditTextLinearLayout;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNewAddressActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Null means add mode, non-null means edit mode; it decides the title, the prefill, the
     * endpoint and whether addressId is sent.
     */
    private Address address;
    private EditTextLinearLayout et_name,et_mobile,et_address;
    private TextView tv_area_text;
    /**
     * Chosen region text, set from the edited address or from the picker; saving is refused while
     * it is empty.
     */
    private String ssx;

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_add_new_address);
        setTitlePadding();
    }

    @Override
    public void initViews() {
        address = (Address) getIntent().getSerializableExtra("data");
        if (address == null) {
            setTitleText("添加地址");
        }else{
            setTitleText("修改地址");
        }

        et_name = (EditTextLinearLayout) findViewById(R.id.et_name);
        et_mobile = (EditTextLinearLayout) findViewById(R.id.et_mobile);
        et_address = (EditTextLinearLayout) findViewById(R.id.et_address);
        tv_area_text = (TextView) findViewById(R.id.tv_area_text);

        et_name.setHint("请输入收货人姓名");
        et_mobile.setHint("请输入手机号码");
        // Numeric keyboard and an 11-character limit, matching the length check made on save.
        et_mobile.setType(InputType.TYPE_CLASS_NUMBER);
        et_mobile.setMaxLength(11);
        et_name.setMaxLength(10);
        et_address.setMaxLength(30);
        et_address.setHint("请输入详细地址");
        findViewById(R.id.ll_select_area).setOnClickListener(this);
        findViewById(R.id.tv_save).setOnClickListener(this);
    }

    @Override
    public void initData() {
        if (address != null) {
            et_name.setText(address.person);
            et_mobile.setText(address.tel);
            tv_area_text.setText(address.ssx);
            et_address.setText(address.address);
            // Copied so an edit can be saved without reopening the picker.
            ssx = address.ssx;
        }
        // The cache is static, so it is fetched only when null or empty and is then reused by
        // later instances in the same process.
        if (provinceList == null || provinceList.size() == 0) {
            final Request<String> request = NoHttp.createStringRequest(Api.get_all_area, RequestMethod.GET);
            CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
                @Override
                public void onSucceed(int what, String json) {
                    try {
                        JSONObject object = new JSONObject(json);
                        if (object.getInt("code") == 100) {
                            // Flattens the tree for the picker: options1Items[i] is a province
                            // name, options2Items[i] its city names, options3Items[i][j] the
                            // district names of city j. A province with 2 cities adds one list of
                            // 2 names to options2Items and one list of 2 lists to options3Items.
                            provinceList = ParseProtocol.parseProvinceList(object.getJSONArray("data"));
                            for (int i = 0; i < provinceList.size(); i++) {//遍历省份
                                options1Items.add(provinceList.get(i).name);
                                List<String> cityList = new ArrayList<>();
                                List<List<String>> areaList = new ArrayList<>();
                                for (int j = 0; j < provinceList.get(i).cityList.size(); j++) {//遍历该省份的所有市区
                                    cityList.add(provinceList.get(i).cityList.get(j).name);
                                    List<String> areaNames = new ArrayList<>();
                                    for (int m = 0; m < provinceList.get(i).cityList.get(j).areaList.size(); m++) {//遍历该城市的所有区县
                                        areaNames.add(provinceList.get(i).cityList.get(j).areaList.get(m).name);
                                    }
                                    areaList.add(areaNames);
                                }
                                options2Items.add(cityList);
                                options3Items.add(areaList);
                            }
                            // After a fetch into empty lists, all three sizes equal the number of
                            // provinces.
                            MyUtils.log("options1Items:" + options1Items.size());
                            MyUtils.log("options2Items:" + options2Items.size());
                            MyUtils.log("options3Items:" + options3Items.size());
                        } else {
                            MyUtils.showToast(mActivity, object.getString("message"));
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
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_select_area:
                // Taps are ignored until the area data has loaded, for instance while the fetch is
                // pending or after it failed.
                if (provinceList == null || provinceList.size() == 0) {
                    return;
                }
                if (options1Items == null) {
                    return;
                }
                // Hide the keyboard before the picker opens.
                MyUtils.hideKeyboard(mActivity);
                PickerUtils pickerUtils = new PickerUtils(mActivity, new PickerUtils.onBackSelectCityListener() {
                    @Override
                    public void getSelectData(String selcity, int option1, int option2, int option3) {
                        // Only the combined text from the picker is kept; the three indices are
                        // not used.
                        ssx = selcity;
                        tv_area_text.setText(selcity);
                    }
                });
                // Picker title, three colors, then the three index-aligned option lists.
                pickerUtils.addPicker(mActivity, "所在地区", Color.parseColor("#333333"), Color.parseColor("#672216"),
                        Color.parseColor("#888888"), options1Items, options2Items, options3Items);
                break;
            case R.id.tv_save:
                // Read here only for checking; addAddress reads the fields again when building the
                // request.
                String name = et_name.getText();
                String tel = et_mobile.getText();
                String addrInfo = et_address.getText();

                if (TextUtils.isEmpty(name)) {
                    showMessage("请输入收货人姓名");
                    return;
                }

                if (TextUtils.isEmpty(tel)) {
                    showMessage("请输入联系方式");
                    return;
                }else if(tel.length() != 11 || !tel.startsWith("1")){
                    showMessage("请输入正确的手机号码");
                    return;
                }

                if (TextUtils.isEmpty(ssx)) {
                    showMessage("请选择所在地区");
                    return;
                }
                if (TextUtils.isEmpty(addrInfo)) {
                    showMessage("请输入详细地址");
                    return;
                }
                // Both branches call addAddress, which itself picks the endpoint from address.
                if (address == null) {//保存
                    addAddress();
                }else{//修改
                    addAddress();
                }
                break;
        }
    }

    /**
     * Static so loaded area data outlives this activity; the three lists stay aligned by province
     * index, and cities by index within each province.
     */
    private static List<String> options1Items = new ArrayList<>();
    private static List<List<String>> options2Items = new ArrayList<>();
    private static List<List<List<String>>> options3Items = new ArrayList<>();
    private static List<Province> provinceList;

    private void addAddress(){
        String name = et_name.getText();
        String tel = et_mobile.getText();
        String addrInfo = et_address.getText();
        // Add endpoint when creating, modify endpoint when editing.
        String url = address == null ? Api.add_address : Api.modify_address;
        Request request = NoHttp.createStringRequest(url, RequestMethod.POST);
        if (address != null) {
            // addressId is sent only in edit mode so the server knows which record to change.
            request.add("addressId",address.id);
        }
        // Sends the token from getToken as the Authorization header.
        request.addHeader("Authorization", getToken());
        request.add("addressArea",ssx);
        request.add("addressInfo",addrInfo);
        // defAddress is always 0 on both add and modify.
        request.add("defAddress",0);
        request.add("mobile",tel);
        request.add("userName",name);

        // Logs each parameter key with its first value (index 0).
        for (Object key : request.getParamKeyValues().keySet()) {
            MyUtils.log(key+":"+request.getParamKeyValues().getValue((String) key,0));
        }
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String json) {
                try {
                    JSONObject object = new JSONObject(json);
                    MyUtils.showToast(mActivity, object.getString("message"));
                    if (object.getInt("code") == 100) {
                        // Result code 91 with an empty Intent tells the caller that a save
                        // succeeded.
                        setResult(91,new Intent());
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                // Logs the HTTP response code and exception text, then shows a generic
                // network-failure toast.
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }
}
