/*
 * Robolectric tests of the Mine tab's profile header, the profile editor's nickname and picked
 * avatar, the login check on saving, and the change-mobile screen with its SMS code and its local
 * and server-side refusals. Each test drives real activities through Host helpers, which also
 * reach a server through calls such as Host.logIn and Host.newUser. The tests reuse the typing,
 * text and SMS-code helpers from LoginJobsTest. Results are checked in toasts, in view text and in
 * the Name, mobile and ava keys that SpUtils keeps in shared preferences.
 */
package com.selnolin.onecardrun.account;

import static com.selnolin.onecardrun.account.LoginJobsTest.getCode;
import static com.selnolin.onecardrun.account.LoginJobsTest.text;
import static com.selnolin.onecardrun.account.LoginJobsTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.selnolin.onecardrun.Host;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.MainActivity;
import com.selnolin.onecardrun.activity.mine.EditUserInfoActivity;
import com.selnolin.onecardrun.activity.mine.FixPhoneActivity;
import com.selnolin.onecardrun.utils.SpUtils;
import com.selnolin.onecardrun.widget.EditTextLinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import me.iwf.photopicker.PhotoPickerActivity;

/** The Mine header and the profile editor: nickname, avatar and mobile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /** A logged-in user on Main's Mine tab. */
    static MainActivity mineTab(String mobile) {
        // The login must come before MainActivity starts, because the logout test in
        // SettingsJobsTest shows that ll_tab5 opens the login screen, rather than the Mine tab,
        // when no one is logged in.
        Host.logIn(mobile);
        MainActivity main = Host.start(MainActivity.class);
        Host.click(main, R.id.ll_tab5);
        return main;
    }

    @Test
    public void mineHeaderShowsTheProfileFromMineInfo() {
        String mobile = Host.newUser();
        Host.logIn(mobile);
        // Removing the three cached profile keys after login means the assertions below can only
        // pass if the Mine tab fetched and stored them itself.
        SpUtils.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove("Name").remove("mobile").remove("ava").commit();
        MainActivity main = Host.start(MainActivity.class);
        Host.click(main, R.id.ll_tab5);
        // For an 11-digit mobile such as 13800138000, substring(7) keeps the last four digits, so
        // a new user's header is expected to read 用户8000.
        Host.waitForText(main, "用户" + mobile.substring(7));
        assertEquals(mobile, SpUtils.getString(main, "mobile", ""));
        assertTrue(SpUtils.getString(main, "ava", "").endsWith("/img/avatar.png"));
    }

    @Test
    public void nicknameAndPickedAvatarAreSaved() throws Exception {
        MainActivity main = mineTab(Host.newUser());
        Host.click(main, R.id.ll_ava);
        EditUserInfoActivity edit = Host.next(main);
        Host.click(edit, R.id.ll_user_info_avatar);
        // Robolectric records the picker intent instead of launching it, so the test answers it
        // itself below with a made-up selection.
        Intent picker = shadowOf(edit).getNextStartedActivity();
        assertEquals(PhotoPickerActivity.class.getName(), picker.getComponent().getClassName());
        // An 8x8 PNG is written to the app's files directory so the picked path is a real file
        // whose bytes can be compared with the upload at the end.
        File photo = new File(edit.getFilesDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getPath());
        // The result is sent under the SELECTED_PHOTOS extra as if that one photo had been chosen,
        // which is what sets off the editor's upload.
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("SELECTED_PHOTOS", picked));
        // Saving waits until the editor's fileUrl field, read through LoginJobsTest.field, holds
        // the uploaded URL, since that URL is what later lands in ava.
        Host.waitFor("upload", () -> !LoginJobsTest.field(edit, "fileUrl").isEmpty());
        ((EditTextLinearLayout) edit.findViewById(R.id.et_nickname)).setText("  新昵称  ");
        // The nickname was typed with leading and trailing spaces, so expecting 新昵称 in Name checks
        // that saving trims it.
        Host.click(edit, R.id.tv_righttext);
        Host.waitFor("save", edit::isFinishing);
        assertEquals("修改成功", Host.toast());
        assertEquals("新昵称", SpUtils.getString(edit, "Name", ""));
        String ava = SpUtils.getString(edit, "ava", "");
        assertEquals(LoginJobsTest.field(edit, "fileUrl"), ava);
        // Downloading the saved avatar URL and comparing its bytes with the local PNG checks that
        // the server stored the picked file unchanged.
        try (InputStream in = new URL(ava).openStream()) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void profileIsNotSavedWithoutALogin() {
        // The editor is started with no Host.logIn, so saving must stop at the 请先登录 toast and
        // leave the activity open.
        EditUserInfoActivity edit = Host.start(EditUserInfoActivity.class);
        Host.click(edit, R.id.tv_righttext);
        Host.waitForToast("请先登录");
        assertTrue(!edit.isFinishing());
    }

    @Test
    public void mobileIsChangedBySmsAndShownBack() {
        MainActivity main = mineTab(Host.newUser());
        Host.click(main, R.id.ll_ava);
        EditUserInfoActivity edit = Host.next(main);
        Host.click(edit, R.id.ll_change_mobile);
        FixPhoneActivity fix = Host.next(edit);
        String mobile = Host.freshMobile();
        // The save below succeeds with 123456 as the current password, so that is the password a
        // new user has here.
        type(fix, R.id.et_pwd, "123456");
        type(fix, R.id.et_new_phone, mobile);
        type(fix, R.id.et_verify_code, getCode(fix, R.id.tv_findPwd_yzm, mobile));
        Host.click(fix, R.id.btn_findPwd);
        Host.waitFor("modify mobile", fix::isFinishing);
        assertEquals("修改成功！", Host.toast());
        // Robolectric does not carry a result from one activity back to another, so
        // FixPhoneActivity's result code is handed to the editor by hand, and the editor is then
        // expected to show the new mobile.
        shadowOf(edit).receiveResult(new Intent(edit, FixPhoneActivity.class), shadowOf(fix).getResultCode(), null);
        assertEquals(mobile, text(edit, R.id.tv_mobile));
        // Logging in with the new mobile checks that the account moved to it on the server.
        Host.logIn(mobile);
    }

    @Test
    public void fixPhoneChecksItsFieldsAndShowsTheServersRefusals() {
        Host.logIn(Host.newUser());
        FixPhoneActivity fix = Host.start(FixPhoneActivity.class);
        // With the new-phone field empty, asking for a code is refused on the device.
        Host.click(fix, R.id.tv_findPwd_yzm);
        assertEquals("请输入新手机号码!", Host.toast());
        // 1380013800a has 11 characters but contains a letter, so it fails the format check rather
        // than the empty check.
        type(fix, R.id.et_new_phone, "1380013800a");
        Host.click(fix, R.id.tv_findPwd_yzm);
        assertEquals("手机号码格式错误!", Host.toast());
        type(fix, R.id.et_new_phone, "13800138000");
        Host.click(fix, R.id.tv_findPwd_yzm);
        // 13800138000 is taken as already registered, so the server refuses to send it a code.
        Host.waitForToast("该手机号已注册");

        String mobile = Host.freshMobile();
        type(fix, R.id.et_new_phone, mobile);
        String code = getCode(fix, R.id.tv_findPwd_yzm, mobile);
        Host.click(fix, R.id.btn_findPwd);
        // The code was fetched but not typed, so submitting stops at the empty-code check before
        // any request.
        assertEquals("请输入验证码", Host.toast());
        type(fix, R.id.et_verify_code, code + "9");
        // The code was sent to one mobile and the field now holds another, so the screen refuses
        // with 手机号与验证码不匹配, showing that it remembers which mobile got the code.
        type(fix, R.id.et_new_phone, Host.freshMobile());
        Host.click(fix, R.id.btn_findPwd);
        assertEquals("手机号与验证码不匹配", Host.toast());
        // Back on the right mobile, the appended 9 leaves a wrong code that only the server can
        // detect, hence waitForToast.
        type(fix, R.id.et_new_phone, mobile);
        type(fix, R.id.et_pwd, "123456");
        Host.click(fix, R.id.btn_findPwd);
        Host.waitForToast("验证码错误");
        // With the right code and the password wrong1, the server answers 密码错误 instead.
        type(fix, R.id.et_verify_code, code);
        type(fix, R.id.et_pwd, "wrong1");
        Host.click(fix, R.id.btn_findPwd);
        Host.waitForToast("密码错误");
        // Clearing the mobile last shows that the empty-mobile check also runs on submit, and the
        // final assertion shows that none of these refusals closed the screen.
        type(fix, R.id.et_new_phone, "");
        Host.click(fix, R.id.btn_findPwd);
        assertEquals("请输入新手机号", Host.toast());
        assertTrue(!fix.isFinishing());
    }
}
