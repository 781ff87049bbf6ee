/*
 * Shows a tab with three grids: bank services, convenience services and government services.
 * initViews finds the grids and sets their tap handlers. initData then fetches the page once with
 * a GET, parses the three arrays under "data" into menu lists, and gives each grid an adapter
 * built on its list. A bank item whose isOpen flag is set opens InfoActivity with its content; any
 * other tap shows a FunctionUnuseDialog.
 */
package com.selnolin.onecardrun.fragment;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.life.InfoActivity;
import com.selnolin.onecardrun.adapter.BankInfoAdapter;
import com.selnolin.onecardrun.adapter.ServiceCateAdapter;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.dialog.FunctionUnuseDialog;
import com.selnolin.onecardrun.domin.OrderMenu;
import com.selnolin.onecardrun.framework.BaseFragment;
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

public class Fragment4 extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * The grids get no adapter until initData's response arrives, so they stay empty until then.
     */
    private GridView lv_bank_list, lv_life_service, lv_g_service;

    /**
     * These lists are replaced, not filled, when a response arrives, and the replacement lists are
     * what the new adapters are built on.
     */
    private List<OrderMenu> bankList = new ArrayList<>();
    private List<OrderMenu> lifeMenuList = new ArrayList<>();
    private List<OrderMenu> gCateList = new ArrayList<>();

    @Override
    public View onCreateThisFragment(LayoutInflater inflater, ViewGroup container) {
        return View.inflate(context, R.layout.fragment_4, null);
    }

    @Override
    public void initViews(View view) {
        setTitlePadding();
        view.findViewById(R.id.iv_back).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.tv_title)).setText("生活");

        lv_bank_list = (GridView) view.findViewById(R.id.lv_bank_list);
        // position indexes bankList directly, which holds because this grid's adapter is built
        // from the same bankList that initData assigned.
        lv_bank_list.setOnItemClickListener((parent, localView, position, id) -> {
            if (bankList.get(position).isOpen)
                startActivity(new Intent(context, InfoActivity.class)
                        .putExtra("content", bankList.get(position).content));
            else {
                // The callback is empty, so closing the dialog triggers nothing else.
                new FunctionUnuseDialog(context, new DialogCallback() {
                    @Override
                    public void onCallBack(int index, Object... str) {
                    }
                }).showDialog();
            }
        });

        lv_life_service = (GridView) view.findViewById(R.id.lv_life_service);
        // Both service grids share onItemClick, which ignores the position, so every item in them
        // behaves the same.
        lv_life_service.setOnItemClickListener(this);

        lv_g_service = (GridView) view.findViewById(R.id.lv_g_service);
        lv_g_service.setOnItemClickListener(this);
    }

    @Override
    public void initData() {
        // A plain GET with no parameters and no Authorization header, unlike the user-specific
        // requests in the other fragments.
        Request<String> request = NoHttp.createStringRequest(Api.life_page, RequestMethod.GET);
        CallServer.getRequestInstance().add(context, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // Only code 100 counts as success; any other code shows the server's message,
                    // and the grids keep whatever adapters they already had.
                    if (object.getInt("code") == 100) {
                        JSONObject jsonObject = object.getJSONObject("data");

                        // All three arrays are read before any list is assigned, so a missing key
                        // throws JSONException before any list or adapter changes.
                        JSONArray bankArray = jsonObject.getJSONArray("bankService");
                        JSONArray liveArray = jsonObject.getJSONArray("liveService");
                        JSONArray governmentArray = jsonObject.getJSONArray("governmentService");
                        bankList = ParseProtocol.parseService(bankArray);
                        lifeMenuList = ParseProtocol.parseService(liveArray);
                        gCateList = ParseProtocol.parseService(governmentArray);

                        // New adapters are created instead of calling notifyDataSetChanged,
                        // because the lists were reassigned and old adapters would still hold the
                        // old lists.
                        lv_bank_list.setAdapter(new BankInfoAdapter(context, bankList));
                        lv_life_service.setAdapter(new ServiceCateAdapter(context, lifeMenuList));//便民
                        lv_g_service.setAdapter(new ServiceCateAdapter(context, gCateList));//政务
                    } else {
                        MyUtils.showToast(context, object.getString("message"));
                    }
                } catch (JSONException e) {
                    // Malformed JSON is only printed; the user sees no message and the grids stay
                    // unchanged.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(context, "网络访问失败，请检查网络");
            }
        }, true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null callback is passed, so the dialog reports nothing back to this fragment.
        new FunctionUnuseDialog(context, null).showDialog();
    }
}
