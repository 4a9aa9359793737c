/*
 * Android activity that stores itself in a static field when created and forwards pay orders to
 * AlipayHelper with fixed app and merchant IDs, converting the price from li to yuan.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

    public interface PayCallback {
        void onSuccess();

        void onFailure(String errorMsg);
    }

    // 支付宝应用ID
    private static final String ALI_APP_PAY_ID = "your_ali_app_pay_id_here";

    // 商户号
    private static final String MERCHANT_ID = "your_merchant_id_here";

    /**
     * Null until an activity's onCreate runs; after that it holds the most recently created one.
     */
    public static UnityPlayerActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    /**
     * Divides by 1000.0 so fractions survive: 100 li gives 0.1, where integer division would give
     * 0.
     */
    public void createAliPayOrder(String orderId, int amountInLi, String subject, PayCallback callback) {
        // 厘 → 元
        new AlipayHelper(this).requestPay(ALI_APP_PAY_ID, orderId, MERCHANT_ID, amountInLi / 1000.0, subject);
    }
}
