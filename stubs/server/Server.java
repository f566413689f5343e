/*
 * Stand-in for the app's server, which can't be had: one program answering for
 * http://api.example:8080/ and http://upload.example:8080/ on 127.0.0.1:8080 (the app reaches it
 * through Java's proxy settings). Accounts with SMS codes, log-in sessions, feedback, the web
 * pages, and book recognition: an uploaded cover is compared (ORB features, OpenCV) with the
 * covers in books/, and the best match is offered as a zip of that book's folder.
 *
 *   javac -cp /usr/share/java/opencv4/opencv-460.jar -d target/server stubs/server/Server.java
 *   java -cp target/server:/usr/share/java/opencv4/opencv-460.jar -Djava.library.path=/usr/lib/jni Server
 *
 * Accounts and feedback are kept in stubs/server/data/; SMS codes are printed on the console.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.DMatch;
import org.opencv.core.KeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.ORB;
import org.opencv.imgcodecs.Imgcodecs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Every request on the loopback port passes through route, which picks a handler by path, and any
 * exception becomes a 500 "error" reply. Four concurrent maps hold the shared state in memory, so
 * it is lost on restart: SMS codes by phone, sessions by udid, login tokens and download tokens;
 * only accounts and feedback are written to files. Calls must come in order: sms_code before
 * register, which consumes the code; register or login before feedback, which needs the udid's
 * session; and upload before the zip download, whose token header must map to the requested book
 * id. Register Base64-decodes the password and stores the salted MD5 hex, while login compares the
 * password field as sent, ignoring case, with that stored hex.
 */
public class Server {
    static final Path ROOT = Paths.get(System.getProperty("server.dir", "stubs/server"));
    static final Path ACCOUNTS = ROOT.resolve("data/accounts.properties");
    static final Path FEEDBACK = ROOT.resolve("data/feedback.txt");
    static final Path BOOKS = ROOT.resolve("books");
    static final int MIN_GOOD_MATCHES = 50;

    static final SecureRandom random = new SecureRandom();
    static final Map<String, String> codes = new ConcurrentHashMap<>();     // 手机号 -> 最后发出的验证码
    static final Map<String, String> sessions = new ConcurrentHashMap<>();  // udid -> 手机号
    static final Map<String, String> tokens = new ConcurrentHashMap<>();    // token -> 手机号
    static final Map<String, String> downloads = new ConcurrentHashMap<>(); // 下载 token -> 绘本 id

    public static void main(String[] args) throws IOException {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        int port = Integer.parseInt(System.getProperty("port", "8080"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", "error".getBytes());
                }
            }
        });
        server.start();
        System.out.println("server stand-in on 127.0.0.1:" + port + ", books in " + BOOKS);
    }

    static void route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> form = type != null && type.startsWith("application/x-www-form-urlencoded")
                ? form(new String(body, StandardCharsets.UTF_8)) : new HashMap<String, String>();
        switch (path) {
            case "/zdbapi/sms_code.php": json(ex, smsCode(form)); break;
            case "/zdbapi/register.php": json(ex, register(form)); break;
            case "/zdbapi/login.php": json(ex, login(form)); break;
            case "/zdbapi/feedback.php": json(ex, feedback(form)); break;
            case "/uploads": json(ex, upload(type, body)); break;
            case "/zdbwv/protocol.php": page(ex, "使用协议", "使用本应用即表示您同意本协议。"); break;
            case "/zdbwv/news.php": page(ex, "消息", "暂无新消息。"); break;
            case "/zdbwv/readrecord.php":
                String query = ex.getRequestURI().getQuery();
                String user = tokens.get(query == null ? "" : form(query).getOrDefault("token", ""));
                page(ex, "阅读记录", user == null ? "请先登录" : user + " 的阅读记录");
                break;
            default:
                if (path.startsWith("/books/") && path.endsWith(".zip")) {
                    book(ex, path.substring(7, path.length() - 4));
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes());
                }
        }
    }

    // URL 编码的表单，按第一个 = 分开
    static Map<String, String> form(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static String answer(String error, String message) {
        return "{\"error\":\"" + error + "\",\"message\":\"" + message + "\"}";
    }

    static String smsCode(Map<String, String> form) {
        String phone = form.getOrDefault("username", "");
        if (phone.isEmpty()) {
            return answer("1", "手机号码不能为空");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("[SMS] " + phone + " 验证码 " + code);
        return answer("0", "验证码已发送");
    }

    static synchronized String register(Map<String, String> form) throws IOException {
        String phone = form.getOrDefault("username", "");
        String code = codes.get(phone);
        if (code == null || !code.equals(form.get("code"))) {
            return answer("1", "验证码错误");
        }
        Properties accounts = accounts();
        if (accounts.containsKey(phone)) {
            return answer("2", "该手机号已注册");
        }
        String pass = new String(Base64.getDecoder().decode(form.getOrDefault("password", "")), StandardCharsets.UTF_8);
        if (pass.isEmpty()) {
            return answer("1", "密码不能为空");
        }
        String userid = String.valueOf(accounts.size() + 1);
        accounts.setProperty(phone, md5("A123!$#" + pass) + "," + userid);
        Files.createDirectories(ACCOUNTS.getParent());
        try (OutputStream out = Files.newOutputStream(ACCOUNTS)) {
            accounts.store(out, "phone=md5(prefix+password),userid");
        }
        codes.remove(phone);
        return open(phone, userid, form.get("udid"), "注册成功");
    }

    static String login(Map<String, String> form) throws IOException {
        String phone = form.getOrDefault("username", "");
        String account = accounts().getProperty(phone);
        if (account == null || !account.split(",")[0].equalsIgnoreCase(form.getOrDefault("password", ""))) {
            return answer("403", "手机号或密码错误");
        }
        return open(phone, account.split(",")[1], form.get("udid"), "登录成功");
    }

    // 为这台设备开一个会话，发新 token
    static String open(String phone, String userid, String udid, String message) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, phone);
        if (udid != null) {
            sessions.put(udid, phone);
        }
        return "{\"error\":\"0\",\"message\":\"" + message + "\",\"token\":\"" + token + "\",\"userid\":\"" + userid + "\"}";
    }

    static String feedback(Map<String, String> form) throws IOException {
        if (!sessions.containsKey(form.getOrDefault("udid", ""))) {
            return answer("401", "请重新登录");
        }
        String line = form.getOrDefault("username", "") + "\t" + form.getOrDefault("contact", "") + "\t" + form.getOrDefault("content", "") + "\n";
        Files.createDirectories(FEEDBACK.getParent());
        Files.write(FEEDBACK, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return answer("0", "感谢您的反馈");
    }

    static Properties accounts() throws IOException {
        Properties accounts = new Properties();
        if (Files.exists(ACCOUNTS)) {
            try (InputStream in = Files.newInputStream(ACCOUNTS)) {
                accounts.load(in);
            }
        }
        return accounts;
    }

    // 上传的封面与 books/*/cover.* 逐一比对，取好匹配最多的一本
    static String upload(String contentType, byte[] body) {
        byte[] image = multipartFile(contentType, body);
        Mat cover = image == null ? new Mat() : Imgcodecs.imdecode(new MatOfByte(image), Imgcodecs.IMREAD_GRAYSCALE);
        if (cover.empty()) {
            return answer("1", "没有图片");
        }
        Features query = describe(cover);
        String bestId = null;
        int bestCount = MIN_GOOD_MATCHES - 1;
        File[] books = BOOKS.toFile().listFiles();
        for (File dir : books == null ? new File[0] : books) {
            File file = new File(dir, "cover.jpg");
            Mat known = Imgcodecs.imread(file.exists() ? file.getPath() : new File(dir, "cover.png").getPath(), Imgcodecs.IMREAD_GRAYSCALE);
            int count = known.empty() ? 0 : goodMatches(query, describe(known));
            System.out.println("cover " + dir.getName() + ": " + count + " good matches");
            if (count > bestCount) {
                bestCount = count;
                bestId = dir.getName();
            }
        }
        if (bestId == null) {
            return answer("1", "未识别的绘本");
        }
        String token = UUID.randomUUID().toString();
        downloads.put(token, bestId);
        return "{\"error\":\"0\",\"id\":\"" + bestId + "\",\"url\":\"http://api.example:8080/books/" + bestId
                + ".zip\",\"token\":\"" + token + "\",\"brief\":\"" + bestId + "\"}";
    }

    static class Features {
        final MatOfKeyPoint keypoints = new MatOfKeyPoint();
        final Mat descriptors = new Mat();
    }

    static Features describe(Mat gray) {
        Features features = new Features();
        ORB.create(800).detectAndCompute(gray, new Mat(), features.keypoints, features.descriptors);
        return features;
    }

    // 比值检验后、又符合同一透视变换（RANSAC）的匹配数
    static int goodMatches(Features query, Features train) {
        if (query.descriptors.empty() || train.descriptors.rows() < 2) {
            return 0;
        }
        List<MatOfDMatch> knn = new ArrayList<>();
        DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMING).knnMatch(query.descriptors, train.descriptors, knn, 2);
        KeyPoint[] q = query.keypoints.toArray();
        KeyPoint[] t = train.keypoints.toArray();
        List<Point> from = new ArrayList<>();
        List<Point> to = new ArrayList<>();
        for (MatOfDMatch m : knn) {
            DMatch[] pair = m.toArray();
            if (pair.length == 2 && pair[0].distance < 0.75f * pair[1].distance) {
                from.add(q[pair[0].queryIdx].pt);
                to.add(t[pair[0].trainIdx].pt);
            }
        }
        if (from.size() < 4) {
            return 0;
        }
        Mat inliers = new Mat();
        MatOfPoint2f src = new MatOfPoint2f();
        MatOfPoint2f dst = new MatOfPoint2f();
        src.fromList(from);
        dst.fromList(to);
        Calib3d.findHomography(src, dst, Calib3d.RANSAC, 5.0, inliers);
        return inliers.empty() ? 0 : Core.countNonZero(inliers);
    }

    static byte[] multipartFile(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        byte[] boundary = ("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        int end = start < 0 ? -1 : indexOf(body, boundary, start + 4);
        return end < 0 ? null : java.util.Arrays.copyOfRange(body, start + 4, end);
    }

    static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // 绘本的 zip：<id>/ 下是文件夹里的文件，加上 page_list.json（page_N 图片按 N 排序）
    static void book(HttpExchange ex, String id) throws IOException {
        String token = ex.getRequestHeaders().getFirst("token");
        File dir = BOOKS.resolve(id).toFile();
        if (token == null || !id.equals(downloads.get(token)) || !dir.isDirectory()) {
            send(ex, 403, "text/plain", "forbidden".getBytes());
            return;
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        TreeMap<Integer, String> pages = new TreeMap<>();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (File f : dir.listFiles()) {
                String name = f.getName();
                if (name.matches("page_\\d+\\.(jpg|png)")) {
                    pages.put(Integer.parseInt(name.substring(5, name.indexOf('.'))), name);
                }
                out.putNextEntry(new ZipEntry(id + "/" + name));
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
            out.putNextEntry(new ZipEntry(id + "/page_list.json"));
            out.write(("{\"pages\": [" + (pages.isEmpty() ? "" : "\"" + String.join("\", \"", pages.values()) + "\"") + "]}").getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        send(ex, 200, "application/zip", zip.toByteArray());
    }

    static void page(HttpExchange ex, String title, String text) throws IOException {
        String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3><p>" + text + "</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static void json(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
