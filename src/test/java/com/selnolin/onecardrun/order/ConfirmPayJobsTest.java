/*
 * Robolectric tests for confirming an order and paying for it. A cart filled through the Api is
 * checked out to ConfirmOrderActivity, where a coupon, an address and a remark can be chosen.
 * Submitting opens SelectPayActivity. The server's order list and order detail are then asked
 * whether the amount, the remark, the address and the status match what the screens showed. Coupon
 * and address pickers are started for a result, so `back` returns their result to the confirm
 * screen. The PaidAliPay shadow makes the pay wrapper report success in the one test that enables
 * it.
 */
package com.selnolin.onecardrun.order;

import static com.selnolin.onecardrun.order.CartJobsTest.shopper;
import static com.selnolin.onecardrun.order.CartJobsTest.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.widget.ListView;
import android.widget.TextView;

import com.selnolin.onecardrun.Host;
import com.selnolin.onecardrun.R;
import com.selnolin.onecardrun.activity.MainActivity;
import com.selnolin.onecardrun.activity.goods.ConfirmOrderActivity;
import com.selnolin.onecardrun.activity.goods.GoodsDetailActivity;
import com.selnolin.onecardrun.activity.goods.PaySuccessActivity;
import com.selnolin.onecardrun.activity.goods.SelectConpousActivity;
import com.selnolin.onecardrun.activity.goods.SelectPayActivity;
import com.selnolin.onecardrun.activity.goods.ShopCartActivity;
import com.selnolin.onecardrun.activity.mine.MyAddressActivity;
import com.selnolin.onecardrun.alipay.AliPayV2;
import com.selnolin.onecardrun.net.Api;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** Confirm the cart's order with an address, a coupon and a remark, then pay. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmPayJobsTest {

    /** Test code only: Alipay answering "paid" (9000) to the app's wrapper; Robolectric cannot instrument the SDK's obfuscated PayTask. */
    @Implements(AliPayV2.class)
    public static class PaidAliPay {
        /**
         * The AliPayV2 instance being shadowed, whose private handler receives the fake answer.
         */
        @RealObject
        AliPayV2 real;

        @Implementation
        protected void payV2(String orderInfo) {
            // Reads the wrapper's own handler so the answer reaches the same code the real SDK's
            // answer would.
            Handler handler = ReflectionHelpers.getField(real, "mHandler");
            // Message what 1 carries a map with resultStatus "9000". It is sent straight away
            // rather than from a background pay call.
            handler.obtainMessage(1, Collections.singletonMap("resultStatus", "9000")).sendToTarget();
        }
    }

    /** Hands what {@code child} set as its result back to {@code from}, which started it for one. */
    static void back(Activity from, Activity child) {
        // Looks up the intent `from` last started for a result, so Robolectric can match its
        // request code. Child screens here are started for a result, unlike the Mine tab's.
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivityForResult().intent,
                shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Host.idle();
    }

    static ConfirmOrderActivity confirm() {
        // Opens confirm directly with type "1" rather than through the cart.
        ConfirmOrderActivity confirm = Host.start(ConfirmOrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConfirmOrderActivity.class).putExtra("type", "1"));
        // The coupon-count text shows once the screen's own data has loaded.
        Host.waitForText(confirm, "张可用");
        Host.settle(); // and the default address
        return confirm;
    }

    /** Checks the cart's goods out from the cart screen, once it counts this many. */
    static ConfirmOrderActivity checkOut(int goods) {
        ShopCartActivity cart = Host.start(ShopCartActivity.class);
        // Waits for the checkout count on the button, so the click only happens once the cart has
        // loaded.
        Host.waitForText(cart, "去结算（" + goods + "）");
        Host.click(cart, R.id.tv_count_and_pay);
        return Host.next(cart);
    }

    static SelectPayActivity submit(ConfirmOrderActivity confirm) {
        Host.click(confirm, R.id.tv_count_and_pay);
        // Confirm finishes itself once the order is made, so waiting for that means the pay screen
        // has been started.
        Host.waitFor("the pay screen", confirm::isFinishing);
        SelectPayActivity pay = Host.next(confirm);
        // Waits until the pay screen has loaded its options.
        Host.waitForText(pay, "支付宝");
        return pay;
    }

    /** Picks the first coupon offered, once this one is listed, and brings it back to confirm. */
    static void pickCoupon(ConfirmOrderActivity confirm, String name) {
        Host.click(confirm, R.id.ll_select_conpous);
        SelectConpousActivity coupons = Host.next(confirm);
        Host.waitForText(coupons, name);
        ((ListView) coupons.findViewById(R.id.lv_list)).getChildAt(0).performClick();
        // The top-right text confirms the choice and sets the result for confirm.
        Host.click(coupons, R.id.tv_righttext);
        back(confirm, coupons);
    }

    static JSONObject firstOrder() {
        // The first order of page 1; each test here has made at most one order.
        return Host.call(Api.my_order_list, "page=1").optJSONArray("data").optJSONObject(0);
    }

    @Test
    public void confirmListsTheCheckedGoodsTakesACouponAndARemarkAndOpensPay() {
        // Worked numbers: one 101 at 128.00 and two 102 at 22.50 make 128.00 + 45.00 = 173.00.
        shopper("101", 1, "102", 2);
        // Coupons 1 and 3 both apply, so "2张可用" is expected.
        Host.call(Api.get_coupon, "couponId=1");
        Host.call(Api.get_coupon, "couponId=3");
        ConfirmOrderActivity confirm = checkOut(2);
        Host.waitForText(confirm, "2张可用");
        String screen = Host.screen(confirm);
        assertTrue(screen, screen.matches(".*\\[海岸椰子鸡] \\[椰子鸡双人套餐] \\[128.00] \\[x1] \\[竹笋拼盘] \\[22.50] \\[x2].*\\[173.00].*"));

        pickCoupon(confirm, "椰子鸡满100减20");
        screen = Host.screen(confirm);
        // The 20 coupon lowers the amount paid from 173.00 to 153.00.
        assertTrue(screen, screen.contains("[-¥20] [合计：¥] [173.00] [实付：¥] [153.00]"));

        ((TextView) confirm.findViewById(R.id.et_remark)).setText(" 少放辣 ");
        SelectPayActivity pay = submit(confirm);
        JSONObject order = firstOrder();
        // The server's order amount and the money passed to the pay screen both equal the
        // discounted 153.00.
        assertEquals("153.00", order.optString("amount"));
        assertEquals("153.00", pay.getIntent().getStringExtra("money"));
        assertEquals("少放辣", Host.call(Api.order_detail, "orderId=" + order.optString("orderId")).optJSONObject("data").optString("remark"));
    }

    @Test
    public void theAddressIsTheDefaultOneAfterThePickerOrTheOnePicked() {
        shopper("103", 1);
        ConfirmOrderActivity confirm = confirm();
        // The user has no address yet when confirm opens.
        assertTrue(Host.screen(confirm).contains("请选择收货地址"));
        // Added while confirm is open, so confirm can only show it after the picker returns.
        Host.call(Api.add_address, "userName=李四&mobile=13900000001&addressArea=广东省深圳市南山区&addressInfo=科技园1栋");

        Host.click(confirm, R.id.lay_noAddress);
        MyAddressActivity picker = Host.next(confirm);
        Host.waitForText(picker, "李四");
        // Finishing without choosing sets no picked address. Confirm must then load the default,
        // which is the only address.
        picker.finish(); // back: the only address is the default one
        back(confirm, picker);
        Host.waitForText(confirm, "[李四] [13900000001]");
        String screen = Host.screen(confirm);
        assertTrue(screen, screen.contains("广东省深圳市南山区科技园1栋") && !screen.contains("请选择收货地址"));

        // A second address added after the first, so the picker lists it second, at index 1.
        Host.call(Api.add_address, "userName=王五&mobile=13900000002&addressArea=广东省深圳市福田区&addressInfo=华强北2号");
        Host.click(confirm, R.id.lay_Address);
        picker = Host.next(confirm);
        Host.waitForText(picker, "王五");
        ListView list = picker.findViewById(R.id.lv_list);
        // Picking row 1 must replace the shown address with the one picked.
        list.performItemClick(list.getChildAt(1), 1, 1);
        back(confirm, picker);
        screen = Host.screen(confirm);
        assertTrue(screen, screen.contains("[王五] [13900000002]") && screen.contains("华强北2号") && !screen.contains("李四"));
        submit(confirm);
        // The submitted order's address is read back from the server, not from the screen.
        String address = Host.call(Api.order_detail, "orderId=" + firstOrder().optString("orderId")).optJSONObject("data").optString("address");
        assertTrue(address, address.contains("华强北2号")); // the order goes to the address picked
    }

    @Test
    public void aCouponPickedAfterTheGoodsFailedToLoadKeepsConfirmOpen() {
        shopper("101", 1);
        Host.call(Api.get_coupon, "couponId=3");
        // Reads the cart line's id from the server's cart list so that its checked flag can be
        // changed directly.
        String cartId = Host.call(Api.cart_list, "").optJSONObject("data").optJSONArray("shopCarts").optJSONObject(0)
                .optJSONArray("cartList").optJSONObject(0).optString("cartId");
        // Unchecked on the server, so confirm finds no goods to buy and shows the refusal toast.
        Host.call(Api.cart_update_checked, "jsonCart=[{\"cartId\":\"" + cartId + "\",\"isChecked\":false}]");
        ConfirmOrderActivity confirm = Host.start(ConfirmOrderActivity.class);
        toasted("请选择要购买的商品");
        Host.call(Api.cart_update_checked, "jsonCart=[{\"cartId\":\"" + cartId + "\",\"isChecked\":true}]"); // checked again on another phone
        // A coupon picked after that failed load must still be applied, and confirm must stay
        // open.
        pickCoupon(confirm, "椰子鸡满100减20");
        assertTrue(Host.screen(confirm), Host.screen(confirm).contains("[-¥20]"));
        assertFalse(confirm.isFinishing());
    }

    @Test
    public void confirmOpensWithTheDefaultAddressFromTheCartAndFromBuyingNow() {
        shopper("101", 1, "102", 1);
        // Two addresses; the first one added is expected to be the default.
        Host.call(Api.add_address, "userName=李四&mobile=13900000001&addressArea=广东省深圳市南山区&addressInfo=科技园1栋");
        Host.call(Api.add_address, "userName=王五&mobile=13900000002&addressArea=广东省深圳市福田区&addressInfo=华强北2号");
        ConfirmOrderActivity confirm = checkOut(2);
        // From the cart, confirm shows the default address.
        Host.waitForText(confirm, "[李四] [13900000001]");
        assertFalse(Host.screen(confirm).contains("请选择收货地址"));

        GoodsDetailActivity goods = Host.start(GoodsDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GoodsDetailActivity.class).putExtra("id", "201"));
        Host.waitForText(goods, "麻辣锅底四人餐");
        // Clears the starts made while the goods page loaded, so the peek below sees only the buy
        // button's start.
        shadowOf(goods).clearNextStartedActivities();
        Host.click(goods, R.id.tv_buy);
        // The buy button is expected to start confirm, possibly after a request, so the test waits
        // for the start.
        Host.waitFor("the order to confirm", () -> shadowOf(goods).peekNextStartedActivity() != null);
        Host.waitForText(Host.next(goods), "[李四] [13900000001]");
    }

    @Test
    public void alipayAnswersUnpaidSoTheOrderStaysUnpaid() {
        shopper("201", 1);
        SelectPayActivity pay = submit(confirm());
        assertFalse(Host.screen(pay), Host.screen(pay).contains("微信")); // WeChat is not installed
        // The real Alipay SDK gives no paid answer here, so the pay attempt fails.
        Host.click(pay, R.id.tv_pay);
        toasted("订单支付失败！");
        // A failed payment keeps the pay screen open and the order unpaid on the server.
        assertFalse(pay.isFinishing());
        assertEquals("OS_UNPAID", firstOrder().optString("orderStatus"));
    }

    @Test
    @Config(shadows = PaidAliPay.class)
    public void aPaidAnswerOpensPaySuccessAndRefreshesTheOrdersAndShoppingGoesOnAtHome() throws Exception {
        shopper("202", 1);
        MainActivity main = Host.start(MainActivity.class);
        // The orders tab is opened first, so the test can see it reload after payment.
        Host.click(main, R.id.ll_tab3);
        Host.waitForText(main, "暂无订单");
        // Waits out the orders list's one-second reload limit, so the reload after payment is not
        // skipped.
        OrderJobsTest.settle();
        SelectPayActivity pay = submit(confirm());
        Host.click(pay, R.id.tv_pay);
        toasted("订单支付成功！");
        // A paid answer closes the pay screen and opens PaySuccessActivity.
        assertTrue(pay.isFinishing());
        PaySuccessActivity done = Host.next(pay);
        assertTrue(Host.screen(done).contains("支付成功"));
        // The orders tab, still alive under the pay screens, reloads and lists the paid goods.
        Host.waitForText(main, "手切鲜牛肉"); // the orders tab reloaded
        Host.click(done, R.id.tv_continue_2_buy);
        // Continuing to shop switches Main to tab 0.
        assertEquals(0, main.which);
        assertTrue(Host.screen(main), Host.screen(main).contains("推荐商家"));
    }

    @Test
    public void wechatIsOfferedWhenInstalledAndARefusedPayShowsTheServersMessage() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        // A package of this name is installed in Robolectric's package manager, so the pay screen
        // offers the second pay option.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
        shopper("301", 1);
        SelectPayActivity pay = submit(confirm());
        Host.waitForText(pay, "微信支付");
        // The order is cancelled on the server before the pay tap, so the server refuses the
        // payment. Its message is shown as the toast.
        Host.call(Api.order_cancel, "orderId=" + firstOrder().optString("orderId"));
        Host.click(pay, R.id.tv_pay);
        toasted("订单已支付或已关闭");
    }

    @Test
    public void anOrderTheServerRefusesStaysOnConfirmWithItsMessage() {
        shopper("102", 1);
        ConfirmOrderActivity confirm = confirm();
        // Deletes every cart line on the server while confirm is open, passing the cart list's
        // JSON array as `cartIdArr`.
        Host.call(Api.cart_delete, "cartIdArr=" + Host.call(Api.cart_list, "").optJSONObject("data").optJSONArray("shopCarts")
                .optJSONObject(0).optJSONArray("cartList")); // emptied from another phone
        // Submitting now has nothing to order: the refusal is shown and confirm stays open.
        Host.click(confirm, R.id.tv_count_and_pay);
        toasted("请选择要购买的商品");
        assertFalse(confirm.isFinishing());
    }
}
