/*
 * Robolectric tests of the address book reached from Mine: adding an address with the area picker,
 * editing it, making one the default, deleting, the pick mode used to choose an address, and the
 * form's field checks. Every test logs in as a new user, and the last test finds that user's
 * server list empty. Helpers add addresses straight through Api.add_address, fill the form's
 * EditTextLinearLayout fields and turn the picker wheels. Rows and screens come from MineJobsTest
 * helpers. Results are read from toasts, screen text, dialogs and the list's result intent.
 */
package com.selnolin.onecardrun.mine;

import static com.selnolin.onecardrun.mine.MineJobsTest.back;
import static com.selnolin.onecardrun.mine.MineJobsTest.fromMine;
import static com.selnolin.onecardrun.mine.MineJobsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.selnolin.onecardrun.Host;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.mine.AddNewAddressActivity;
import com.selnolin.onecardrun.activity.mine.MyAddressActivity;
import com.selnolin.onecardrun.net.Api;
import com.selnolin.onecardrun.widget.EditTextLinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Mine, then 我的地址: the address book and its pick mode. */
@RunWith(RobolectricTestRunner.class)
public class AddressJobsTest {

    @Before
    public void logIn() {
        Host.logIn(Host.newUser());
    }

    /**
     * Sets all three fields on each call, so every case overwrites what the previous case typed.
     */
    private static void fill(AddNewAddressActivity add, String name, String mobile, String detail) {
        ((EditTextLinearLayout) add.findViewById(R.id.et_name)).setText(name);
        ((EditTextLinearLayout) add.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditTextLinearLayout) add.findViewById(R.id.et_address)).setText(detail);
    }

    private static String text(AddNewAddressActivity add, int id) {
        return ((EditTextLinearLayout) add.findViewById(id)).getText();
    }

    /** Opens the area picker once the areas are in, turns each wheel to the given row and confirms. */
    private static void pickArea(AddNewAddressActivity add, int... rows) {
        // The areas arrive asynchronously, so the area row is tapped again on each check until a
        // tap brings up an AlertDialog.
        Host.waitFor("the area picker", () -> {
            Host.click(add, R.id.ll_select_area);
            return Host.dialog() instanceof AlertDialog;
        });
        // Wheels are collected in view order, so rows[0] turns the first wheel, rows[1] the
        // second, and so on; with no rows the picker is confirmed on its current values.
        List<NumberPicker> wheels = new ArrayList<>();
        wheels(Host.dialog().getWindow().getDecorView(), wheels);
        try {
            // setValueInternal is NumberPicker's private setter; passing true asks it to notify
            // the value-change listener as a user's scroll would, so the dependent wheels can
            // update.
            Method turn = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
            turn.setAccessible(true);
            for (int i = 0; i < rows.length; i++) turn.invoke(wheels.get(i), rows[i], true);
        } catch (ReflectiveOperationException e) {
            // A missing or failing reflective call fails the test as an assertion instead of a
            // checked exception.
            throw new AssertionError(e);
        }
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private static void wheels(View view, List<NumberPicker> out) {
        if (view instanceof NumberPicker) out.add((NumberPicker) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) wheels(((ViewGroup) view).getChildAt(i), out);
    }

    private static void add(String name, String detail) {
        // Adds one address for the logged-in user through the API, always with the same mobile and
        // area and with defAddress=0.
        Host.call(Api.add_address, "userName=" + name + "&mobile=13912345678&addressArea=广东省深圳市南山区&addressInfo=" + detail + "&defAddress=0");
    }

    @Test
    public void anAddressIsAddedWithTheAreaPicker() {
        MyAddressActivity list = fromMine(5);
        Host.click(list, R.id.ll_newadd);
        AddNewAddressActivity add = Host.next(list);
        fill(add, "李四", "13912345678", "科技园1栋");
        // Wheel rows 1, 1 and 0 are expected to give 广东省深圳市南山区, which the list below shows joined
        // with the detail.
        pickArea(add, 1, 1, 0);
        Host.click(add, R.id.tv_save);
        Host.waitFor("the address saved", add::isFinishing);
        back(list, add);
        Host.waitForText(list, "李四  13912345678");
        String screen = Host.screen(list);
        // The only address in the book is shown as [默认地址].
        assertTrue(screen, screen.contains("广东省深圳市南山区科技园1栋") && screen.contains("[默认地址]"));
    }

    @Test
    public void anAddressIsEditedAndMadeDefault() {
        add("张三", "科苑路1号");
        add("王五", "深南大道2号");
        MyAddressActivity list = fromMine(5);
        Host.waitForText(list, "王五");
        // Row 0 is 张三, the first one added, so the edit form must open pre-filled with its name,
        // mobile, area and detail.
        row(list, 0).findViewById(R.id.ll_address_edit).performClick();
        AddNewAddressActivity edit = Host.next(list);
        assertEquals("张三 13912345678 广东省深圳市南山区 科苑路1号", text(edit, R.id.et_name) + " " + text(edit, R.id.et_mobile) + " "
                + ((TextView) edit.findViewById(R.id.tv_area_text)).getText() + " " + text(edit, R.id.et_address));
        ((EditTextLinearLayout) edit.findViewById(R.id.et_address)).setText("科苑路9号");
        Host.click(edit, R.id.tv_save);
        Host.waitFor("the address saved", edit::isFinishing);
        back(list, edit);
        Host.waitForText(list, "广东省深圳市南山区科苑路9号");
        int toasts = ShadowToast.shownToastCount(); // the save's toast says "修改成功" too
        row(list, 1).findViewById(R.id.ll_set_default).performClick();
        // The wait needs a toast newer than the count taken above, so the save's earlier toast
        // cannot satisfy it.
        Host.waitFor("its toast", () -> ShadowToast.shownToastCount() > toasts && "修改成功".equals(Host.toast()));
        // Making 王五 in row 1 the default moves [默认地址] to that row and gives 张三's row the 设为默认地址
        // link.
        Host.waitFor("王五 as default", () -> Host.texts(row(list, 0), new StringBuilder()).contains("设为默认地址"));
        assertTrue(Host.texts(row(list, 1), new StringBuilder()).contains("[默认地址]"));
    }

    @Test
    public void anAddressIsDeletedAfterConfirmingAndAGoneOneIsRefused() {
        add("张三", "科苑路1号");
        add("王五", "深南大道2号");
        MyAddressActivity list = fromMine(5);
        Host.waitForText(list, "王五");
        row(list, 1).findViewById(R.id.ll_address_delete).performClick();
        Host.click(Host.dialog().getWindow().getDecorView(), R.id.tv_sure);
        Host.waitForToast("删除成功");
        Host.waitFor("王五 gone", () -> !Host.screen(list).contains("王五"));
        // The remaining address is deleted through the API behind the screen's back, so the list
        // still shows 张三; deleting that row then meets the server's 地址不存在 refusal, and the row
        // stays.
        String id = Host.call(Api.my_address_list, "").optJSONArray("data").optJSONObject(0).optString("addressId");
        Host.call(Api.del_address, "addressId=" + id);
        row(list, 0).findViewById(R.id.ll_address_delete).performClick();
        Host.click(Host.dialog().getWindow().getDecorView(), R.id.tv_sure);
        Host.waitForToast("地址不存在");
        assertTrue(Host.screen(list).contains("张三"));
    }

    @Test
    public void pickModeReturnsTheAddressTapped() {
        add("张三", "科苑路1号");
        add("王五", "深南大道2号");
        // isget=true turns on pick mode, and an empty addId means no address is picked yet.
        MyAddressActivity list = Host.start(MyAddressActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyAddressActivity.class)
                .putExtra("isget", true).putExtra("addId", ""));
        Host.waitForText(list, "王五");
        ListView lv = list.findViewById(R.id.lv_list);
        // Tapping row 1 (王五) finishes the list with result code 29 and the address's fields as
        // extras.
        lv.performItemClick(row(list, 1), 1, 1);
        assertTrue(list.isFinishing());
        assertEquals(29, shadowOf(list).getResultCode());
        Intent picked = shadowOf(list).getResultIntent();
        assertEquals("王五 13912345678 深南大道2号 0", picked.getStringExtra("person") + " " + picked.getStringExtra("tel") + " "
                + picked.getStringExtra("address") + " " + picked.getStringExtra("ismoren"));
        assertTrue(picked.getStringExtra("id").length() > 0);
    }

    @Test
    public void pickModeTellsOfADeletedPickAndOfASingleAddressLeft() {
        add("张三", "科苑路1号");
        add("王五", "深南大道2号");
        add("赵六", "海德三道3号");
        // Index 1 of the server list is 王五, the second address added, and its id is passed in as
        // the current pick.
        String picked = Host.call(Api.my_address_list, "").optJSONArray("data").optJSONObject(1).optString("addressId");
        MyAddressActivity list = Host.start(MyAddressActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyAddressActivity.class)
                .putExtra("isget", true).putExtra("addId", picked));
        Host.waitForText(list, "王五");
        // Each step deletes row 1 and checks the result set straight away: deleting the picked 王五
        // leaves an empty id, and deleting 赵六, which leaves one address, sets justone=true.
        for (String[] step : new String[][]{{"1", "王五", "id="}, {"1", "赵六", "justone=true"}}) {
            row(list, Integer.parseInt(step[0])).findViewById(R.id.ll_address_delete).performClick();
            Host.click(Host.dialog().getWindow().getDecorView(), R.id.tv_sure);
            Host.waitFor(step[1] + " gone", () -> !Host.screen(list).contains(step[1]));
            assertEquals(29, shadowOf(list).getResultCode());
            Intent result = shadowOf(list).getResultIntent();
            assertEquals(step[2], result.hasExtra("justone") ? "justone=" + result.getBooleanExtra("justone", false) : "id=" + result.getStringExtra("id"));
        }
    }

    @Test
    public void eachEmptyOrMalformedFieldIsRefused() {
        AddNewAddressActivity add = Host.start(AddNewAddressActivity.class);
        // Each case gives name, mobile and detail plus the expected toast; 1391234567 has only ten
        // digits and 23912345678 does not start with 1, so both fail the format check, not the
        // empty check.
        String[][] cases = {
                {"", "13912345678", "科技园", "请输入收货人姓名"},
                {"李四", "", "科技园", "请输入联系方式"},
                {"李四", "1391234567", "科技园", "请输入正确的手机号码"},
                {"李四", "23912345678", "科技园", "请输入正确的手机号码"},
                {"李四", "13912345678", "科技园", "请选择所在地区"},
        };
        for (String[] c : cases) {
            fill(add, c[0], c[1], c[2]);
            Host.click(add, R.id.tv_save);
            assertEquals(c[3], Host.toast());
        }
        // The detail check only runs once an area is chosen, so the picker is confirmed with its
        // starting wheels before the empty detail can be refused.
        pickArea(add);
        fill(add, "李四", "13912345678", "");
        Host.click(add, R.id.tv_save);
        assertEquals("请输入详细地址", Host.toast());
        // No refused save stored anything: the form is still open and the server list is still
        // empty.
        assertTrue(!add.isFinishing() && Host.call(Api.my_address_list, "").optJSONArray("data").length() == 0);
    }
}
