/*
 * Collects a product review made of text, a 1–5 star rating and optional photos, and posts it to
 * the server. Each photo from a picker or camera result is uploaded at once by setImageData. On
 * success the server's file id is appended to ids and the local path to pathList, which feeds the
 * grid adapter. The adapter's delete callback removes the id at the reported index, so ids must
 * stay index-aligned with the images shown. Submitting joins ids with getImgIds and sends them
 * with the text, star level and goid, then returns the id extra with result code 0x11.
 */
package com.selnolin.onecardrun.activity.goods;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.adapter.ImageSelectAdapter;
import com.selnolin.onecardrun.dialog.DialogCallback;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.utils.MyUtils;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品评论
 */
public class GoodsRecomActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_fill_content;
    /**
     * Read from the launching intent in initData and handed back in the result intent after a
     * successful submit.
     */
    private String id;
    private String oid;
    /**
     * Sent as orderProductId with the comment.
     */
    private String goid;

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_recommend);
        setTitlePadding();
        setTitleText("评价");
    }

    @Override
    public void initViews() {
        TextView tv_righttext = (TextView) findViewById(R.id.tv_righttext);
        tv_righttext.setVisibility(View.VISIBLE);
        tv_righttext.setText("提交");
        tv_righttext.setTextColor(Color.parseColor("#00cc99"));
        // The title bar's right text acts as the submit button and is handled by the tv_righttext
        // case in onClick.
        tv_righttext.setOnClickListener(this);

        et_fill_content = (EditText) findViewById(R.id.et_fill_content);

        iv_star_1 = (ImageView) findViewById(R.id.iv_star_1);
        iv_star_2 = (ImageView) findViewById(R.id.iv_star_2);
        iv_star_3 = (ImageView) findViewById(R.id.iv_star_3);
        iv_star_4 = (ImageView) findViewById(R.id.iv_star_4);
        iv_star_5 = (ImageView) findViewById(R.id.iv_star_5);

        iv_star_1.setOnClickListener(this);
        iv_star_2.setOnClickListener(this);
        iv_star_3.setOnClickListener(this);
        iv_star_4.setOnClickListener(this);
        iv_star_5.setOnClickListener(this);

        GridView gv_images = (GridView) findViewById(R.id.gv_images);
        // The adapter is given pathList, the same list that setImageData appends to after each
        // successful upload.
        adapter = new ImageSelectAdapter(mActivity, pathList);
        gv_images.setAdapter(adapter);
        adapter.setCallBack(new DialogCallback() {
            @Override
            public void onCallBack(int position, Object... params) {
                // Position -1 marks a delete, and params[0] carries the index. intValue() forces
                // the remove(int) overload; remove(Object) with an Integer would never match
                // anything in a List<String>.
                if (position == -1) {//删除
                    ids.remove(((Integer) params[0]).intValue());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or camera can deliver no intent, and then there is nothing to read.
        if (data == null) return;
        // Request codes 233 and 666 are handled alike: both carry a SELECTED_PHOTOS list, and only
        // its first entry is uploaded.
        if (resultCode == RESULT_OK && (requestCode == 233 || requestCode == 666) && data != null) {
            ArrayList<String> list = data.getStringArrayListExtra("SELECTED_PHOTOS");
            setImageData(list.get(0));
        }

        // Request code 101 carries a single file path under the CAMEAR_PATH key.
        if (resultCode == RESULT_OK && requestCode == 101) {
            String imgPath = data.getStringExtra("CAMEAR_PATH");
            setImageData(imgPath);
        }
    }

    /**
     * Local paths of uploaded images, in upload order.
     */
    private List<String> pathList = new ArrayList<>();
    /**
     * Server file ids, one per successful upload, in the same order as pathList.
     */
    private List<String> ids = new ArrayList<>();
    private ImageSelectAdapter adapter;

    /**
     * Sends the image as a multipart POST with fileType "image" and the user's token. Both lists
     * change only when the response code is 100, so a failed or rejected upload leaves no entry in
     * either list.
     */
    private void setImageData(final String photo) {
        final Request<String> request = NoHttp.createStringRequest(Api.upload, RequestMethod.POST);
        request.addHeader("Authorization", getToken());
        request.add("file", new File(photo));
        request.add("fileType", "image");
        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getInt("code") == 100) {
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        ids.add(jsonData.optString("fileId"));
                        pathList.add(photo);
                        adapter.setData(pathList);
                        adapter.notifyDataSetChanged();
                    } else {
                        MyUtils.showToast(mActivity, jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                // On a transport failure, the status code and exception are logged and a
                // network-error toast is shown; neither list changes.
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }


    @Override
    public void initData() {
        // These extras are read once here and used later by onClick and the submit callback.
        id = getIntent().getStringExtra("id");
        oid = getIntent().getStringExtra("oid");
        goid = getIntent().getStringExtra("goid");
    }

    private ImageView iv_star_1, iv_star_2, iv_star_3, iv_star_4, iv_star_5;
    /**
     * Defaults to 5. setStar is not called at startup, so the icons begin as the layout defines
     * them.
     */
    private int star = 5;

    /**
     * Fills the first star icons with star2 and leaves the rest as star. For example, star = 3
     * gives icons 1–3 star2 and icons 4–5 star.
     */
    private void setStar() {
        iv_star_1.setImageResource(star > 0 ? R.mipmap.star2 : R.mipmap.star);
        iv_star_2.setImageResource(star > 1 ? R.mipmap.star2 : R.mipmap.star);
        iv_star_3.setImageResource(star > 2 ? R.mipmap.star2 : R.mipmap.star);
        iv_star_4.setImageResource(star > 3 ? R.mipmap.star2 : R.mipmap.star);
        iv_star_5.setImageResource(star > 4 ? R.mipmap.star2 : R.mipmap.star);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_star_1:
                star = 1;
                setStar();
                break;

            case R.id.iv_star_2:
                star = 2;
                setStar();
                break;

            case R.id.iv_star_3:
                star = 3;
                setStar();
                break;

            case R.id.iv_star_4:
                star = 4;
                setStar();
                break;

            case R.id.iv_star_5:
                star = 5;
                setStar();
                break;

            case R.id.tv_righttext:
                // Blank or whitespace-only content stops the submit before any request is made.
                if (TextUtils.isEmpty(et_fill_content.getText().toString().trim())) {
                    MyUtils.showToast(mActivity, "请输入您的评论内容！");
                    return;
                }
                Request<String> request = NoHttp.createStringRequest(Api.add_comment, RequestMethod.POST);
                request.addHeader("Authorization", getToken());
                request.add("content", et_fill_content.getText().toString().trim());
                // An empty string is sent when no photos were uploaded.
                request.add("fileIds", getImgIds());
                request.add("orderProductId", goid);
                request.add("starLevel", star);
                CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
                    @Override
                    public void onSucceed(int what, String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getInt("code") == 100) {
                                MyUtils.showToast(mActivity, "提交成功！");
                                // The caller can use result code 0x11 and the id extra to tell
                                // which review was submitted.
                                setResult(0x11, new Intent().putExtra("id", id));
                                finish();
                            } else {
                                MyUtils.showToast(mActivity, jsonObject.optString("message"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailed(int what, Response<String> response) {
                        MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                        MyUtils.showToast(mActivity, "网络访问失败，请检查网络. ");
                    }
                }, true);

                break;

        }
    }

    /**
     * Joins ids with commas, adding a separator only once the builder is non-empty. For example,
     * ["a","b","c"] gives "a,b,c", one id gives just that id, and an empty list gives "".
     */
    private String getImgIds() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(ids.get(i));
        }
        return sb.toString();
    }
}
