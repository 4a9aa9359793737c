/*
 * Maps a fixed set of coin-pack ids to a price and an item label, asks the player to confirm in a
 * dialog, and then passes the order to the activity's Alipay order creation. A separate success
 * hook reports the coin count back to Unity. The static coinnums set by pay is the value that
 * paysuccess later sends, so a success report always refers to the most recent pack requested.
 */
package com.a;

import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.AlipayHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.UUID;

public class b {
    public static boolean isLogin;
    private static String payid = "0";
    private static String errinfo = "";
    private static int coinnums;
    private static boolean isPayAfterLogin;

    public static void initSDK() {
        init();
        login();
    }

    public static void PAY1(String id) {
        pay("1");
    }

    public static void PAY130(String id) {
        pay("130");
    }

    public static void PAY200(String id) {
        pay("200");
    }

    public static void PAY280(String id) {
        pay("280");
    }

    public static void pay(String id) {
        // parseInt throws NumberFormatException for a non-numeric id before any dialog opens; the
        // parsed count is kept so paysuccess can report it.
        coinnums = Integer.parseInt(id);
        pay1(id);
    }

    public static void pay1(String id) {
        Log.d("++++++++++++++++++pay", id);

        System.currentTimeMillis();
        UUID.randomUUID().toString().replaceAll("-", "");
        // Ids other than the four checked below keep these defaults: 1500 and the generic pack
        // label.
        int price = 1500;
        String body = "金币礼包";

        if ("1".equals(id)) {
            price = 10;
            body = "1个金币";
        }

        if ("130".equals(id)) {
            price = 1000;
            body = "130个金币";
        }

        if ("200".equals(id)) {
            price = 1500;
            body = "200个金币";
        }

        if ("280".equals(id)) {
            price = 2000;
            body = "280个金币";
        }

        int amountInLi = price * 10; // 分 → 厘，1500 分 = 15000 厘 = 15 元

        new AlipayHelper(UnityPlayerActivity.instance);
        String itemName = body;
        // The dialog divides amountInLi by 1000 for display, so id "130" goes 1000 → 10000 →
        // "10.00". The lambda runs only when the player taps the confirm button.
        AlipayHelper.showPaymentConfirmDialog(UnityPlayerActivity.instance, itemName, amountInLi,  () -> {
            UnityPlayerActivity activity = UnityPlayerActivity.instance;
            if (activity != null) {
                // The order id is the prefix plus the current time in milliseconds.
                String orderId = "ORDER_" + System.currentTimeMillis();
                activity.createAliPayOrder(orderId, amountInLi, itemName,
                        new UnityPlayerActivity.PayCallback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFailure(String errorMsg) {
                            }
                        });
            } else {
                Toast.makeText(UnityPlayerActivity.instance, "Activity 尚未初始化", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static String generateLinkId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 32);
    }

    public void logout() {
        isLogin = false;
    }

    /**
     * Sends the coin count stored by the latest pay call, as a decimal string, to the buySuccess
     * method of the Unity object named AdsManager.
     */
    public static void paysuccess() {
        //pay finish
        UnityPlayer.UnitySendMessage("AdsManager", "buySuccess", "" + coinnums);//unity回调
    }

    public static void payfail(String msg) {
    }

    public static void init() {
    }

    /**
     * This only sets the flag. initSDK calls init and then this method, so isLogin is true once
     * initialization returns.
     */
    public static void login() {
        isLogin = true;
    }

}
