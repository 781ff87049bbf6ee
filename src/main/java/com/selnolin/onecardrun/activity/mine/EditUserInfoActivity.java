/*
 * Edits the user's profile: avatar, nickname and mobile, with a birthday picker. initData fills
 * the views from cached shared-preference values. Picking an avatar runs PhotoPicker;
 * onActivityResult hands the chosen path to setImageData, which uploads it and keeps the returned
 * fileUrl. Saving sends the nickname, plus fileUrl if an upload succeeded, to Api.updateMine,
 * writes the returned values back to preferences and closes the screen. The birthday picker only
 * updates the text view, because updateInfo does not send it.
 */
package com.selnolin.onecardrun.activity.mine;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.framework.BaseActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.nohttp.CallServer;
import com.selnolin.onecardrun.nohttp.HttpListener;
import com.selnolin.onecardrun.utils.MyUtils;
import com.selnolin.onecardrun.utils.PickerUtils;
import com.selnolin.onecardrun.utils.SpUtils;
import com.selnolin.onecardrun.widget.EditTextLinearLayout;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.iwf.photopicker.PhotoPicker;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserInfoActivity extends BaseActivity implements View.OnClickListener {
    private ImageView iv_user_info_avatar;

    private EditTextLinearLayout et_nickname;
    private TextView tv_gender, tv_mobile, tv_birthday;

    private File imgFile;
    /**
     * Server URL of the last successful upload; it stays empty until one succeeds and decides
     * whether updateInfo includes an avatar.
     */
    private String fileUrl = "";

    @Override
    public void onCreateThisActivity() {
        setContentView(R.layout.activity_userinfo);
        setTitlePadding();
        setTitleText("个人资料");

        TextView tv_righttext = (TextView) findViewById(R.id.tv_righttext);
        tv_righttext.setText("保存");
        tv_righttext.setVisibility(View.VISIBLE);
        tv_righttext.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        findViewById(R.id.ll_user_info_avatar).setOnClickListener(this);
        findViewById(R.id.ll_contact).setOnClickListener(this);
        findViewById(R.id.ll_gender).setOnClickListener(this);
        findViewById(R.id.ll_birthday).setOnClickListener(this);
        findViewById(R.id.ll_change_mobile).setOnClickListener(this);

        iv_user_info_avatar = (ImageView) findViewById(R.id.iv_user_info_avatar);
        tv_gender = (TextView) findViewById(R.id.tv_gender);
        tv_mobile = (TextView) findViewById(R.id.tv_mobile);
        tv_birthday = (TextView) findViewById(R.id.tv_birthday);

        tv_mobile = (TextView) findViewById(R.id.tv_mobile);

        et_nickname = (EditTextLinearLayout) findViewById(R.id.et_nickname);
        et_nickname.setHint("请输入昵称");
        et_nickname.et_edit.setGravity(Gravity.RIGHT);
        // Nicknames are capped at 11 characters.
        et_nickname.setMaxLength(11);
    }

    @Override
    public void initData() {
        String ava = SpUtils.getString(mActivity, "ava", "");
        // Cached avatars may be relative paths; for example "/a.png" becomes Api.IP + "/a.png",
        // while values that already start with http load as-is.
        if (!ava.startsWith("http")) ava = Api.IP + ava;

        // The default icon shows while loading and whenever the URL fails.
        Glide.with(mActivity).load(ava)
                .apply(new RequestOptions()
                        .placeholder(R.mipmap.icon_moren)
                        .error(R.mipmap.icon_moren))
                .into(iv_user_info_avatar);

        et_nickname.setText(SpUtils.getString(mActivity, "Name", ""));
        tv_mobile.setText(SpUtils.getString(mActivity, "mobile", ""));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_user_info_avatar:
                selectPic();
                break;
            case R.id.ll_birthday:
                new PickerUtils(mActivity, new PickerUtils.onBackDateListener() {
                    @Override
                    public void getDate(Date date) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        String time = sdf.format(date);
                        tv_birthday.setText(time);
                    }
                }).getDate("选择生日");
                break;
            case R.id.tv_righttext:
                updateInfo();
                break;
            case R.id.ll_change_mobile:
                // The result handler ignores this request code; it re-reads the mobile number from
                // preferences on every result.
                startActivityForResult(new Intent(mActivity, FixPhoneActivity.class), 0x27);
                break;
        }
    }

    public void updateInfo() {
        Request<String> request = NoHttp.createStringRequest(Api.updateMine, RequestMethod.POST);
        // The Authorization header carries the stored user_id value; setImageData sends the same
        // header.
        request.addHeader("Authorization", SpUtils.getString(mActivity, "user_id", ""));
        JSONObject mObject = new JSONObject();
        try {
            mObject.put("nickName", et_nickname.getText().trim());
            // The avatar key is omitted unless an upload succeeded on this screen, so a
            // nickname-only save sends just nickName.
            if (!TextUtils.isEmpty(fileUrl))
                mObject.put("avatar", fileUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole JSON object travels as one form field named params instead of separate fields.
        request.add("params", mObject.toString());

        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    showMessage(object.optString("message"));
                    if (object.getInt("code") == 100) {
                        JSONObject mObject = object.getJSONObject("data");
                        // The returned avatar and nickName overwrite the cached keys that initData
                        // and other screens read; commit writes synchronously before finish closes
                        // the activity.
                        SpUtils.getDefaultSharedPreferences(mActivity).edit()
                                .putString("ava", mObject.optString("avatar"))
                                .putString("Name", mObject.optString("nickName"))
                                .commit();
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This runs before the null check so the mobile shown is refreshed even when the returning
        // activity supplies no Intent.
        tv_mobile.setText(SpUtils.getString(mActivity, "mobile", ""));
        if (data == null) return;
        // 233 / 666: photo picker results
        if (resultCode == RESULT_OK && (requestCode == 666 || requestCode == 233)) {
            if (data != null) {
                ArrayList<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                // selectPic limits selection to one photo, so index 0 holds the only chosen image.
                setImageData(photos.get(0));
            }
        }
        if (resultCode == RESULT_OK && requestCode == 0x65) {
            // The camera result is read from the extra key spelled CAMEAR_PATH.
            String imgPath = data.getStringExtra("CAMEAR_PATH");
            setImageData(imgPath);
        }
    }

    /**
     * Uploads the local image as the file field with fileType image. Only on code 100 does it
     * record fileUrl for the later save and show the local file, so a failed upload leaves both
     * the old avatar and fileUrl in place.
     */
    private void setImageData(final String imgPath) {
        Request<String> request = NoHttp.createStringRequest(Api.upload, RequestMethod.POST);
        request.addHeader("Authorization", SpUtils.getString(mActivity, "user_id", ""));
        request.add("file", new File(imgPath));
        request.add("fileType", "image");

        CallServer.getRequestInstance().add(mActivity, request, new HttpListener() {
            @Override
            public void onSucceed(int what, String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getInt("code") == 100) {
                        fileUrl = object.getJSONObject("data").optString("fileUrl");

                        Glide.with(mActivity).load(new File(imgPath))
                                .into(iv_user_info_avatar);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int what, Response<String> response) {
                MyUtils.log("失败 返回的:" + response.responseCode() + "\n数据：：" + response.getException().toString());
                MyUtils.showToast(mActivity, "网络访问失败，请检查网络");
            }
        }, true);
    }

    public void selectPic() {
        // Allows a single image with a camera option and no preview, cropped to a 1:1 square with
        // themed crop-screen colours.
        PhotoPicker.builder()
                .setPhotoCount(1)
                .setPreviewEnabled(false)
                .setShowCamera(true)
                .setCrop(true)
                .setCropXY(1, 1)
                .setCropColors(R.color.cut_title, R.color.cut_status)
                .start(mActivity);
    }
}
