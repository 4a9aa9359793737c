/*
 * Builds a signed JSON payment request, sends it with OkHttp, and offers a static confirmation
 * dialog that gates a caller's action. requestPay converts a yuan price to li and signs the sorted
 * parameters with MD5 plus a salt. It then posts the body asynchronously and parses the reply on
 * OkHttp's callback thread. Every visible result is posted as a Toast through the main looper of
 * the application context captured in the constructor. The dialog needs no instance, so callers
 * can use it without building the helper.
 */
package com.unity3d.player;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AlipayHelper {

    /**
     * Invoked only from the dialog's confirm button, never from cancel.
     */
    public interface OnPaymentConfirmed {
        void onConfirmed();
    }

    // 目标 URL
    private static final String PAY_URL = "https://pay.example:10216/APP_ID/ncta/appPay";

    // 秘钥（用于生成签名的盐值）
    private static final String SECURITY_KEY = "your_security_key_here";

    // HTTP 客户端
    private OkHttpClient client;
    // JSON 序列化
    private Gson gson;

    // Android 上下文
    private Context context;

    // 格式化金额：保留两位小数
    private static final DecimalFormat df = new DecimalFormat("0.00");

    // 构造函数
    public AlipayHelper(Context context) {
        // Keeping the application context lets the asynchronous callbacks post Toasts after the
        // calling activity is gone.
        this.context = context.getApplicationContext();
        this.client = new OkHttpClient();
        this.gson = new Gson();
    }

    /**
     * 调用此方法发起支付请求
     * @param aliAppPayId 支付宝应用ID
     * @param linkId      商户订单唯一标识（32位以内）
     * @param merchantId  商户号
     * @param price       金额（单位：元，支持小数，如 0.01）
     * @param subject     商品名称
     */
    public void requestPay(String aliAppPayId, String linkId, String merchantId, double price, String subject) {
        // The cast truncates rather than rounds: 0.0125 yuan gives 12.5 and becomes 12 li.
        long priceInLi = (long) (price * 1000); // 元转换为厘（价格*1000）

        // 构建已知参数（不含 sign）
        SortedMap<String, String> params = new TreeMap<>();
        params.put("aliAppPayId", aliAppPayId);
        params.put("linkId", linkId);
        params.put("merchantId", merchantId);
        params.put("price", String.valueOf(priceInLi));
        params.put("subject", subject);

        // 计算签名
        String sign = generateSign(params);
        // sign is added only after it is computed, so it is never part of its own digest.
        params.put("sign", sign);

        // 组装完整请求数据
        PayRequest request = new PayRequest();
        request.aliAppPayId = aliAppPayId;
        request.linkId = linkId;
        request.merchantId = merchantId;
        request.price = priceInLi;
        request.subject = subject;
        request.sign = sign;

        // 转为 JSON 字符串
        String jsonBody = gson.toJson(request);

        // 构造 POST 请求
        RequestBody body = RequestBody.create(
                MediaType.get("application/json; charset=utf-8"),
                jsonBody
        );

        Request httpRequest = new Request.Builder()
                .url(System.getProperty("pay.url", PAY_URL))
                .post(body)
                .build();

        // 显示提示
        showToast("正在请求支付...");

        // 异步执行请求
        client.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showError("网络错误: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // This runs on an OkHttp worker thread, so handleResponse and the show methods
                // post to the main looper rather than touching UI here.
                String responseBody = response.body().string();
                handleResponse(responseBody);
            }
        });
    }

    /**
     * 生成签名：MD5(参数排序后拼接 + security)
     */
    private String generateSign(SortedMap<String, String> params) {
        StringBuilder sb = new StringBuilder();

        // 参数按名称升序排列
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // For example, A, L, M, 10 and S give
            // "aliAppPayId=A&linkId=L&merchantId=M&price=10&subject=S&" before the salt is
            // appended. Values are not URL-encoded.
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
        }

        // 添加 security 字段
        String raw = sb.append("security=").append(SECURITY_KEY).toString();

        return md5(raw);
    }

    /**
     * MD5 加密（输出小写）
     */
    private String md5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(str.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff maps negative bytes to 0..255, so each byte becomes exactly
                // two lowercase hex digits, 32 characters in all.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the empty string comes back, and requestPay still sends the request with
            // it as sign.
            return "";
        }
    }

    /**
     * 处理服务器响应
     */
    private void handleResponse(String json) {
        try {
            PayResponse response = gson.fromJson(json, PayResponse.class);
            // Only status 0 counts as accepted. A missing data object on success throws below and
            // is reported by the catch as a parse failure.
            if (response.status == 0) {
                // After the success Toast, a second Toast is queued that reports the order as
                // "success" without any further server call.
                PayData data = response.data;
                showToast(
                        "提交成功!\n" +
                                "订单ID: " + data.orderId + "\n" +
                                "AppID: " + data.appId + "\n" +
                                "支付串: " + data.orderStr
                );
                // 模拟回调
                simulatePaymentCallback(data.orderId, "success");
            } else {
                showError("支付请求失败: " + response.msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception ends here, including the null that Gson returns for an empty body, and
            // the raw body is shown to the user.
            showError("解析失败: " + e.getMessage() + "\n响应: " + json);
        }
    }

    /**
     * 模拟支付回调：仅提示订单的支付结果
     */
    private void simulatePaymentCallback(String orderId, String resultStatus) {
        new Handler(context.getMainLooper()).post(() -> {
            Toast.makeText(context,
                    "【模拟回调】订单 " + orderId + " 支付结果: " + resultStatus,
                    Toast.LENGTH_LONG).show();
        });
    }

    /**
     * 显示 Toast 提示
     */
    private void showToast(String msg) {
        new Handler(context.getMainLooper()).post(() ->
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        );
    }

    /**
     * 显示错误信息
     */
    private void showError(String msg) {
        new Handler(context.getMainLooper()).post(() ->
                Toast.makeText(context, "❌ 错误: " + msg, Toast.LENGTH_LONG).show()
        );
    }

    // === 数据模型类 ===
    public static class PayRequest {
        /**
         * The keys match those signed in requestPay; price goes out as a JSON number, while the
         * signed string used its decimal text.
         */
        @SerializedName("aliAppPayId")
        public String aliAppPayId;
        @SerializedName("linkId")
        public String linkId;
        @SerializedName("merchantId")
        public String merchantId;
        @SerializedName("price")
        public long price;
        @SerializedName("subject")
        public String subject;
        @SerializedName("sign")
        public String sign;
    }

    /**
     * Gson fills the fields that are present and leaves the rest at their defaults, so a reply
     * without status reads as 0.
     */
    public static class PayResponse {
        @SerializedName("status")
        public int status;
        @SerializedName("msg")
        public String msg;
        @SerializedName("data")
        public PayData data;
    }

    public static class PayData {
        @SerializedName("orderId")
        public String orderId;
        @SerializedName("appId")
        public String appId;
        @SerializedName("orderStr")
        public String orderStr;
    }


    /**
     * Formats priceInLi / 1000.0 with two decimals, so 15000 shows as 15.00 and 10 as 0.01.
     * Because the dialog is cancelable, a back press closes it without calling onConfirm or
     * showing the cancel Toast.
     */
    public static void showPaymentConfirmDialog(
            Context context,
            String itemName,
            long priceInLi, // 单位：厘
            OnPaymentConfirmed onConfirm
    ) {
        // 将厘转换为元（保留两位小数）
        String priceInYuan = df.format(priceInLi/1000.0); // 厘 ÷ 1000 = 元

        new AlertDialog.Builder(context)
                .setTitle("确认支付")
                .setMessage(
                        "您即将购买：\n\n" +
                                "商品：" + itemName + "\n" +
                                "价格：" + priceInYuan + " 元\n\n" +
                                "请确认是否支付？"
                )
                .setCancelable(true)
                .setNegativeButton("取消", (dialog, which) -> {
                    dialog.dismiss();
                    Toast.makeText(context, "已取消支付", Toast.LENGTH_SHORT).show();
                })
                .setPositiveButton("确认支付", (dialog, which) -> {
                    // The dialog closes before the caller's code runs, and that code may open its
                    // own dialog or start a request.
                    dialog.dismiss();
                    // 用户确认，执行外部传入的回调
                    onConfirm.onConfirmed();
                })
                .show();
    }
}
