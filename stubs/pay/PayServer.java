// Stand-in for the pay server that AlipayHelper calls (a billing service, not rebuilt here).
// Start: java stubs/pay/PayServer.java PORT [securityKey]
// It checks the order's sign (md5 of the sorted params + "security=" key) and answers with an order
// that is created and unpaid; a wrong sign is refused. It never reports a payment.
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayServer {
    static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([-\\d.]+))");

    public static void main(String[] args) throws Exception {
        String key = args.length > 1 ? args[1] : "your_security_key_here";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = new TreeMap<>();
            Matcher m = FIELD.matcher(body);
            while (m.find()) params.put(m.group(1), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
            String sign = params.remove("sign");
            StringBuilder raw = new StringBuilder();
            params.forEach((k, v) -> raw.append(k).append('=').append(v).append('&'));
            boolean ok = md5(raw.append("security=").append(key).toString()).equals(sign);
            System.out.println("order " + params + (ok ? ": sign ok" : ": wrong sign"));
            String answer = ok
                    ? "{\"status\":0,\"msg\":\"ok\",\"data\":{\"orderId\":\"" + esc(params.get("linkId"))
                    + "\",\"appId\":\"" + esc(params.get("aliAppPayId")) + "\",\"orderStr\":\"" + esc(orderStr(params)) + "\"}}"
                    : "{\"status\":1,\"msg\":\"sign mismatch\"}";
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        System.out.println("pay server on http://127.0.0.1:" + args[0] + "/");
    }

    // The order as the app would hand it to Alipay: created, waiting for the buyer to pay.
    static String orderStr(Map<String, String> p) {
        return "app_id=" + enc(p.get("aliAppPayId")) + "&seller_id=" + enc(p.get("merchantId"))
                + "&out_trade_no=" + enc(p.get("linkId")) + "&subject=" + enc(p.get("subject"))
                + "&total_amount=" + String.format("%.2f", Long.parseLong(p.get("price")) / 1000.0)
                + "&trade_status=WAIT_BUYER_PAY";
    }

    static String enc(String s) {
        return URLEncoder.encode(String.valueOf(s), StandardCharsets.UTF_8);
    }

    static String esc(String s) {
        return String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static String unescape(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                sb.append(c);
            } else if (s.charAt(++i) == 'u') {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
