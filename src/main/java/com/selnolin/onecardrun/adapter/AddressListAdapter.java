/*
 * Shows the user's saved addresses and lets them edit one, delete one or make one the default.
 * Each row is bound in initItemData, which sets up three click targets: edit opens
 * AddNewAddressActivity for a result, delete asks through Sure2DeleteAddressDialog before calling
 * deleteAddress, and set-default calls setDefaultAddress. Both network calls send the saved
 * user_id as the Authorization header. Both report success only through clickListener and never
 * change datas, so the list changes only when the caller supplies new data.
 */
package com.selnolin.onecardrun.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.mine.AddNewAddressActivity;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.dialog.Sure2DeleteAddressDialog;
import com.selnolin.onecardrun.domin.Address;
import com.selnolin.onecardrun.framework.BaseViewHolder;
import com.selnolin.onecardrun.framework.MyBaseAdapter;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.SpUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressListAdapter extends MyBaseAdapter<Address> {
    /**
     * Receives the outcome of server changes. It gets onCallBack(1, id) after a delete answered
     * with code 100, and onCallBack(0) after a default change answered with code 100. It must be
     * non-null, because both success paths call it without a check.
     */
    private DialogCallback clickListener;

    public AddressListAdapter(Context ctx, List<Address> datas, DialogCallback clickListener) {
        super(ctx, datas);
        this.clickListener = clickListener;
    }

    @Override
    public BaseViewHolder createViewHolder() {
        return new AddressViewHolder();
    }

    @Override
    public void initItemView(BaseViewHolder holder, View v) {
        final AddressViewHolder h = (AddressViewHolder) holder;
        h.tv_name_phone = v.findViewById(R.id.tv_name_phone);
        h.tv_address_desc = v.findViewById(R.id.tv_address_desc);
        h.ll_set_default = v.findViewById(R.id.ll_set_default);
        h.iv_default = v.findViewById(R.id.iv_default);
        h.tv_default_text = v.findViewById(R.id.tv_default_text);
        h.ll_address_edit = v.findViewById(R.id.ll_address_edit);
        h.ll_address_delete = v.findViewById(R.id.ll_address_delete);
    }

    @Override
    public void initItemData(BaseViewHolder holder, final int position) {
        final AddressViewHolder h = (AddressViewHolder) holder;
        final Address address = datas.get(position);
        h.tv_name_phone.setText(address.person + "  " + address.tel);
        h.tv_address_desc.setText(address.ssx + address.address);
        // The default row shows the selected icon, and its set-default area does nothing when
        // clicked. Setting the listener to null also drops a listener left from an earlier
        // binding, in case this row view is bound again for another address.
        if (address.isDefault) {
            h.iv_default.setImageResource(R.mipmap.select);
            h.tv_default_text.setText("默认地址");
            h.ll_set_default.setOnClickListener(null);
        } else {
            h.iv_default.setImageResource(R.mipmap.noselect);
            h.tv_default_text.setText("设为默认地址");
            h.ll_set_default.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDefaultAddress(address);
                }
            });
        }

        // The cast needs ctx to be an Activity, or the click throws ClassCastException. The result
        // goes to that Activity's onActivityResult under request code 91, not to this adapter.
        h.ll_address_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) ctx).startActivityForResult(new Intent(ctx, AddNewAddressActivity.class)
                        .putExtra("data", address), 91);
            }
        });

        h.ll_address_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent until the user confirms. The dialog callback ignores its pos and
                // objects arguments and always deletes by this row's address id.
                new Sure2DeleteAddressDialog(ctx, new DialogCallback() {
                    @Override
                    public void onCallBack(int pos, Object... objects) {
                        deleteAddress(address.id);
                    }
                }).showDialog();
            }
        });
    }

    /**
     * Sends a GET carrying the id as addressId. The server's message is toasted whatever the code,
     * and only code 100 notifies clickListener with the deleted id. If the body does not parse, or
     * has no message or code field, the JSONException branch runs and only prints the trace.
     */
    private void deleteAddress(final String id) {
        Request<String> request = NoHttp.createStringRequest(Api.del_address, RequestMethod.GET);
        request.addHeader("Authorization", SpUtils.getString(ctx, "user_id", ""));
        request.add("addressId", id);
        CallServer.getRequestInstance().add(ctx, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    MyUtils.showToast(ctx, object.getString("message"));
                    if (object.getInt("code") == 100) {
                        clickListener.onCallBack(1, id);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                // Logs the HTTP status and the exception, then shows a generic network-failure
                // toast. clickListener is not called, so the caller keeps its list as it was.
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n" + "数据：：" + response.getException().toString());
                MyUtils.showToast(ctx, "网络访问失败，请检查网络");
            }
        }, true);
    }

    /**
     * Posts every field of the address back with defAddress set to 1, so the server gets the
     * current area, detail, phone and name unchanged along with the new flag. On code 100 the
     * caller gets onCallBack(0); isDefault is never flipped here.
     */
    private void setDefaultAddress(final Address address) {
        Request<String> request = NoHttp.createStringRequest(Api.modify_address, RequestMethod.POST);
        request.addHeader("Authorization", SpUtils.getString(ctx, "user_id", ""));
        request.add("addressId", address.id);
        request.add("addressArea", address.ssx);
        request.add("addressInfo", address.address);
        request.add("defAddress", 1);
        request.add("mobile", address.tel);
        request.add("userName", address.person);
        CallServer.getRequestInstance().add(ctx, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    MyUtils.showToast(ctx, object.getString("message"));
                    if (object.getInt("code") == 100) {
                        clickListener.onCallBack(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n" + "数据：：" + response.getException().toString());
                MyUtils.showToast(ctx, "网络访问失败，请检查网络");
            }
        }, true);
    }

    @Override
    public View getItemView() {
        return View.inflate(ctx, R.layout.listview_address_list, null);
    }

    /**
     * Holds the row views found once in initItemView, so initItemData only has to set text, images
     * and listeners.
     */
    private class AddressViewHolder extends BaseViewHolder {

        TextView tv_name_phone, tv_address_desc, tv_default_text;
        LinearLayout ll_set_default, ll_address_edit, ll_address_delete;
        ImageView iv_default;
    }
}
