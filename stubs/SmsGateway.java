// Stand-in for the SMS gateway server that SmsService.SendSMS calls (/sms/sms.aspx).
// It is not the real gateway: it checks each request against the accounts given on the
// command line and prints the SMS it would deliver. Run with the JDK alone:
//   java stubs/SmsGateway.java PORT PHONE:PASSWORD ...
// The app reaches it through the JVM's proxy settings (-Dhttp.proxyHost/-Dhttp.proxyPort).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SmsGateway {
    private static final Map<String, String> accounts = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            accounts.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/sms/sms.aspx", SmsGateway::handle);
        server.start();
        System.out.println("SMS gateway stand-in on 127.0.0.1:" + args[0] + " for " + accounts.keySet());
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String reply = answer(params.getOrDefault("uid", ""), params.getOrDefault("phone", ""),
                params.getOrDefault("msg", ""), params.getOrDefault("provider", ""));
        byte[] body = reply.getBytes(StandardCharsets.ISO_8859_1);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String answer(String uid, String phone, String msg, String provider) {
        boolean registered = false;
        String sender = null;
        for (Map.Entry<String, String> account : accounts.entrySet()) {
            registered |= uid.startsWith(account.getKey());
            if (uid.equals(account.getKey() + account.getValue()))
                sender = account.getKey();
        }
        if (!registered)
            return "-2";
        if (sender == null)
            return "-4";
        if (msg.isEmpty())
            return "-3";
        if (!phone.matches("\\d{10}(,\\d{10})*"))
            return "-1";
        for (String to : phone.split(","))
            System.out.println("SMS from " + sender + " to " + to + " via '" + provider + "': " + msg);
        return "1";
    }
}
