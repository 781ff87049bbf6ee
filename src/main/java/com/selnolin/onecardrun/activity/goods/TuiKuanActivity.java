/*
 * Collects a refund reason and optional photo evidence for an order and submits them as a refund
 * request. Photos come back from picker or camera activities through onActivityResult and are
 * uploaded one at a time by setImageData. Each successful upload appends the server's file id to
 * ids and the local path to pathList in the same step, so both lists stay index-aligned with the
 * grid adapter. Tapping the title bar's right-hand text sends the order id from the launching
 * intent, the comma-joined file ids and the trimmed reason. A success posts a MessageEvent and
 * closes the screen.
 */
package com.selnolin.onecardrun.activity.goods;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.adapter.ImageSelectAdapter;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.domin.MessageEvent;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.SpUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class TuiKuanActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Local paths shown in the grid, position for position with ids.
     */
    private List<String> pathList = new ArrayList<>();//图片路径集合
    /**
     * Appended only after a successful upload, together with pathList, so index i here belongs to
     * the image at index i there.
     */
    private List<String> ids = new ArrayList<>();//图片id集合
    private ImageSelectAdapter adapter;
    private EditText et_fill_content;
    /**
     * Order id read from the launching intent in initData and sent as orderId on submit.
     */
    private String id;

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_tuikuan);
        setTitlePadding();
        setTitleText("我要退款");

        // The shared title bar's right-hand text acts as the submit button, and its clicks land in
        // onClick.
        TextView tv_righttext = (TextView) findViewById(R.id.tv_righttext);
        tv_righttext.setVisibility(View.VISIBLE);
        tv_righttext.setText("提交");
        tv_righttext.setOnClickListener(this);
        tv_righttext.setTextColor(ContextCompat.getColor(mActivity, R.color.themeColor));
    }

    @Override
    public void initViews() {
        et_fill_content = (EditText) findViewById(R.id.et_fill_content);

        GridView gv_images = (GridView) findViewById(R.id.gv_images);
        adapter = new ImageSelectAdapter(mActivity, pathList);
        gv_images.setAdapter(adapter);
        adapter.setCallBack(new DialogCallback() {

            @Override
            public void onCallBack(int flag, Object... value) {
                // Flag -1 reports a removal from the grid. Dropping the same position from ids
                // keeps the two lists aligned, so a removed photo's file id is not submitted.
                if (flag == -1) {
                    // value[0] is the position of the removed image
                    ids.remove(((Integer) value[0]).intValue());
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or camera can return no intent, and stopping here avoids reading
        // extras from null.
        if (data == null) {
            return;
        }
        //从相册来
        if (resultCode == RESULT_OK) {
            // Request codes 233 and 666 are handled alike. Only the first entry of SELECTED_PHOTOS
            // is uploaded, so each return adds at most one image.
            if (requestCode == 233
                    || requestCode == 666) {
                if (data != null) {
                    List<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                    setImageData(photos.get(0));
                }
            }
        }
        //拍照
        if (resultCode == RESULT_OK && requestCode == 101) {
            // The camera returns a single path, which is uploaded the same way as a picked photo.
            String path = data.getStringExtra("CAMEAR_PATH");
            setImageData(path);
        }
    }

    /**
     * Uploads one image as the multipart field file with fileType image, using the stored user_id
     * as the Authorization header. Only on code 100 are the returned data.fileId and the local
     * path appended together and the adapter refreshed. Any other code shows the server message
     * and leaves both lists unchanged, and a network failure only logs and toasts.
     */
    private void setImageData(final String photo) {
        Request<String> request = NoHttp.createStringRequest(Api.upload, RequestMethod.POST);
        request.addHeader("Authorization", SpUtils.getString(mActivity, "user_id", ""));
        request.add("file", new File(photo));
        request.add("fileType", "image");//文件类型

        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getInt("code") == 100) {
                        ids.add(obj.getJSONObject("data").optString("fileId"));
                        pathList.add(photo);
                        adapter.setData(pathList);
                        adapter.notifyDataSetChanged();
                    } else {
                        MyUtils.showToast(mActivity, obj.getString("message"));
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
    public void initData() {
        id = getIntent().getStringExtra("id");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_star_1:
            case R.id.tv_righttext:
                // An empty or whitespace-only reason blocks submission. Photos are optional, so
                // with no uploads fileIds is sent as an empty string.
                if (TextUtils.isEmpty(et_fill_content.getText().toString().trim())) {
                    MyUtils.showToast(mActivity, "请输入退款原因");
                    return;
                }
                Request<String> request = NoHttp.createStringRequest(Api.order_apply_refund, RequestMethod.POST);
                request.addHeader("Authorization", SpUtils.getString(mActivity, "user_id", ""));
                request.add("orderId", id);
                request.add("fileIds", getImgIds());
                request.add("reason", et_fill_content.getText().toString().trim());
                CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
                    @Override
                    public void onSucceed(int what, String response) {
                        try {
                            JSONObject obj = new JSONObject(response);
                            // The server message is shown whatever the code. Only code 100 posts
                            // MessageEvent(8) to subscribers on the default EventBus and then
                            // closes this screen.
                            MyUtils.showToast(mActivity, obj.optString("message"));
                            if (obj.getInt("code") == 100) {
                                EventBus.getDefault().post(new MessageEvent(8));
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailed(int what, Response response) {
                        MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                        MyUtils.showToast(mActivity, "网络访问失败，请检查网络. ");
                    }
                }, true);
                break;
        }
    }

    /**
     * Joins ids with commas, adding a separator only once the buffer already holds text. For
     * example, ["12","34"] gives "12,34", a single id gives "12", and no ids gives the empty
     * string. An empty first id adds nothing, so ["","34"] also yields "34".
     */
    private String getImgIds() {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (buffer.length() > 0) {
                buffer.append(",");
            }
            buffer.append(ids.get(i));
        }
        return buffer.toString();
    }

}
