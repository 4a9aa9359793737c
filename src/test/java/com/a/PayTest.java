/*
 * Robolectric tests of the pay flow through com.a.b and AlipayHelper, with a MockWebServer reached
 * through the pay.url property. Each test opens a pack's confirm dialog by reflection and presses
 * a button, then reads either the order posted to the server or the toasts the flow shows. Each
 * enqueued response serves exactly one confirmed purchase, so the number of enqueues must match
 * the positive presses.
 */
package com.a;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.google.gson.Gson;
import com.unity3d.player.AlipayHelper;
import com.unity3d.player.UnityPlayerActivity;

import java.math.BigInteger;
import java.security.MessageDigest;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own port and response
     * queue.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // MockWebServer answers any path from its queue, so the path only shapes the URL the flow
        // posts to.
        System.setProperty("pay.url", server.url("/APP_ID/ncta/appPay").toString());
        Robolectric.setupActivity(UnityPlayerActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Cleared so a later test class in the same JVM does not inherit a URL to a stopped
        // server.
        System.clearProperty("pay.url");
    }

    /**
     * Calls a static b method such as PAY130 with an empty string and returns the most recently
     * shown dialog, so it relies on the PAY method showing its dialog before returning.
     */
    private static AlertDialog buy(String method) throws Exception {
        b.class.getMethod(method, String.class).invoke(null, "");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the main-looper tasks the click posted, such as the cancel toast, before the
        // caller checks.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times with 25 ms pauses, about 5 s, idling the looper each round, because
     * the reply's toast may be posted only later.
     */
    private static String awaitToast(String prefix) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idle();
            String text = ShadowToast.getTextOfLatestToast();
            if (text != null && text.startsWith(prefix)) return text;
            Thread.sleep(25);
        }
        throw new AssertionError("no toast " + prefix + ", last: " + ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachPackShowsItsPriceAndSendsASignedOrder() throws Exception {
        // Each row is method, subject, price shown in yuan and price sent in the order; 15.00 yuan
        // for PAY200 is sent as 15000, the same factor of 1000 the activity uses for li.
        String[][] packs = {{"PAY1", "1个金币", "0.10", "100"}, {"PAY130", "130个金币", "10.00", "10000"},
                {"PAY200", "200个金币", "15.00", "15000"}, {"PAY280", "280个金币", "20.00", "20000"}};
        for (String[] pack : packs) {
            server.enqueue(new MockResponse().setBody("{\"status\":1,\"msg\":\"x\"}"));
            AlertDialog dialog = buy(pack[0]);
            assertEquals("确认支付", shadowOf(dialog).getTitle().toString());
            assertTrue(shadowOf(dialog).getMessage().toString().contains("商品：" + pack[1] + "\n价格：" + pack[2] + " 元"));
            press(dialog, AlertDialog.BUTTON_POSITIVE);
            // takeRequest blocks until the posted order arrives, so no looper idling is needed
            // here.
            AlipayHelper.PayRequest order = new Gson().fromJson(server.takeRequest().getBody().readUtf8(), AlipayHelper.PayRequest.class);
            assertEquals(Long.parseLong(pack[3]), order.price);
            assertEquals(pack[1], order.subject);
            // Rebuilds the signed text: the fields in alphabetical key order joined by '&', with
            // the security key appended as a last field.
            String raw = "aliAppPayId=" + order.aliAppPayId + "&linkId=" + order.linkId + "&merchantId=" + order.merchantId
                    + "&price=" + order.price + "&subject=" + order.subject + "&security=your_security_key_here";
            byte[] md5 = MessageDigest.getInstance("MD5").digest(raw.getBytes("UTF-8"));
            // %032x on the positive BigInteger keeps leading zeros, giving the 32-digit lowercase
            // hex the sign must equal.
            assertEquals(String.format("%032x", new BigInteger(1, md5)), order.sign);
        }
        // pay with an ID that has no PAY method still opens a dialog; ID 7 shows a 15.00 yuan 金币礼包
        // pack.
        b.pay("7");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("商品：金币礼包\n价格：15.00 元"));
    }

    @Test
    public void acceptedOrderIsShownButGrantsNoCoins() throws Exception {
        server.enqueue(new MockResponse().setBody(
                "{\"status\":0,\"data\":{\"orderId\":\"O1\",\"appId\":\"A1\",\"orderStr\":\"S1\"}}"));
        press(buy("PAY130"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("【模拟回调】订单 O1 支付结果: success", awaitToast("【模拟回调】"));
        assertTrue(ShadowToast.showedToast("提交成功!\n订单ID: O1\nAppID: A1\n支付串: S1"));
        // The stub logs every UnitySendMessage call, so an empty log proves the game got nothing.
        assertTrue(ShadowLog.getLogsForTag("UnityPlayer").isEmpty());
    }

    @Test
    public void cancelSendsNoOrder() throws Exception {
        press(buy("PAY1"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("已取消支付", ShadowToast.getTextOfLatestToast());
        // The negative button ends the flow before any request is made.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void refusedUnreadableAndUnreachableServerAreShown() throws Exception {
        // Only two responses are queued for three purchases, because the third runs after the
        // server is shut down.
        server.enqueue(new MockResponse().setBody("{\"status\":2,\"msg\":\"签名错误\"}"));
        server.enqueue(new MockResponse().setBody("<html>"));
        press(buy("PAY200"), AlertDialog.BUTTON_POSITIVE);
        awaitToast("❌ 错误: 支付请求失败: 签名错误");
        press(buy("PAY200"), AlertDialog.BUTTON_POSITIVE);
        awaitToast("❌ 错误: 解析失败: ");
        // With the server down the third request cannot connect, which leads to the network-error
        // toast.
        server.shutdown();
        press(buy("PAY200"), AlertDialog.BUTTON_POSITIVE);
        awaitToast("❌ 错误: 网络错误: ");
    }
}
