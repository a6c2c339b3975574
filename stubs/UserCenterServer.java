/*
 * Stand-in for the user-center server (https://service.example), JDK only, for tests and runs on this
 * machine. Start: java stubs/UserCenterServer.java [port] (0 takes a free port); it prints
 * "port N" first, then each SMS code it "sends" and each push token it records.
 * Every user is unpaid: user_vipLevel 0 and an expiry at the moment the user was made.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class UserCenterServer {
    record User(int id, String mobile, String expire) {}

    static final Map<String, String> codes = new HashMap<>();
    static final Map<String, User> usersByKey = new HashMap<>();
    static final Map<Integer, User> usersById = new HashMap<>();
    static final Random random = new Random();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080), 0);
        server.createContext("/", UserCenterServer::handle);
        server.start();
        System.out.println("port " + server.getAddress().getPort());
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static User newUser(String mobile) {
        User user = new User(usersById.size() + 1, mobile, now());
        usersById.put(user.id(), user);
        return user;
    }

    static String answer(int code, String msg, User user) {
        String data = user == null ? "null" : String.format(
                "{\"user_id\":%d,\"user_mobile\":\"%s\",\"user_vipLevel\":0,\"user_vipExpire\":\"%s\",\"server_time\":\"%s\"}",
                user.id(), user.mobile(), user.expire(), now());
        return String.format("{\"code\":%d,\"msg\":\"%s\",\"data\":%s}", code, msg, data);
    }

    static synchronized String route(String path, Map<String, String> form) {
        String mobile = form.getOrDefault("mobile", "");
        switch (path) {
            case "/usercenter/position/sendCode": {
                if (!mobile.matches("\\d{11}")) return answer(400, "手机号格式错误", null);
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(mobile, code);
                System.out.println("SMS " + mobile + " " + code);
                return answer(200, "发送成功", null);
            }
            case "/usercenter/position/bindMobile": {
                String code = codes.get(mobile);
                if (code == null || !code.equals(form.get("code_key"))) return answer(401, "验证码错误", null);
                codes.remove(mobile);
                return answer(200, "登录成功", usersByKey.computeIfAbsent("mobile " + mobile, k -> newUser(mobile)));
            }
            case "/usercenter/position/keyLogin": {
                String token = form.getOrDefault("ali_token", "");
                if (token.isBlank()) return answer(402, "一键登录失败", null);
                return answer(200, "登录成功", usersByKey.computeIfAbsent("token " + token, k -> newUser("")));
            }
            case "/position/charge/vipInfo": {
                int id = Integer.parseInt(form.getOrDefault("user_id", "0"));
                User user = id == 0 ? newUser("") : usersById.get(id);
                return user == null ? answer(404, "用户不存在", null) : answer(200, "成功", user);
            }
            case "/usercenter/position/deviceToken":
                System.out.println("push " + form.get("user_id") + " " + form.get("device_token"));
                return answer(200, "成功", null);
            default:
                return null;
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (pair.length == 2) form.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        String answer = route(exchange.getRequestURI().getPath(), form);
        byte[] bytes = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
