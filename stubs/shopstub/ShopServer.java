// Stands in for the app's shop server: an in-memory HTTP replacement of every endpoint the app calls,
// seeded from seed.json next to this class.
package shopstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ShopServer {
    interface Route {
        Object run(Req q) throws Exception;
    }

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        User user;
        String msg = "操作成功";

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        int i(String k, int def) {
            try {
                return Integer.parseInt(s(k).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        double d(String k) {
            try {
                return Double.parseDouble(s(k).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    static class User {
        String id, mobile = "", password = "", nickName = "", avatar = "", openId = "";
        JSONObject buyNow;
        final List<JSONObject> cart = new ArrayList<>(), coupons = new ArrayList<>(), addresses = new ArrayList<>(),
                messages = new ArrayList<>(), collects = new ArrayList<>();
    }

    static final Object LOCK = new Object();
    static final SecureRandom RND = new SecureRandom();
    static final Map<String, Route> routes = new HashMap<>();
    static final Set<String> guarded = new HashSet<>();
    static final Map<String, JSONObject> shops = new LinkedHashMap<>(), goods = new LinkedHashMap<>(), coupons = new LinkedHashMap<>();
    static final Map<String, String> typeNames = new LinkedHashMap<>(), tokens = new HashMap<>(), sms = new ConcurrentHashMap<>(), fileIds = new HashMap<>();
    static final Map<String, User> users = new LinkedHashMap<>();
    static final List<JSONObject> orders = new ArrayList<>(), comments = new ArrayList<>(), feedback = new ArrayList<>();
    static final Map<String, byte[]> uploads = new HashMap<>(), pngs = new HashMap<>();
    static JSONObject seed;
    static String base;
    static int seq = 1000;

    public static synchronized String startOnce() {
        if (base != null) return base;
        String ip = System.getProperty("onecardrun.ip", "");
        if (ip.startsWith("http://127.0.0.1:") && answers(ip)) return ip;
        try {
            start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return base;
    }

    public static void main(String[] args) throws Exception {
        synchronized (ShopServer.class) {
            start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        }
        System.out.println(base);
        Thread.currentThread().join();
    }

    static boolean answers(String ip) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(ip + "/api/app/common/get_phone").openConnection();
            c.setConnectTimeout(1000);
            c.setReadTimeout(2000);
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), UTF_8)).optInt("code") == 100;
            }
        } catch (Exception e) {
            return false;
        }
    }

    static void start(int port) throws Exception {
        load();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ShopServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "shopstub");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("onecardrun.ip", base);
        System.getProperties().put("shopstub.sms", sms); // the phones' inbox, for a copy of this class that found the server running
    }

    // ---- seed ----

    static void load() throws Exception {
        try (InputStream in = ShopServer.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), UTF_8));
        }
        for (JSONObject t : list(seed.optJSONArray("types"))) typeNames.put(t.optString("typesId"), t.optString("typeName"));
        for (JSONObject s : list(seed.optJSONArray("shops"))) {
            shops.put(s.optString("shopId"), s);
            for (JSONObject g : list(s.optJSONArray("goods"))) goods.put(g.optString("productId"), g.put("shopId", s.optString("shopId")));
        }
        for (JSONObject c : list(seed.optJSONArray("coupons"))) coupons.put(c.optString("couponId"), c);
        comments.addAll(list(seed.optJSONArray("comments")));
        for (JSONObject su : list(seed.optJSONArray("users"))) {
            User u = newUser(su.optString("mobile"), su.optString("password"), su.optString("nickName"), "");
            for (JSONObject a : list(su.optJSONArray("addresses"))) saveAddress(u, a.put("addressId", next()), u.addresses.isEmpty());
            for (JSONObject so : list(su.optJSONArray("orders"))) {
                List<JSONObject> lines = new ArrayList<>();
                JSONObject items = so.optJSONObject("items");
                for (Iterator<String> it = items.keys(); it.hasNext(); ) {
                    String pid = it.next();
                    lines.add(o("cartId", "", "productId", pid, "number", items.optInt(pid)));
                }
                JSONObject od = newOrder(u, lines, 0, "", "T" + next());
                od.put("orderStatus", so.optString("orderStatus")).put("payTime", now()).put("payTypeText", "支付宝");
            }
        }
    }

    // ---- http ----

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/") || path.startsWith("/uploads/")) {
                image(ex, path);
                return;
            }
            Req q = new Req();
            JSONObject out;
            try {
                parse(ex, q);
                synchronized (LOCK) {
                    out = dispatch(path, q, ex.getRequestHeaders().getFirst("Authorization"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                out = env(500, "服务器错误：" + e, null);
            }
            send(ex, "application/json;charset=utf-8", out.toString().getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    static void parse(HttpExchange ex, Req q) throws IOException {
        form(ex.getRequestURI().getRawQuery(), q.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.toLowerCase().startsWith("multipart/form-data")) multipart(body, type, q);
        else form(new String(body, UTF_8), q.p);
    }

    static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            try {
                p.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF_8), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF_8));
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    static void multipart(byte[] body, String type, Req q) {
        String delim = "--" + type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"), s = new String(body, ISO_8859_1);
        int at = s.indexOf(delim);
        while (at >= 0 && !s.startsWith("--", at + delim.length())) {
            int start = at + delim.length(), end = s.indexOf("\r\n" + delim, start), head = s.indexOf("\r\n\r\n", start);
            if (end < 0) break;
            if (head >= 0 && head < end) {
                String h = new String(s.substring(start, head).getBytes(ISO_8859_1), UTF_8), name = attr(h, "name"), file = attr(h, "filename");
                byte[] value = Arrays.copyOfRange(body, head + 4, end);
                if (file == null) {
                    q.p.put(name, new String(value, UTF_8));
                } else {
                    q.files.put(name, value);
                    q.fileNames.put(name, file);
                }
            }
            at = end + 2;
        }
    }

    static String attr(String head, String key) {
        Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static void image(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] b;
        String type = URLConnection.guessContentTypeFromName(name);
        synchronized (LOCK) {
            b = path.startsWith("/uploads/") ? uploads.get(name) : null;
            if (b == null || type == null) type = "image/png";
            if (b == null) b = png(path);
        }
        send(ex, type, b);
    }

    static byte[] png(String path) throws IOException {
        byte[] b = pngs.get(path);
        if (b != null) return b;
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = java.awt.Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        pngs.put(path, b = out.toByteArray());
        return b;
    }

    static JSONObject dispatch(String path, Req q, String auth) {
        String token = auth == null ? "" : auth.trim();
        if (token.regionMatches(true, 0, "Bearer ", 0, 7)) token = token.substring(7).trim();
        q.user = users.get(tokens.get(token));
        String sub = path.startsWith("/api/app") ? path.substring(8) : null;
        Route r = sub == null ? null : sub.isEmpty() || sub.equals("/") ? ShopServer::legacy : routes.get(sub);
        try {
            if (r == null) throw new Fail(404, "接口不存在");
            if (guarded.contains(sub) && q.user == null) throw new Fail(401, "请先登录");
            Object data = r.run(q);
            return env(100, q.msg, data == null ? new JSONObject() : data);
        } catch (Fail f) {
            return env(f.code, f.getMessage(), null);
        } catch (Exception e) {
            e.printStackTrace();
            return env(e instanceof JSONException ? 400 : 500, e instanceof JSONException ? "参数格式错误" : "服务器错误：" + e, null);
        }
    }

    static JSONObject env(int code, String message, Object data) {
        return data == null ? o("code", code, "message", message, "msg", message) : o("code", code, "message", message, "msg", message, "data", data);
    }

    // ---- helpers ----

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return j;
    }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
        return l;
    }

    /** Ten rows a page; a page after the last answers code 101, as the lists expect at their end. */
    static JSONArray page(Req q, List<JSONObject> all) {
        int from = (Math.max(1, q.i("page", 1)) - 1) * 10;
        if (from > 0 && from >= all.size()) throw new Fail(101, "没有更多数据了");
        JSONArray a = new JSONArray();
        for (int i = from; i < Math.min(all.size(), from + 10); i++) a.put(all.get(i));
        return a;
    }

    static <T> T find(Collection<T> c, Predicate<T> p) {
        for (T t : c) if (p.test(t)) return t;
        return null;
    }

    static <T> List<T> filter(Collection<T> c, Predicate<T> p) {
        List<T> l = new ArrayList<>();
        for (T t : c) if (p.test(t)) l.add(t);
        return l;
    }

    static void need(boolean ok, String message) {
        if (!ok) throw new Fail(400, message);
    }

    static String next() {
        return String.valueOf(++seq);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String abs(String url) {
        return url.isEmpty() || url.startsWith("http") ? url : base + url;
    }

    static String img(String name) {
        return base + "/img/" + name + ".png";
    }

    static long cents(String yuan) {
        try {
            return Math.round(Double.parseDouble(yuan) * 100);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String yuan(long cents) {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    static String decrypt(String algo, String key, String iv, String b64) throws Exception {
        Cipher c = Cipher.getInstance(algo + "/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), algo), new IvParameterSpec(iv.getBytes(UTF_8)));
        return new String(c.doFinal(Base64.getDecoder().decode(b64.trim().replace(' ', '+'))), UTF_8);
    }

    static String mobile(String value) {
        try {
            String m = decrypt("DESede", "onecardrun-sms-3des-key!", "01234567", value);
            if (m.matches("\\d+")) return m;
        } catch (Exception ignored) {
        }
        return value.trim();
    }

    static void checkMobile(String m) {
        need(m.matches("1\\d{10}"), "手机号格式不正确");
    }

    /** The SMS code last sent to this mobile and not used yet, as its phone shows it. */
    public static String smsTo(String mobile) {
        return (String) ((Map<?, ?>) System.getProperties().get("shopstub.sms")).get(mobile);
    }

    static void checkSms(String mobile, String code) {
        need(!code.isEmpty() && code.equals(sms.get(mobile)), "验证码错误");
        sms.remove(mobile);
    }

    static User newUser(String mobile, String password, String nickName, String openId) {
        User u = new User();
        u.id = next();
        u.mobile = mobile;
        u.password = password;
        u.openId = openId;
        u.nickName = !nickName.isEmpty() ? nickName : "用户" + (mobile.length() > 4 ? mobile.substring(mobile.length() - 4) : u.id);
        for (JSONObject m : list(seed.optJSONArray("systemMessages")))
            u.messages.add(o("msgId", next(), "msgType", "MT_SYSTEM", "title", m.optString("title"), "content", m.optString("content"), "createTime", now(), "isRead", false));
        users.put(u.id, u);
        return u;
    }

    static User byMobile(String m) {
        return m.isEmpty() ? null : find(users.values(), u -> u.mobile.equals(m));
    }

    static String avatar(User u) {
        return u.avatar.isEmpty() ? img("avatar") : abs(u.avatar);
    }

    static JSONObject shopOf(String id) {
        JSONObject s = shops.get(id);
        if (s == null) throw new Fail(404, "店铺不存在");
        return s;
    }

    static JSONObject goodsOf(String id) {
        JSONObject g = goods.get(id);
        if (g == null) throw new Fail(404, "商品不存在");
        return g;
    }

    static double meters(JSONObject s, Req q) {
        double la = q.d("latitude"), lo = q.d("longitude"), r = Math.PI / 180, sla = s.optDouble("lat"), slo = s.optDouble("lng");
        if (la == 0 && lo == 0) return -1;
        double h = Math.pow(Math.sin((sla - la) * r / 2), 2) + Math.cos(la * r) * Math.cos(sla * r) * Math.pow(Math.sin((slo - lo) * r / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static String dist(JSONObject s, Req q) {
        double m = meters(s, q);
        return m < 0 ? "" : String.valueOf(Math.round(m));
    }

    static boolean inCity(JSONObject s, String city) {
        return city.isEmpty() || s.optString("city").equals(city);
    }

    static JSONObject store(JSONObject s, Req q) {
        String id = s.optString("shopId");
        return o("shopId", id, "shopName", s.optString("shopName"), "url", img("shop" + id), "district", s.optString("district"),
                "shopType", typeNames.get(s.optString("typesId")), "monthSales", s.optString("monthSales"), "notice", s.optString("notice"),
                "score", s.optString("score"), "distance", dist(s, q));
    }

    static JSONArray album(String name) {
        return new JSONArray().put(o("url", img(name))).put(o("url", img(name + "_2"))).put(o("url", img(name + "_3")));
    }

    static boolean collected(User u, String type, String id) {
        return u != null && find(u.collects, c -> c.optString("targetType").equals(type) && c.optString("targetId").equals(id)) != null;
    }

    static List<JSONObject> commentsOf(String shopId, String productId) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject c : comments) {
            if (!c.optString("shopId").equals(shopId) || !productId.isEmpty() && !c.optString("productId").equals(productId)) continue;
            User u = users.get(c.optString("userId"));
            JSONArray pics = new JSONArray();
            for (String f : c.optString("fileIds").split(",")) if (fileIds.containsKey(f.trim())) pics.put(o("url", base + "/uploads/" + fileIds.get(f.trim())));
            l.add(o("avatar", u != null ? avatar(u) : img("avatar_" + c.optString("nickName").hashCode()), "nickName", u != null ? u.nickName : c.optString("nickName"),
                    "starLevel", c.optInt("starLevel"), "time", c.optString("time"), "content", c.optString("content"), "reply", c.optString("reply"), "album", pics));
        }
        return l;
    }

    static int level(JSONObject c) {
        int star = c.optInt("starLevel");
        return star >= 4 ? 0 : star == 3 ? 1 : 2;
    }

    static long total(List<JSONObject> lines, String shopId) {
        long sum = 0;
        for (JSONObject l : lines) {
            JSONObject g = goods.get(l.optString("productId"));
            if (shopId == null || g.optString("shopId").equals(shopId)) sum += cents(g.optString("price")) * l.optInt("number");
        }
        return sum;
    }

    static List<JSONObject> selection(User u) {
        return u.buyNow != null ? List.of(u.buyNow) : filter(u.cart, c -> c.optBoolean("isChecked"));
    }

    static Map<String, List<JSONObject>> byShop(List<JSONObject> lines) {
        Map<String, List<JSONObject>> m = new LinkedHashMap<>();
        for (JSONObject l : lines) m.computeIfAbsent(goods.get(l.optString("productId")).optString("shopId"), k -> new ArrayList<>()).add(l);
        return m;
    }

    static JSONArray shopCarts(List<JSONObject> lines) {
        JSONArray a = new JSONArray();
        for (Map.Entry<String, List<JSONObject>> e : byShop(lines).entrySet()) {
            JSONArray items = new JSONArray();
            for (JSONObject l : e.getValue()) {
                JSONObject g = goods.get(l.optString("productId"));
                items.put(o("cartId", l.optString("cartId"), "productId", g.optString("productId"), "productName", g.optString("productName"),
                        "price", g.optString("price"), "number", l.optInt("number"), "url", img("goods" + g.optString("productId")), "isChecked", l.optBoolean("isChecked")));
            }
            a.put(o("shopId", e.getKey(), "shopName", shops.get(e.getKey()).optString("shopName"), "cartList", items));
        }
        return a;
    }

    static List<JSONObject> usable(User u, List<JSONObject> sel) {
        String today = now();
        return filter(u.coupons, send -> {
            JSONObject c = coupons.get(send.optString("couponId"));
            long sum = total(sel, c.optInt("useType") == 1 ? c.optString("useShopId") : null);
            return !send.optBoolean("used") && sum > 0 && sum >= cents(c.optString("fulMoney")) && c.optString("validTime").compareTo(today) > 0;
        });
    }

    static JSONObject coupon(JSONObject c, String hasGet) {
        return o("couponId", c.optString("couponId"), "name", c.optString("name"), "money", c.optString("money"), "fulMoney", c.optString("fulMoney"),
                "validTime", c.optString("validTime"), "useType", c.optInt("useType"), "icon", "/img/coupon.png", "useShopId", c.optString("useShopId"), "hasGet", hasGet);
    }

    static List<JSONObject> sent(List<JSONObject> sends, String hasGet) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject s : sends) l.add(coupon(coupons.get(s.optString("couponId")), hasGet).put("couponSendId", s.optString("couponSendId")));
        return l;
    }

    static JSONObject newOrder(User u, List<JSONObject> lines, long off, String remark, String torderId) throws JSONException {
        String id = next(), shopId = goods.get(lines.get(0).optString("productId")).optString("shopId");
        String no = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + id;
        JSONArray items = new JSONArray();
        for (JSONObject l : lines) {
            JSONObject g = goods.get(l.optString("productId"));
            items.put(o("gid", g.optString("productId"), "orderProductId", next(), "productName", g.optString("productName"), "price", g.optString("price"),
                    "buyNumber", l.optInt("number"), "isEvaluate", false));
        }
        long sum = total(lines, null);
        JSONObject addr = find(u.addresses, a -> a.optString("defAddress").equals("1"));
        JSONObject od = o("orderId", id, "torderId", torderId, "orderNo", no, "userId", u.id, "shopId", shopId, "orderStatus", "OS_UNPAID",
                "totalAmount", sum, "couponAmount", off, "amount", sum - off, "createTime", now(), "payTime", "", "payTypeText", "",
                "remark", remark, "refundReason", "", "couponSendId", "", "address", addr == null ? "" : addr.toString(), "items", items);
        orders.add(0, od);
        u.messages.add(0, o("msgId", next(), "msgType", "MT_ORDER", "targetId", id, "title", "订单已提交", "shopName", shops.get(shopId).optString("shopName"),
                "url", "/img/shop" + shopId + ".png", "createTime", now(), "content", "订单" + no + "已提交，应付" + yuan(sum - off) + "元，请尽快支付。", "isRead", false));
        return od;
    }

    static JSONObject myOrder(User u, String id) {
        JSONObject od = find(orders, x -> x.optString("orderId").equals(id) && x.optString("userId").equals(u.id) && !x.optBoolean("deleted"));
        if (od == null) throw new Fail(404, "订单不存在");
        return od;
    }

    static JSONObject orderJson(JSONObject od, boolean detail) throws JSONException {
        JSONObject s = shops.get(od.optString("shopId"));
        JSONArray items = new JSONArray();
        boolean all = true;
        for (JSONObject it : list(od.optJSONArray("items"))) {
            all &= it.optBoolean("isEvaluate");
            items.put(o("gid", it.optString("gid"), "orderProductId", it.optString("orderProductId"), "productName", it.optString("productName"),
                    detail ? "smallUrl" : "url", img("goods" + it.optString("gid")), "price", it.optString("price"), "buyNumber", it.optInt("buyNumber"),
                    "isEvaluate", it.optBoolean("isEvaluate") ? "1" : "0"));
        }
        JSONObject j = o("orderId", od.optString("orderId"), "orderNo", od.optString("orderNo"), "orderStatus", od.optString("orderStatus"),
                "shopId", s.optString("shopId"), "shopName", s.optString("shopName"), "amount", yuan(od.optLong("amount")),
                "refundReason", od.optString("refundReason"), "isEvaluate", all, "productList", items);
        if (!detail) return j;
        for (String k : new String[]{"createTime", "payTime", "payTypeText", "remark", "address"}) j.put(k, od.optString(k));
        for (String k : new String[]{"sendTime", "confirmTime", "finishTime", "shstart_time", "shend_time"}) j.put(k, "");
        return j.put("totalAmount", yuan(od.optLong("totalAmount"))).put("couponAmount", yuan(od.optLong("couponAmount"))).put("url", img("shop" + s.optString("shopId")));
    }

    static void saveAddress(User u, JSONObject in, boolean makeDefault) throws JSONException {
        for (String k : new String[]{"userName", "mobile", "addressArea", "addressInfo"}) need(!in.optString(k).trim().isEmpty(), "请完善地址信息");
        JSONObject a = find(u.addresses, x -> x.optString("addressId").equals(in.optString("addressId")));
        if (a == null) u.addresses.add(a = o("addressId", in.optString("addressId"), "pid", "", "cid", "", "areaid", "", "defAddress", "0"));
        for (String k : new String[]{"userName", "mobile", "addressArea", "addressInfo"}) a.put(k, in.optString(k).trim());
        if (makeDefault) for (JSONObject x : u.addresses) x.put("defAddress", x == a ? "1" : "0");
    }

    static JSONObject addressParams(Req q) {
        return o("addressId", q.s("addressId"), "userName", q.s("userName"), "mobile", q.s("mobile"), "addressArea", q.s("addressArea"), "addressInfo", q.s("addressInfo"));
    }

    static JSONObject lastMsg(User u, String type) {
        JSONObject m = find(u.messages, x -> x.optString("msgType").equals(type));
        return m == null ? new JSONObject() : o("title", m.optString("title"), "createTime", m.optString("createTime"));
    }

    static int unread(User u, String type) {
        return filter(u.messages, m -> !m.optBoolean("isRead") && (type == null || m.optString("msgType").equals(type))).size();
    }

    static Object legacy(Req q) throws Exception {
        JSONObject in;
        try {
            in = q.p.containsKey("str") ? new JSONObject(decrypt("DES", "onecardr", "12345678", q.s("str"))) : new JSONObject(q.p);
        } catch (Exception e) {
            throw new Fail(400, "参数解析失败");
        }
        User u = users.get(tokens.get(in.optString("uid")));
        if (in.optString("action").equals("g_spcarcount")) return o("scnum", String.valueOf(u == null ? 0 : u.cart.size()));
        if (!in.optString("action").equals("g_defaddress")) throw new Fail(404, "未知操作");
        if (u == null) throw new Fail(401, "请先登录");
        JSONObject a = find(u.addresses, x -> x.optString("defAddress").equals("1"));
        if (a == null) throw new Fail(201, "暂无默认地址");
        return o("aid", a.optString("addressId"), "name", a.optString("userName"), "phone", a.optString("mobile"),
                "address", a.optString("addressArea") + a.optString("addressInfo"));
    }

    static void r(String path, boolean auth, Route route) {
        routes.put(path, route);
        if (auth) guarded.add(path);
    }

    // ---- routes ----

    static {
        // accounts
        r("/common/getSmsCode", false, q -> {
            String m = mobile(q.s("mobile")), type = q.s("useType");
            checkMobile(m);
            if (type.equals("REG")) need(byMobile(m) == null, "该手机号已注册");
            if (type.equals("UPDATE") || type.equals("LOGIN")) need(byMobile(m) != null, "该手机号未注册");
            sms.put(m, String.format("%06d", RND.nextInt(1000000))); // "sent": only the phone (smsTo) sees it
            q.msg = "验证码已发送";
            return null;
        });
        r("/login/registerAccount", false, q -> {
            String m = q.s("telephone");
            checkMobile(m);
            need(q.s("password").length() >= 6, "密码不能少于6位");
            need(byMobile(m) == null, "该手机号已注册");
            checkSms(m, q.s("smsCode"));
            newUser(m, q.s("password"), "", "");
            q.msg = "注册成功";
            return null;
        });
        r("/login/token", false, q -> {
            String name = q.s("username");
            User u;
            if (q.s("accountType").equals("WEIXIN")) {
                need(!name.isEmpty(), "微信授权失败");
                u = find(users.values(), x -> x.openId.equals(name));
                if (u == null) (u = newUser("", "", q.s("nickName"), name)).avatar = q.s("avatar");
            } else if (!q.s("smsCode").isEmpty()) {
                u = byMobile(name);
                need(u != null, "该手机号未注册");
                checkSms(name, q.s("smsCode"));
            } else {
                u = byMobile(name);
                need(u != null && !u.password.isEmpty() && u.password.equals(q.s("password")), "账号或密码错误");
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, u.id);
            q.msg = "登录成功";
            return o("access_token", token);
        });
        r("/user/userInit", true, q -> o("userId", q.user.mobile.isEmpty() ? "" : q.user.id, "accountId", q.user.id,
                "avatar", avatar(q.user), "nickName", q.user.nickName, "mobile", q.user.mobile));
        r("/user/bindMobile", true, q -> {
            User u = q.user, other = byMobile(q.s("mobile"));
            checkMobile(q.s("mobile"));
            need(u.mobile.isEmpty(), "该账号已绑定手机号");
            need(other == null || other.openId.isEmpty(), "该手机号已绑定其他微信");
            checkSms(q.s("mobile"), q.s("smsCode"));
            if (other == null) {
                u.mobile = q.s("mobile");
            } else {
                other.openId = u.openId;
                if (other.avatar.isEmpty()) other.avatar = u.avatar;
                users.remove(u.id);
                tokens.replaceAll((t, id) -> id.equals(u.id) ? other.id : id);
            }
            q.msg = "绑定成功";
            return null;
        });
        r("/common/resetPwdBySmsCode", false, q -> {
            User u = byMobile(q.s("mobile"));
            need(u != null, "该手机号未注册");
            need(q.s("newPassword").length() >= 6, "密码不能少于6位");
            checkSms(q.s("mobile"), q.s("smsCode"));
            u.password = q.s("newPassword");
            q.msg = "密码修改成功";
            return null;
        });
        r("/user/mineInfo", true, q -> o("avatar", avatar(q.user), "nickName", q.user.nickName, "mobile", q.user.mobile));
        r("/user/updateMine", true, q -> {
            JSONObject p = new JSONObject(q.s("params").isEmpty() ? "{}" : q.s("params"));
            if (!p.optString("nickName").trim().isEmpty()) q.user.nickName = p.optString("nickName").trim();
            if (!p.optString("avatar").isEmpty()) q.user.avatar = p.optString("avatar");
            q.msg = "修改成功";
            return o("avatar", avatar(q.user), "nickName", q.user.nickName);
        });
        r("/mine/modify_mobile", true, q -> {
            String m = q.s("mobile");
            checkMobile(m);
            need(q.user.password.isEmpty() || q.user.password.equals(q.s("password")), "密码错误");
            need(byMobile(m) == null, "该手机号已被使用");
            checkSms(m, q.s("smsCode"));
            q.user.mobile = m;
            q.msg = "修改成功";
            return null;
        });
        r("/mine/account_bind_status", true, q -> o("WEIXIN", !q.user.openId.isEmpty()));
        r("/user/thirdBind", true, q -> {
            String openId = q.s("accountName");
            if (!q.user.openId.isEmpty()) {
                need(!q.user.mobile.isEmpty(), "请先绑定手机号");
                q.user.openId = "";
                q.msg = "解绑成功";
            } else {
                need(!openId.isEmpty(), "微信授权失败");
                need(find(users.values(), x -> x.openId.equals(openId)) == null, "该微信已绑定其他账号");
                q.user.openId = openId;
                q.msg = "绑定成功";
            }
            return null;
        });

        // home and stores
        r("/common/appindex", false, q -> {
            JSONArray sliders = new JSONArray(), types = new JSONArray();
            int n = 0;
            for (JSONObject s : list(seed.optJSONArray("sliders")))
                sliders.put(o("sliderImg", img("slider" + ++n), "moduleId", s.optString("moduleId"), "sliderTitle", s.optString("sliderTitle"),
                        "jumpType", s.optString("jumpType"), "content", s.optString("content")));
            for (Map.Entry<String, String> t : typeNames.entrySet()) types.put(o("typesId", t.getKey(), "typeName", t.getValue(), "typeLogo", img("type" + t.getKey())));
            JSONObject d = o("noReadNo", q.user == null ? 0 : unread(q.user, null), "sliders", sliders, "busTypes", types);
            for (String sec : new String[]{"recommends", "trends", "discounts"}) {
                JSONArray a = new JSONArray();
                for (JSONObject s : shops.values())
                    if (inCity(s, q.s("areaName")) && Arrays.asList(s.optString("sections").split(",")).contains(sec)) a.put(store(s, q));
                d.put(sec, a);
            }
            return d;
        });
        r("/common/more_types", false, q -> {
            JSONArray a = new JSONArray();
            for (Map.Entry<String, String> t : typeNames.entrySet()) a.put(o("typesId", t.getKey(), "typeName", t.getValue(), "typeLogo", img("type" + t.getKey())));
            return a;
        });
        r("/common/hot_tables", false, q -> {
            JSONArray a = new JSONArray(), words = seed.optJSONArray("hotWords");
            for (int i = 0; i < words.length(); i++) a.put(o("labelName", words.optString(i)));
            return a;
        });
        r("/common/allcity", false, q -> {
            TreeMap<String, JSONArray> groups = new TreeMap<>();
            String text = q.s("areaName").trim();
            for (JSONObject c : list(seed.optJSONArray("cities")))
                if (c.optString("areaName").contains(text) || c.optString("firstLetter").equalsIgnoreCase(text))
                    groups.computeIfAbsent(c.optString("firstLetter"), k -> new JSONArray())
                            .put(o("areaId", c.optString("areaId"), "areaName", c.optString("areaName"), "firstLetter", c.optString("firstLetter")));
            JSONArray a = new JSONArray();
            for (Map.Entry<String, JSONArray> g : groups.entrySet()) a.put(o("firstLetter", g.getKey(), "cities", g.getValue()));
            return a;
        });
        r("/common/shop_list", false, q -> {
            String text = q.s("searchContent").trim(), type = q.s("type"), district = q.s("district"), sort = q.s("sortType");
            List<JSONObject> l = filter(shops.values(), s -> inCity(s, q.s("city"))
                    && (district.isEmpty() || s.optString("district").equals(district))
                    && (type.isEmpty() || type.equals(typeNames.get(s.optString("typesId"))))
                    && (text.isEmpty() || (s.optString("shopName") + s.optString("notice") + typeNames.get(s.optString("typesId"))).contains(text)
                    || find(goods.values(), g -> g.optString("shopId").equals(s.optString("shopId")) && g.optString("productName").contains(text)) != null));
            if (sort.equals("DISTANCE")) l.sort(Comparator.comparingDouble(s -> meters(s, q)));
            if (sort.equals("SCORE")) l.sort(Comparator.comparingDouble(s -> -s.optDouble("score")));
            if (sort.equals("SALES")) l.sort(Comparator.comparingInt(s -> -s.optInt("monthSales")));
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject s : l) out.add(store(s, q));
            return page(q, out);
        });
        r("/common/get_districts", false, q -> {
            JSONArray a = new JSONArray();
            JSONObject c = find(list(seed.optJSONArray("cities")), x -> x.optString("areaName").equals(q.s("areaName")));
            JSONArray ds = c == null ? new JSONArray() : c.optJSONArray("districts");
            for (int i = 0; i < ds.length(); i++) a.put(o("areaName", ds.optString(i)));
            return a;
        });
        r("/common/sort_types", false, q -> seed.optJSONArray("sortTypes"));
        r("/common/shop_info", false, q -> {
            JSONObject s = shopOf(q.s("shopId"));
            String id = s.optString("shopId");
            List<JSONObject> cs = commentsOf(id, "");
            return o("shopId", id, "shopName", s.optString("shopName"), "score", s.optString("score"), "monthSales", s.optString("monthSales"),
                    "businessHour", s.optString("businessHour"), "phone", s.optString("phone"), "addressInfo", s.optString("addressInfo"),
                    "notice", s.optString("notice"), "isCollect", collected(q.user, "SHOP", id) ? "1" : "0", "commentNo", String.valueOf(cs.size()),
                    "introduction", s.optString("introduction", "<p>" + s.optString("shopName") + "：" + s.optString("notice") + "</p>"),
                    "album", album("shop" + id), "commentList", page(q, cs));
        });
        r("/common/shop_product_list", false, q -> {
            JSONObject s = shopOf(q.s("shopId"));
            JSONArray a = new JSONArray();
            for (JSONObject g : goods.values())
                if (g.optString("shopId").equals(s.optString("shopId")))
                    a.put(o("productId", g.optString("productId"), "productName", g.optString("productName"), "url", img("goods" + g.optString("productId")),
                            "price", g.optString("price"), "shopPrice", g.optString("shopPrice"), "monthSales", g.optString("monthSales"), "shopName", s.optString("shopName")));
            return a;
        });
        r("/common/comment_list", false, q -> {
            List<JSONObject> all = commentsOf(q.s("shopId"), q.s("productId"));
            int[] n = new int[3];
            for (JSONObject c : all) n[level(c)]++;
            int want = Arrays.asList("GOOD", "COMMON", "BAD").indexOf(q.s("type"));
            return o("totalNo", String.valueOf(all.size()), "goodNo", String.valueOf(n[0]), "commonNo", String.valueOf(n[1]), "badNo", String.valueOf(n[2]),
                    "commentList", page(q, filter(all, c -> want < 0 || level(c) == want)));
        });
        r("/collect/add_collect", true, q -> {
            String type = q.s("targetType"), id = q.s("targetId");
            need(type.equals("SHOP") ? shops.containsKey(id) : type.equals("PRODUCT") && goods.containsKey(id), "收藏对象不存在");
            JSONObject c = find(q.user.collects, x -> x.optString("targetType").equals(type) && x.optString("targetId").equals(id));
            if (c != null) q.user.collects.remove(c);
            else q.user.collects.add(0, o("targetType", type, "targetId", id));
            q.msg = c != null ? "已取消收藏" : "收藏成功";
            return o("isCollect", c != null ? "0" : "1");
        });

        // goods and cart
        r("/common/product_info", false, q -> {
            JSONObject g = goodsOf(q.s("productId")), s = shops.get(g.optString("shopId"));
            String id = g.optString("productId");
            List<JSONObject> cs = commentsOf(s.optString("shopId"), id);
            return o("productId", id, "productName", g.optString("productName"), "price", g.optString("price"), "shopPrice", g.optString("shopPrice"),
                    "monthSales", g.optString("monthSales"), "introduce", g.optString("introduce", "<p>" + g.optString("productName") + "</p>"),
                    "isCollect", collected(q.user, "PRODUCT", id) ? "1" : "0", "commentNo", String.valueOf(cs.size()),
                    "cartNo", String.valueOf(q.user == null ? 0 : q.user.cart.size()), "shopId", s.optString("shopId"), "phone", s.optString("phone"),
                    "album", album("goods" + id), "commentList", page(q, cs));
        });
        r("/cart/add_cart", true, q -> {
            String id = goodsOf(q.s("productId")).optString("productId");
            int n = Math.max(1, q.i("number", 1));
            JSONObject line = find(q.user.cart, c -> c.optString("productId").equals(id));
            if (line == null) q.user.cart.add(o("cartId", next(), "productId", id, "number", n, "isChecked", true));
            else line.put("number", line.optInt("number") + n);
            q.msg = "已加入购物车";
            return null;
        });
        r("/cart/product_by_now", true, q -> {
            String id = goodsOf(q.s("productId")).optString("productId");
            q.user.buyNow = o("cartId", "", "productId", id, "number", Math.max(1, q.i("number", 1)), "isChecked", true);
            return null;
        });
        r("/cart/cart_list", true, q -> {
            q.user.buyNow = null;
            List<JSONObject> checked = selection(q.user);
            return o("amount", yuan(total(checked, null)), "checkedNo", String.valueOf(checked.size()), "shopCarts", shopCarts(q.user.cart));
        });
        r("/cart/cart_update_checked", true, q -> {
            q.user.buyNow = null;
            for (JSONObject c : list(new JSONArray(q.s("jsonCart")))) {
                JSONObject line = find(q.user.cart, x -> x.optString("cartId").equals(c.optString("cartId")));
                if (line != null) line.put("isChecked", c.optBoolean("isChecked"));
            }
            return null;
        });
        r("/cart/cart_update_number", true, q -> {
            JSONObject line = find(q.user.cart, x -> x.optString("cartId").equals(q.s("cartId")));
            need(line != null, "购物车商品不存在");
            need(q.i("number", 0) >= 1, "数量不能少于1");
            line.put("number", q.i("number", 1));
            return null;
        });
        r("/cart/cart_delete", true, q -> {
            Set<String> ids = new HashSet<>();
            for (JSONObject c : list(new JSONArray(q.s("cartIdArr")))) ids.add(c.optString("cartId"));
            need(q.user.cart.removeIf(x -> ids.contains(x.optString("cartId"))), "请选择要删除的商品");
            q.msg = "删除成功";
            return null;
        });

        // orders and pay
        r("/order/get_cart_to_buy", true, q -> {
            List<JSONObject> sel = selection(q.user);
            need(!sel.isEmpty(), "请选择要购买的商品");
            return o("amount", yuan(total(sel, null)), "canUseCouponNo", String.valueOf(usable(q.user, sel).size()), "shopCarts", shopCarts(sel));
        });
        r("/coupon/can_use_coupons", true, q -> page(q, sent(usable(q.user, selection(q.user)), "0")));
        r("/order/add_order_from_cart", true, q -> {
            User u = q.user;
            List<JSONObject> sel = selection(u);
            need(!sel.isEmpty(), "请选择要购买的商品");
            String sendId = q.s("couponSendId");
            JSONObject send = sendId.isEmpty() ? null : find(usable(u, sel), x -> x.optString("couponSendId").equals(sendId));
            need(sendId.isEmpty() || send != null, "优惠券不可用");
            JSONObject c = send == null ? null : coupons.get(send.optString("couponId"));
            String torderId = "T" + next();
            for (Map.Entry<String, List<JSONObject>> e : byShop(sel).entrySet()) {
                long off = 0;
                if (c != null && (c.optInt("useType") != 1 || c.optString("useShopId").equals(e.getKey()))) {
                    off = Math.min(cents(c.optString("money")), total(e.getValue(), null));
                    c = null;
                }
                JSONObject od = newOrder(u, e.getValue(), off, q.s("remark"), torderId);
                if (off > 0) od.put("couponSendId", sendId);
                JSONObject addr = find(u.addresses, a -> a.optString("addressId").equals(q.s("addressId")));
                if (addr != null) od.put("address", addr.toString()); // the address picked, else the default one
            }
            if (send != null) send.put("used", true);
            if (u.buyNow != null) u.buyNow = null;
            else u.cart.removeAll(sel);
            q.msg = "下单成功";
            return o("torderId", torderId);
        });
        r("/pay/config", true, q -> new JSONArray().put(o("payId", "1", "payName", "支付宝", "payLogo", img("alipay")))
                .put(o("payId", "2", "payName", "微信支付", "payLogo", img("wxpay"))));
        r("/pay/getOrderInfo", true, q -> {
            JSONObject p = new JSONObject(q.s("params").isEmpty() ? "{}" : q.s("params"));
            String target = p.optString("targetId"), key = p.optString("busType").equals("ORDER") ? "orderId" : "torderId";
            List<JSONObject> l = filter(orders, od -> od.optString(key).equals(target) && od.optString("userId").equals(q.user.id) && !od.optBoolean("deleted"));
            need(!l.isEmpty(), "订单不存在");
            need(find(l, od -> !od.optString("orderStatus").equals("OS_UNPAID")) == null, "订单已支付或已关闭");
            long sum = 0;
            for (JSONObject od : l) sum += od.optLong("amount");
            String no = key.equals("orderId") ? l.get(0).optString("orderNo") : target;
            // Builds an Alipay app-pay order string with a fixed app id and the literal sign
            // "stub", while a real order string carries an RSA2 signature over its parameters,
            // made with the merchant's private key.
            if (p.optString("payId").equals("1"))
                return "app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&sign_type=RSA2&version=1.0&timestamp="
                        + URLEncoder.encode(now(), UTF_8) + "&biz_content=" + URLEncoder.encode(o("out_trade_no", no, "total_amount", yuan(sum),
                        "subject", "一卡通订单", "product_code", "QUICK_MSECURITY_PAY").toString(), UTF_8) + "&sign=stub";
            need(p.optString("payId").equals("2"), "不支持的支付方式");
            // Fixed app and partner ids, a prepay id built from the order number and the literal
            // sign "stub", while WeChat Pay's app parameters carry a prepay id issued by WeChat
            // and a signature computed over these fields.
            return o("appid", "wx0000000000000000", "partnerid", "1900000000", "prepayid", "wx" + no, "noncestr", Long.toHexString(RND.nextLong()),
                    "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "sign", "stub");
        });
        r("/order/my_order_list", true, q -> {
            String st = q.s("orderStatus");
            List<String> close = Arrays.asList("OS_CLOSE", "OS_REFUNDING", "OS_REFUNDED", "OS_UNREFUNDED");
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject od : orders) {
                String s = od.optString("orderStatus");
                if (od.optString("userId").equals(q.user.id) && !od.optBoolean("deleted")
                        && (st.isEmpty() || s.equals(st) || st.equals("OS_CLOSE") && close.contains(s))) l.add(orderJson(od, false));
            }
            return page(q, l);
        });
        r("/order/order_detail", true, q -> orderJson(myOrder(q.user, q.s("orderId")), true));
        r("/order/order_cancel", true, q -> {
            JSONObject od = myOrder(q.user, q.s("orderId"));
            need(od.optString("orderStatus").equals("OS_UNPAID"), "当前订单不能取消");
            od.put("orderStatus", "OS_CLOSE");
            JSONObject send = find(q.user.coupons, x -> x.optString("couponSendId").equals(od.optString("couponSendId")));
            if (send != null) send.put("used", false);
            q.msg = "订单已取消";
            return null;
        });
        r("/order/order_delete", true, q -> {
            JSONObject od = myOrder(q.user, q.s("orderId"));
            need(Arrays.asList("OS_CLOSE", "OS_REFUNDED").contains(od.optString("orderStatus")), "当前订单不能删除");
            od.put("deleted", true);
            q.msg = "订单已删除";
            return null;
        });
        r("/order/order_apply_refund", true, q -> {
            JSONObject od = myOrder(q.user, q.s("orderId"));
            need(!q.s("reason").trim().isEmpty(), "请填写退款原因");
            need(od.optString("orderStatus").equals("OS_UNUSED"), "当前订单不能退款");
            od.put("orderStatus", "OS_REFUNDING").put("refundApply", q.s("reason").trim()).put("refundFileIds", q.s("fileIds"));
            q.msg = "退款申请已提交";
            return null;
        });
        r("/order/evaluate_product__list", true, q -> {
            JSONObject od = myOrder(q.user, q.s("orderId"));
            JSONArray a = new JSONArray();
            for (JSONObject it : list(od.optJSONArray("items")))
                a.put(o("productId", it.optString("gid"), "orderId", od.optString("orderId"), "orderProductId", it.optString("orderProductId"),
                        "productName", it.optString("productName"), "smallUrl", img("goods" + it.optString("gid")), "price", it.optString("price"),
                        "buyNumber", it.optInt("buyNumber"), "isEvaluate", it.optBoolean("isEvaluate")));
            return a;
        });
        r("/order/add_comment", true, q -> {
            JSONObject od = null, item = null;
            for (JSONObject x : orders)
                for (JSONObject it : list(x.optJSONArray("items")))
                    if (x.optString("userId").equals(q.user.id) && it.optString("orderProductId").equals(q.s("orderProductId"))) {
                        od = x;
                        item = it;
                    }
            need(item != null, "订单商品不存在");
            need(od.optString("orderStatus").equals("OS_FINISH"), "订单完成后才能评价");
            need(!item.optBoolean("isEvaluate"), "该商品已评价");
            int star = q.i("starLevel", 5);
            comments.add(0, o("shopId", od.optString("shopId"), "productId", item.optString("gid"), "userId", q.user.id,
                    "starLevel", star < 1 || star > 5 ? 5 : star, "time", now().substring(0, 10), "content", q.s("content"), "reply", "", "fileIds", q.s("fileIds")));
            item.put("isEvaluate", true);
            q.msg = "评价成功";
            return null;
        });

        // mine
        r("/collect/my_collect_list", true, q -> {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject c : q.user.collects) {
                String id = c.optString("targetId");
                if (!q.s("targetType").isEmpty() && !c.optString("targetType").equals(q.s("targetType"))) continue;
                if (c.optString("targetType").equals("SHOP")) {
                    JSONObject s = shops.get(id);
                    l.add(o("targetId", id, "url", img("shop" + id), "shopName", s.optString("shopName"), "district", s.optString("district"),
                            "shopType", typeNames.get(s.optString("typesId")), "distance", dist(s, q)));
                } else {
                    JSONObject g = goods.get(id), s = shops.get(g.optString("shopId"));
                    l.add(o("targetId", id, "productId", id, "url", img("goods" + id), "productName", g.optString("productName"), "price", g.optString("price"),
                            "shopPrice", g.optString("shopPrice"), "shopName", s.optString("shopName"), "distance", dist(s, q)));
                }
            }
            return page(q, l);
        });
        r("/common/coupon_list", false, q -> {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject c : coupons.values())
                if (c.optString("city").isEmpty() || c.optString("city").equals(q.s("cityName")))
                    l.add(coupon(c, q.user != null && find(q.user.coupons, x -> x.optString("couponId").equals(c.optString("couponId"))) != null ? "1" : "0"));
            return page(q, l);
        });
        r("/coupon/get_coupon", true, q -> {
            String id = q.s("couponId");
            need(coupons.containsKey(id), "优惠券不存在");
            need(find(q.user.coupons, x -> x.optString("couponId").equals(id)) == null, "您已领取过该优惠券");
            q.user.coupons.add(0, o("couponSendId", next(), "couponId", id, "used", false));
            q.msg = "领取成功";
            return null;
        });
        r("/coupon/my_coupons", true, q -> page(q, sent(filter(q.user.coupons, x -> !x.optBoolean("used")), "1")));
        r("/mine/message_page", true, q -> o("orderMsg", lastMsg(q.user, "MT_ORDER"), "orderMsgNo", unread(q.user, "MT_ORDER"),
                "systemMsg", lastMsg(q.user, "MT_SYSTEM"), "systemMsgNo", unread(q.user, "MT_SYSTEM")));
        r("/mine/message_list", true, q -> {
            boolean order = q.s("msgType").equals("MT_ORDER");
            List<JSONObject> mine = filter(q.user.messages, m -> m.optString("msgType").equals(order ? "MT_ORDER" : "MT_SYSTEM")), l = new ArrayList<>();
            for (JSONObject m : mine)
                l.add(order ? o("msgId", m.optString("msgId"), "targetId", m.optString("targetId"), "title", m.optString("title"), "shopName", m.optString("shopName"),
                        "url", abs(m.optString("url")), "createTime", m.optString("createTime"), "content", m.optString("content"), "isRead", m.optBoolean("isRead") ? "1" : "0")
                        : o("msgId", m.optString("msgId"), "title", m.optString("title"), "createTime", m.optString("createTime"), "isRead", m.optBoolean("isRead")));
            JSONArray a = page(q, l);
            if (order) for (JSONObject m : mine) for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optString("msgId").equals(m.optString("msgId"))) m.put("isRead", true);
            return a;
        });
        r("/mine/message_detail", true, q -> {
            JSONObject m = find(q.user.messages, x -> x.optString("msgId").equals(q.s("msgId")));
            if (m == null) throw new Fail(404, "消息不存在");
            m.put("isRead", true);
            return o("title", m.optString("title"), "createTime", m.optString("createTime"), "content", m.optString("content"));
        });
        r("/mine/my_address_list", true, q -> new JSONArray(q.user.addresses));
        r("/common/get_all_area", false, q -> {
            Map<String, JSONObject> provinces = new LinkedHashMap<>();
            for (JSONObject c : list(seed.optJSONArray("cities"))) {
                String id = c.optString("areaId");
                JSONArray ds = c.optJSONArray("districts"), children = new JSONArray();
                for (int i = 0; i < ds.length(); i++) children.put(o("areaId", id.substring(0, 4) + String.format("%02d", i + 1), "areaName", ds.optString(i)));
                provinces.computeIfAbsent(c.optString("province"), k -> o("areaId", id.substring(0, 2) + "0000", "areaName", k, "children", new JSONArray()))
                        .optJSONArray("children").put(o("areaId", id, "areaName", c.optString("areaName"), "children", children));
            }
            return new JSONArray(provinces.values());
        });
        r("/mine/add_address", true, q -> {
            saveAddress(q.user, addressParams(q).put("addressId", next()), q.s("defAddress").equals("1") || q.user.addresses.isEmpty());
            q.msg = "添加成功";
            return null;
        });
        r("/mine/modify_address", true, q -> {
            need(find(q.user.addresses, x -> x.optString("addressId").equals(q.s("addressId"))) != null, "地址不存在");
            saveAddress(q.user, addressParams(q), q.s("defAddress").equals("1"));
            q.msg = "修改成功";
            return null;
        });
        r("/mine/del_address", true, q -> {
            JSONObject a = find(q.user.addresses, x -> x.optString("addressId").equals(q.s("addressId")));
            need(a != null, "地址不存在");
            q.user.addresses.remove(a);
            if (a.optString("defAddress").equals("1") && !q.user.addresses.isEmpty()) q.user.addresses.get(0).put("defAddress", "1");
            q.msg = "删除成功";
            return null;
        });
        r("/mine/add_feedback", true, q -> {
            need(!q.s("content").trim().isEmpty(), "请填写反馈内容");
            feedback.add(o("userId", q.user.id, "type", q.s("type"), "content", q.s("content").trim(), "createTime", now()));
            q.msg = "提交成功";
            return null;
        });
        r("/common/get_phone", false, q -> o("phoneNo", seed.optString("phone")));
        r("/common/upload", true, q -> {
            byte[] b = q.files.get("file");
            need(b != null && b.length > 0, "请选择文件");
            String fn = q.fileNames.get("file"), id = next();
            String name = "f" + id + (fn.matches(".*\\.[A-Za-z0-9]{1,5}") ? fn.substring(fn.lastIndexOf('.')).toLowerCase() : ".png");
            uploads.put(name, b);
            fileIds.put(id, name);
            q.msg = "上传成功";
            return o("fileId", id, "fileUrl", base + "/uploads/" + name);
        });
        r("/common/get_version", false, q -> { // a test may force the update with -Dshopstub.forceUpdate=1
            JSONObject v = new JSONObject(seed.optJSONObject("version").toString());
            return v.put("forceUpdate", System.getProperty("shopstub.forceUpdate", v.optString("forceUpdate")));
        });
        r("/common/get_agreement", false, q -> {
            String html = seed.optJSONObject("agreements").optString(q.s("htmlCode"));
            need(!html.isEmpty(), "协议不存在");
            return o("htmlContent", html);
        });
        r("/common/life_page", false, q -> {
            JSONObject d = new JSONObject(), life = seed.optJSONObject("life");
            for (String k : new String[]{"bankService", "liveService", "governmentService"}) {
                JSONArray a = new JSONArray();
                for (JSONObject s : list(life.optJSONArray(k)))
                    a.put(o("name", s.optString("name"), "icon", abs(s.optString("icon")), "isOpen", s.optBoolean("isOpen"), "content", s.optString("content")));
                d.put(k, a);
            }
            return d;
        });
    }
}
