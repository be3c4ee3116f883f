// Stand-in for the app's own server (the AppCommonService behind cn.welrara.baselib.service.UrlService): a local HTTP server over an in-memory store, saved to a folder when one is given; it also serves the online-parameter files of that folder.
package cn.welrara.stubserver;

import cn.welrara.baselib.service.ServerManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class PaintServer {
    public static final String URL_PROPERTY = "paint.server.url";
    public static final String CONTEXT = "/AppCommonService/";
    public static final String PARAMS_PROPERTY = "paint.params.url";
    /** GET PARAMS + "config_<package>.json" answers the file of that name in the store folder (the app's online parameters). */
    public static final String PARAMS = "/DoodleDraw/online_params/";

    public static final int OK = 0;
    public static final int ACCOUNT_EXISTS = 1;
    public static final int NO_ACCOUNT = 2;
    public static final int WRONG_PASSWORD = 3;
    public static final int PAID = 4;
    public static final int BAD_REQUEST = 5;
    public static final int WRONG_OLD_PASSWORD = 6;
    public static final int ORDER_NOT_PAID = 7;

    private static final Gson GSON = new Gson();

    static final class Account {
        String accountId;
        String password;
        String userName;
        String uid;
        String phoneModel;
        String pkgName;
        int type;
        boolean isVIP;
        long vipOverTime;
        boolean isSyncOpen;
    }

    static final class AppSettings {
        boolean isShowAd;
        int adStrategy;
    }

    static final class Store {
        Map<String, Account> accounts = new LinkedHashMap<>();
        Map<String, AppSettings> apps = new HashMap<>();
        Map<String, Set<String>> purchases = new HashMap<>();
        Set<String> paidOrders = new HashSet<>();
        Set<String> usedOrders = new HashSet<>();
        Set<String> unlockedContacts = new HashSet<>();
        Map<String, Map<String, String>> installs = new LinkedHashMap<>();
        List<Map<String, String>> unlockRequests = new ArrayList<>();
        List<Map<String, String>> feedbacks = new ArrayList<>();
        List<Long> starts = new ArrayList<>();
        List<Map<String, String>> orderReports = new ArrayList<>();
        List<Map<String, String>> payUploads = new ArrayList<>();
    }

    private final HttpServer http;
    private final File folder;
    private final File storeFile;
    private Store store = new Store();

    private PaintServer(int port, File folder) throws IOException {
        this.folder = folder;
        storeFile = folder == null ? null : new File(folder, "store.json");
        if (storeFile != null && storeFile.isFile()) {
            store = GSON.fromJson(new String(Files.readAllBytes(storeFile.toPath()), StandardCharsets.UTF_8), Store.class);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        http.createContext(CONTEXT, this::handle);
        http.createContext(PARAMS, this::params);
    }

    public static PaintServer start(int port) throws IOException {
        return start(port, null);
    }

    public static PaintServer start(int port, File folder) throws IOException {
        PaintServer server = new PaintServer(port, folder);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        PaintServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? new File(args[1]) : null);
        System.out.println(URL_PROPERTY + "=" + server.url());
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + CONTEXT;
    }

    public PaintServer useForApp() {
        System.setProperty(URL_PROPERTY, url());
        System.setProperty(PARAMS_PROPERTY, "http://localhost:" + http.getAddress().getPort() + PARAMS);
        ServerManager.init();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void unlockContact(String pkgName, String contact) {
        store.unlockedContacts.add(pkgName + "/" + contact);
        save();
    }

    public synchronized int feedbackCount() {
        return store.feedbacks.size();
    }

    public synchronized int startCount() {
        return store.starts.size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        int httpCode = 200;
        try {
            String name = exchange.getRequestURI().getPath().substring(CONTEXT.length());
            if (!"POST".equals(exchange.getRequestMethod())) {
                httpCode = 405;
                answer = reply(BAD_REQUEST, null);
            } else {
                Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
                synchronized (this) {
                    answer = dispatch(name, form);
                    if (answer != null) {
                        save();
                    }
                }
                if (answer == null) {
                    httpCode = 404;
                    answer = reply(BAD_REQUEST, null);
                }
            }
        } catch (RuntimeException e) {
            httpCode = 500;
            answer = reply(BAD_REQUEST, null);
        }
        send(exchange, httpCode, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void params(HttpExchange exchange) throws IOException {
        File file = folder == null ? null : new File(folder, exchange.getRequestURI().getPath().substring(PARAMS.length()));
        boolean found = file != null && file.isFile();
        send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file.toPath()) : new byte[0]);
    }

    private static void send(HttpExchange exchange, int httpCode, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(httpCode, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject dispatch(String name, Map<String, String> f) {
        switch (name) {
            case "RegisterService":
                return register(f.get("pkgName"), f.get("accountId"), f.get("password"), f.get("phoneModel"), f.get("uid"));
            case "LonginService":
                return login(f.get("accountId"), f.get("password"));
            case "ResetPasswordService":
                return resetPassword(f.get("accountId"), f.get("password"), f.get("newPassword"));
            case "UserDeleteService":
                return deleteUser(f.get("accountId"));
            case "LoginWithUnionIdService":
                return loginWithUnionId(f.get("unionId"), f.get("pkgName"), f.get("userName"), f.get("type"), f.get("phoneModel"));
            case "FeedBack":
                if (isEmpty(f.get("content"))) {
                    return reply(BAD_REQUEST, null);
                }
                store.feedbacks.add(record(f));
                return reply(OK, null);
            case "InstallAppServer":
                if (isEmpty(f.get("pkgName")) || isEmpty(f.get("phoneId"))) {
                    return reply(BAD_REQUEST, null);
                }
                store.installs.put(f.get("pkgName") + "/" + f.get("phoneId"), record(f));
                return reply(OK, null);
            case "StartAppServer":
                store.starts.add(parseLong(f.get("startTime")));
                return reply(OK, null);
            case "OrderService":
                store.orderReports.add(record(f));
                return reply(OK, null);
            case "UploadPayInfoService":
                if (isEmpty(f.get("payInfo"))) {
                    return reply(BAD_REQUEST, null);
                }
                store.payUploads.add(record(f));
                return reply(OK, null);
            case "QueryAppConfigService": {
                JsonObject config = new JsonObject();
                config.addProperty("adStrategy", appSettings(f.get("pkgName")).adStrategy);
                return reply(OK, config);
            }
            case "QueryAdPlugin": {
                JsonObject plugin = new JsonObject();
                plugin.addProperty("isShowAd", appSettings(f.get("pkgName")).isShowAd);
                return reply(OK, plugin);
            }
            case "UnlockService":
                return unlock(f);
            case "PayInfoService":
                return payInfo(f.get("accountId"), f.get("productId1"), f.get("productId2"), f.get("productId3"));
            case "PaintVIPService":
                return grantVip(f.get("accountId"), f.get("vipTimeType"), f.get("xiaomiOrderId"));
            case "QueryVIPInfoService":
                return vipInfo(store.accounts.get(f.get("accountId")));
            case "SetCloudSyncInfoService":
            case "QueryCloudSyncInfoService": {
                Account account = store.accounts.get(f.get("accountId"));
                if (account == null) {
                    return reply(NO_ACCOUNT, null);
                }
                if (name.startsWith("Set")) {
                    account.isSyncOpen = Boolean.parseBoolean(f.get("isSyncOpen"));
                }
                JsonObject sync = new JsonObject();
                sync.addProperty("accountId", account.accountId);
                sync.addProperty("isSyncOpen", account.isSyncOpen);
                return reply(OK, sync);
            }
            default:
                return null;
        }
    }

    private JsonObject register(String pkgName, String accountId, String password, String phoneModel, String uid) {
        if (isEmpty(accountId) || isEmpty(password)) {
            return reply(BAD_REQUEST, null);
        }
        if (store.accounts.containsKey(accountId)) {
            return reply(ACCOUNT_EXISTS, null);
        }
        Account account = new Account();
        account.accountId = accountId;
        account.password = password;
        account.userName = accountId;
        account.uid = isEmpty(uid) ? UUID.randomUUID().toString() : uid;
        account.phoneModel = phoneModel;
        account.pkgName = pkgName;
        account.type = 0;
        store.accounts.put(accountId, account);
        return reply(OK, user(account));
    }

    private JsonObject login(String accountId, String password) {
        Account account = store.accounts.get(accountId);
        if (account == null) {
            return reply(NO_ACCOUNT, null);
        }
        if (account.password == null || !account.password.equals(password)) {
            return reply(WRONG_PASSWORD, null);
        }
        return reply(OK, user(account));
    }

    private JsonObject resetPassword(String accountId, String oldPassword, String newPassword) {
        Account account = store.accounts.get(accountId);
        if (account == null) {
            return reply(NO_ACCOUNT, null);
        }
        if (account.password == null || !account.password.equals(oldPassword)) {
            return reply(WRONG_OLD_PASSWORD, null);
        }
        if (isEmpty(newPassword)) {
            return reply(BAD_REQUEST, null);
        }
        account.password = newPassword;
        return reply(OK, null);
    }

    private JsonObject deleteUser(String accountId) {
        if (store.accounts.remove(accountId) == null) {
            return reply(NO_ACCOUNT, null);
        }
        store.purchases.remove(accountId);
        return reply(OK, null);
    }

    private JsonObject loginWithUnionId(String unionId, String pkgName, String userName, String type, String phoneModel) {
        if (isEmpty(unionId)) {
            return reply(BAD_REQUEST, null);
        }
        Account account = store.accounts.get(unionId);
        if (account == null) {
            account = new Account();
            account.accountId = unionId;
            account.uid = UUID.randomUUID().toString();
            account.pkgName = pkgName;
            account.type = (int) parseLong(type);
            store.accounts.put(unionId, account);
        }
        if (!isEmpty(userName)) {
            account.userName = userName;
        }
        account.phoneModel = phoneModel;
        return reply(OK, user(account));
    }

    private JsonObject unlock(Map<String, String> f) {
        if (isEmpty(f.get("accountId"))) {
            return reply(BAD_REQUEST, null);
        }
        store.unlockRequests.add(record(f));
        JsonObject info = new JsonObject();
        info.addProperty("isUnlock", store.unlockedContacts.contains(f.get("pkgName") + "/" + f.get("accountId")));
        return reply(OK, info);
    }

    private JsonObject payInfo(String accountId, String... productIds) {
        Set<String> bought = store.purchases.get(accountId);
        JsonArray paid = new JsonArray();
        for (String productId : productIds) {
            if (bought != null && productId != null && bought.contains(productId)) {
                paid.add(productId);
            }
        }
        return answer(OK, paid.size() > 0 ? PAID : OK, paid);
    }

    private JsonObject grantVip(String accountId, String vipTimeType, String orderId) {
        Account account = store.accounts.get(accountId);
        if (account == null) {
            return reply(NO_ACCOUNT, null);
        }
        int timeType = (int) parseLong(vipTimeType);
        if (timeType < 1 || timeType > 4) {
            return reply(BAD_REQUEST, null);
        }
        if (isEmpty(orderId) || !store.paidOrders.contains(orderId) || store.usedOrders.contains(orderId)) {
            return reply(ORDER_NOT_PAID, null);
        }
        store.usedOrders.add(orderId);
        long now = System.currentTimeMillis();
        if (timeType == 1) {
            account.vipOverTime = -1;
        } else if (!account.isVIP || account.vipOverTime != -1) {
            long from = account.isVIP && account.vipOverTime > now ? account.vipOverTime : now;
            long days = timeType == 2 ? 365 : timeType == 3 ? 30 : 1;
            account.vipOverTime = from + TimeUnit.DAYS.toMillis(days);
        }
        account.isVIP = true;
        return vipInfo(account);
    }

    private JsonObject vipInfo(Account account) {
        if (account == null) {
            return reply(NO_ACCOUNT, null);
        }
        JsonObject info = new JsonObject();
        info.addProperty("accountId", account.accountId);
        info.addProperty("isVIP", account.isVIP);
        info.addProperty("vipOverTime", account.vipOverTime);
        return reply(OK, info);
    }

    private AppSettings appSettings(String pkgName) {
        AppSettings settings = pkgName == null ? null : store.apps.get(pkgName);
        return settings == null ? new AppSettings() : settings;
    }

    private static JsonObject user(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("accountId", account.accountId);
        user.addProperty("password", account.password);
        user.addProperty("userName", account.userName);
        user.addProperty("uid", account.uid);
        user.addProperty("phoneModel", account.phoneModel);
        user.addProperty("type", account.type);
        return user;
    }

    private static JsonObject reply(int code, JsonElement result) {
        return answer(code, code, result);
    }

    private static JsonObject answer(int status, int errorCode, JsonElement result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("errorCode", errorCode);
        if (result != null) {
            answer.add("result", result);
        }
        return answer;
    }

    private static Map<String, String> record(Map<String, String> form) {
        Map<String, String> record = new LinkedHashMap<>(form);
        record.put("receivedAt", String.valueOf(System.currentTimeMillis()));
        return record;
    }

    private void save() {
        if (storeFile == null) {
            return;
        }
        try {
            storeFile.getParentFile().mkdirs();
            Files.write(storeFile.toPath(), GSON.toJson(store).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot save " + storeFile, e);
        }
    }

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
