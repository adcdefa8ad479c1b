package com.lanlaren.wisecity.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for the app's own backend (the city-services server that GlobalUtils.getServerURL()
 * names), which can't be had. It answers the app's API paths ("forum/indexApi", ...) on a loopback
 * port with the reply shapes the app's parsers read: {"state":0,"data":...}; state 2 when a path
 * needs a session and the Sid header names none; 1001 (or the state the screen reads, e.g. 15 for
 * a wrong login) with a message when the request is refused.
 *
 * Everything is in memory and generic per module (the path's first segment): create* stores the
 * posted fields plus the ids, creator and time the parsers read; index* / search* page the stored
 * rows by curPage or fromId (data.objs[], data.curPage, data.fromId); view* returns one row;
 * update* / delete* / favorite* change them. Paths that do something the generic verbs can't
 * (login, forum threads, clubs and events, orders, ...) have their own code below. Data the app
 * only reads (regions, banners, weather, agreement, contact numbers, the region's supermarket)
 * comes from a seed file: stubs/server/seed.json relative to the working directory, or the file the
 * system property wisecity.server.seed names.
 */
public class BackendServer {

    public static final String SEED_PROPERTY = "wisecity.server.seed";
    public static final String DEFAULT_SEED = "stubs/server/seed.json";
    static final int PAGE = 20;

    /** A stored row, a request's parameters or a reply object. */
    static final class Row extends LinkedHashMap<String, Object> {
        Row() {
        }

        Row(Map<String, ?> m) {
            super(m);
        }

        int i(String k) {
            return num(get(k));
        }

        String s(String k) {
            Object v = get(k);
            return v == null ? "" : v.toString();
        }

        Row with(String k, Object v) {
            put(k, v);
            return this;
        }
    }

    /** Ends a request with a state other than 0; data is the message or object the app reads. */
    static final class Refusal extends RuntimeException {
        final int state;
        final Object data;

        Refusal(int state, Object data) {
            super(String.valueOf(data), null, false, false);
            this.state = state;
            this.data = data;
        }
    }

    private static Refusal refuse(String message) {
        return new Refusal(1001, message);
    }

    private final Map<String, List<Row>> tables = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Row seed;
    private int lastId = 1000;
    private HttpServer http;
    private ExecutorService pool;

    public BackendServer() throws IOException {
        this(Paths.get(System.getProperty(SEED_PROPERTY, DEFAULT_SEED)));
    }

    public BackendServer(Path seedFile) throws IOException {
        byte[] bytes;
        if (Files.exists(seedFile)) {
            bytes = Files.readAllBytes(seedFile);
        } else {
            try (InputStream in = BackendServer.class.getResourceAsStream("/seed.json")) {
                if (in == null) throw new IOException("seed file not found: " + seedFile.toAbsolutePath());
                bytes = in.readAllBytes();
            }
        }
        seed = new Row(map(Json.read(new String(bytes, StandardCharsets.UTF_8))));
        for (Map.Entry<String, Object> e : map(seed.get("rows")).entrySet()) {
            for (Object o : list(e.getValue())) {
                Row r = new Row(map(o));
                rowsOf(e.getKey()).add(r);
                lastId = Math.max(lastId, r.i("idd"));
            }
        }
    }

    // ------------------------------------------------------------------ HTTP

    public synchronized void start() throws IOException {
        if (http != null) return;
        // Port 0 has the system pick a free port, so the base URL changes with each start, unlike
        // the app's backend at a fixed address; getBaseUrl reads the port back from the bound
        // address, and main prints it for the app's wisecity.server.url property.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    public synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        pool.shutdownNow();
        http = null;
    }

    /** Base URL with a trailing slash; the app appends paths such as "forum/indexApi". */
    public synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Copies of the rows a table (a module such as "forum", or "user", "favorite", "member", "order") now holds. */
    public synchronized List<Map<String, Object>> rows(String table) {
        return rowsOf(table).stream().map(r -> (Map<String, Object>) new LinkedHashMap<String, Object>(r)).collect(Collectors.toList());
    }

    /** Stores a row as the server's own data (a test's input, or a pay provider's notice); returns its idd. */
    public synchronized int add(String table, Map<String, Object> fields) {
        return insert(table, new Row(fields)).i("idd");
    }

    /** Changes one stored field of a row, as the server's operator or a pay provider's notice would. */
    public synchronized void set(String table, int id, String key, Object value) {
        need(table, id).put(key, value);
    }

    /** Forgets every login session, as the server does when sessions time out. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer();
        server.start();
        System.out.println("Backend stand-in at " + server.getBaseUrl()
                + "  (run the app with -Dwisecity.server.url=" + server.getBaseUrl() + ")");
        Thread.currentThread().join();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            // "//uploadFile/..." (base URL + "/uploadFile/uploadApi") parses as an authority, so take the raw text.
            String path = ex.getRequestURI().getRawSchemeSpecificPart().split("\\?", 2)[0]
                    .replaceAll("/+", "/").replaceFirst("^/", "");
            byte[] file;
            synchronized (this) {
                file = uploads.get(path);
            }
            if (file != null && "GET".equals(ex.getRequestMethod())) {
                send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", file);
                return;
            }
            Row p = new Row();
            form(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Map<String, byte[]> files = new HashMap<>();
            if (type.startsWith("multipart/form-data")) {
                multipart(body, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), p, files);
            } else {
                form(new String(body, StandardCharsets.UTF_8), p);
            }
            int slash = path.indexOf('/');
            if (slash <= 0 || slash == path.length() - 1) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object[] reply;
            synchronized (this) {
                reply = handle(path.substring(0, slash), path.substring(slash + 1), p, files,
                        ex.getRequestHeaders().getFirst("Sid"));
            }
            send(ex, 200, "application/json; charset=utf-8", Json.write(
                    new Row().with("state", reply[0]).with("data", reply[1])).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 200, "application/json; charset=utf-8",
                    Json.write(new Row().with("state", 3).with("data", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private static void form(String s, Row p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static final Pattern NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

    private static void multipart(byte[] body, String boundary, Row p, Map<String, byte[]> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int skip = 4;
            if (headEnd < 0 || headEnd > next) {
                headEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                skip = 2;
            }
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next;
            if (end > 0 && body[end - 1] == '\n') end--;
            if (end > 0 && body[end - 1] == '\r') end--;
            byte[] content = Arrays.copyOfRange(body, headEnd + skip, Math.max(headEnd + skip, end));
            Matcher n = NAME.matcher(head);
            if (n.find()) {
                if (FILENAME.matcher(head).find()) files.put(n.group(1), content);
                else p.put(n.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ dispatch

    private static final Set<String> SESSION_MODULES = Set.of("address", "blacklist", "checkin", "score", "pay",
            "userIdentify", "shopIdentify", "usernameUpdate", "tag", "shopMember", "shopNotice", "shopItemCategory", "order");
    private static final Pattern SESSION_ACTIONS = Pattern.compile(
            "(create|update|delete|favorite|handle|quit|confirm|apply|put|reset|add|evaluate|cancel|receive|send|refresh"
                    + "|indexMy|IndexMy|indexUser|indexAddMember|indexBlacklist|binding|push|checkIn|delivery).*");

    Object[] handle(String module, String action, Row p, Map<String, byte[]> files, String sid) {
        Integer me = sid == null ? null : sessions.get(sid);
        if (me != null && find("user", me) == null) me = null;
        if (me == null && needsSession(module, action, p)) return new Object[] {2, "登录超时"};
        try {
            return new Object[] {0, route(module, action, p, files, me == null ? 0 : me)};
        } catch (Refusal r) {
            return new Object[] {r.state, r.data};
        }
    }

    private static boolean needsSession(String module, String action, Row p) {
        if (module.equals("site") || module.equals("userAGod") || module.equals("uploadFile")) return false;
        if (module.equals("userASec")) return action.startsWith("binding");
        if (action.startsWith("indexEvaluate") || action.startsWith("evaluateIndex")) return false;
        if ((action.startsWith("indexMy") || action.startsWith("IndexMy"))
                && !action.startsWith("indexMyFavorite") && !action.startsWith("indexMyReply")) {
            return p.i("id") == 0 && p.i("userId") == 0;
        }
        return SESSION_MODULES.contains(module) || SESSION_ACTIONS.matcher(action).matches();
    }

    private Object route(String module, String action, Row p, Map<String, byte[]> files, int me) {
        String path = module + "/" + action;
        switch (path) {
        // account
        case "site/loginApi": return login(p);
        case "userASec/registerUApi": return register(p);
        case "userASec/resetPwdApi": return resetPassword(p);
        case "userASec/bindingTelApi": return bindPhone(p, me);
        case "userAGod/loginWithThirdPartyApi": return thirdPartyLogin(p);
        case "user/viewApi": return viewUser(p.i("id") > 0 ? p.i("id") : me, me);
        case "user/refreshPersonApi": return viewUser(me, me);
        case "user/updateApi": return updateUser(p, me);
        case "user/updatePwdApi": return updatePassword(p, me);
        case "usernameUpdate/updateNameApi": return rename(p, me);
        case "user/refreshRct": return refreshChatToken(me);
        case "user/indexUserVisitorApi":
            return page(where("visitor", r -> r.i("objectId") == me), p, false, r -> pub(r.i("userId")));
        case "user/addShopMemberWithPhoneApi": return userByPhone(p.s("phone"));
        case "checkin/checkInApi": return checkIn(me);
        case "uploadFile/uploadApi": return upload(p, files);
        // read-only data from the seed
        case "region/indexApi":
            if (!p.s("v").isEmpty() && p.s("v").equals(seed.s("regionVersion"))) throw refuse("已是最新");
            return new Row().with("its", seed.get("regions")).with("rv", seed.s("regionVersion"));
        // ... plus the rows a test added (server().add): banner {regionId, place hb|sb|yb, kind, objectId, ...},
        // weather {regionId, weather, future}, contactUs {kind, name, phone}, pictureWord {pwId, content, image, ...}
        case "banner/bm3dot2Api": return banner(me, p.i("ari"));
        case "weather/weather3dot2Api": return weather(p.s("ari"));
        case "site/agreement3dot2Api": return seed.s("agreement");
        case "contactus/contactUsApi": {
            List<Object> all = new ArrayList<>(list(seed.get("contactUs")));
            all.addAll(rowsOf("contactUs"));
            return all;
        }
        case "pictureWord/viewApi": {
            List<Row> added = where("pictureWord", r -> r.s("pwId").equals(p.s("pwId")));
            Object pw = added.isEmpty() ? map(seed.get("pictureWords")).get(p.s("pwId")) : added;
            if (pw == null) throw refuse("内容不存在");
            return pw;
        }
        // social
        case "follow/createApi": case "follow/deleteApi": return follow(p.i("id"), me, action.startsWith("create"));
        case "follow/indexApi": return follows(p, me);
        case "blacklist/createApi": return blacklist(p.i("id"), me, true);
        case "blacklist/deleteApi": return blacklist(p.i("id"), me, false);
        case "blacklist/indexApi":
            return page(where("blacklist", r -> r.i("userId") == me), p, false, r -> pub(r.i("objectId")));
        case "tag/indexPApi": return tags(me);
        case "tag/createApi": return createTag(p);
        case "tag/resetMyTagsApi": return resetTags(p, me);
        case "comment/indexMyReplyApi":
            return page(where("comment", r -> r.i("userId") != me && (r.i("replyToUserId") == me || r.i("authorId") == me)),
                    p, false, r -> out("comment", r, me, false));
        case "forum/indexApi": return forumIndex(p, me);
        case "userIdentify/viewApi": return identify(where("userIdentify", r -> r.i("userId") == me), 1001);
        case "userIdentify/createApi": return upsertIdentify("userIdentify", r -> r.i("userId") == me, p, me);
        case "shopIdentify/viewApi":
            return identify(where("shopIdentify", r -> r.i("shopId") == p.i("shopId") && r.i("type") == p.i("type")), 1002);
        case "shopIdentify/createApi":
            ownShop(p.i("shopId"), me);
            return upsertIdentify("shopIdentify", r -> r.i("shopId") == p.i("shopId") && r.i("type") == p.i("type"), p, me);
        // clubs and events
        case "club/applyForJoinApi": return applyForJoin(p.i("coe"), p.i("id"), p.s("message"), me);
        case "club/indexAddMemberApi": return applications(p, me);
        case "club/handleAddMemberApi": return handleApplication(p, me);
        case "club/indexMemberApi": return memberIndex(p, me);
        case "club/handleMemberApi": return handleMember(p, me);
        case "club/quitApi": return quit(1, p.i("id"), me);
        case "event/quitApi": return quit(2, p.i("id"), me);
        case "event/deleteApi": // the creator cancels the event: it stays, with the status the app shows as cancelled (7)
            owned("event", p.i("id"), me).put("status", 7);
            return new Row();
        case "club/indexBlacklistApi":
            return page(where("cblack", r -> r.i("coe") == p.i("coe") && r.i("objectId") == p.i("oid")), p, false,
                    r -> new Row(r).with("user", pub(r.i("userId"))));
        case "club/putToBlacklistApi": return putToBlacklist(p, me);
        case "club/updateNoticeApi": {
            Row club = owned("club", p.i("id"), me);
            club.put("notice", p.i("t") == 2 ? "" : p.s("ctx"));
            return out("club", club, me, true);
        }
        case "club/IndexMyClubApi": {
            int uid = p.i("id") > 0 ? p.i("id") : me;
            return page(where("club", r -> role(1, r.i("idd"), uid) > 0), p, false, r -> out("club", r, me, false));
        }
        case "club/viewForRCApi": return out("club", need("club", p.i("id")), me, false);
        case "event/viewForRCApi": return out("event", need("event", p.i("id")), me, false);
        case "event/indexApi": {
            Row data = page(rowsOf("event"), p, false, r -> out("event", r, me, false));
            if (p.i("curPage") == 0) {
                data.put("hc", sorted(rowsOf("club"), false).stream().limit(8).map(r -> out("club", r, me, false))
                        .collect(Collectors.toList()));
            }
            return data;
        }
        case "event/indexInCApi": {
            Row data = page(where("event", r -> r.i("clubId") == p.i("cid")), p, false, r -> out("event", r, me, false));
            Row club = find("club", p.i("cid"));
            if (club != null) data.put("club", out("club", club, me, true));
            return data;
        }
        case "event/indexMyJoinApi": {
            int uid = p.i("id") > 0 ? p.i("id") : me;
            return page(where("event", r -> role(2, r.i("idd"), uid) > 1), p, false, r -> out("event", r, me, false));
        }
        // shops and items
        case "shop/view3dot0Api": return view("shop", p.i("shopId"), me);
        case "shop/viewSupermarketApi": return view("shop", supermarket(p), me);
        case "shop/addAPhotoApi": case "item/addAPhotoApi": {
            if (rowId(module, p) == 0) return expand(p.s("url")); // an item still being written: its album is sent with it
            Row r = owned(module, rowId(module, p), me);
            String images = r.s("images");
            r.put("images", (images.isEmpty() ? "" : images + ";") + expand(p.s("url")));
            return r.get("images"); // the album screen reads data as the ';'-joined images, the new one last
        }
        case "shop/updatePhotoApi": case "item/updatePhotoApi": {
            Row r = owned(module, rowId(module, p), me);
            r.put("images", expand(p.s("urls")));
            return new Row().with("images", r.get("images"));
        }
        case "shopNotice/updateApi": return ownShop(p.i("shopId"), me).with("notice", p.s("content")).get("notice");
        case "item/indexSalesApi": // a shop's sales and the items sold below their origin price, each with its shop
            return page(where("item", r -> r.i("kind") == 3 || r.i("originPrice") > r.i("price")), p, false, r -> out("item", r, me, true));
        case "item/viewSalesApi": {
            Row sale = first(where("item", r -> r.i("shopId") == p.i("shopId") && r.i("kind") == 3));
            if (sale == null) throw refuse("该商家暂无优惠活动");
            return out("item", sale, me, true);
        }
        case "item/updateSalesApi": {
            ownShop(p.i("shopId"), me);
            Row sale = first(where("item", r -> r.i("shopId") == p.i("shopId") && r.i("kind") == 3));
            if (p.i("doType") == 2) {
                if (sale != null) rowsOf("item").remove(sale);
                return new Row();
            }
            for (String k : new String[] {"startTime", "endTime"}) {
                if (p.s(k).matches("\\d{4}-\\d{2}-\\d{2}")) p.put(k, p.s(k) + " 00:00:00"); // kept as a datetime column keeps a date
            }
            if (sale == null) return create("item", p.with("kind", "3"), me);
            sale.putAll(storable("item", p));
            return out("item", sale.with("updateTime", now()), me, false);
        }
        case "item/resetItemsPositionApi": return reorder("item", p.i("shopId"), p.s("itemIds"), me);
        case "shopItemCategory/reorderApi": return reorder("shopItemCategory", p.i("shopId"), p.s("cIds"), me);
        case "address/indexMyApi": return addresses(p, me);
        case "address/updateDefaultApi":
            for (Row r : where("address", r -> r.i("userId") == me)) {
                r.put("isDefault", r.i("idd") == p.i("id") && p.i("default") == 1 ? 1 : 0);
            }
            return new Row();
        // orders and payment
        case "pay/orderApi": return order(p, me);
        case "pay/orderDApi": {
            Row shop = need("shop", p.i("shid"));
            if (p.i("tp") <= 0) throw refuse("请输入金额");
            Row o = insert("order", new Row().with("userId", me).with("shopId", shop.i("idd")).with("type", 2)
                    .with("status", 0).with("payType", p.i("paytype")).with("totalFee", p.i("tp")));
            return payRequest(o.with("outTradeNo", "WC" + o.i("idd")));
        }
        case "pay/orderRApi": {
            Row o = mine("order", p.i("oid"), me);
            if (o.i("status") != 0) throw refuse("订单已过期");
            return payRequest(o);
        }
        case "order/viewApi": return view("order", p.i("oid"), me);
        case "order/indexUApi":
            return page(where("order", r -> r.i("userId") == me && inGroup(r, p.i("t"))), p, false, r -> out("order", r, me, false));
        case "order/indexSApi":
            ownShop(p.i("shid"), me);
            return page(where("order", r -> r.i("shopId") == p.i("shid") && inGroup(r, p.i("t"))), p, false,
                    r -> out("order", r, me, false));
        // courier deliveries; deliveryStatus as the app reads it: 1 waiting for a courier, 2/3 taken, 4 done, 5/6 cancelled
        case "order/deliveryIndexApi":
            return page(where("order", r -> r.i("deliveryStatus") > 0), p, false, r -> out("order", r, me, false));
        case "order/deliveryIndexMyApi":
            return page(where("order", r -> r.i("deliveryUserId") == me), p, false, r -> out("order", r, me, false));
        case "order/deliveryAcceptApi": {
            Row o = need("order", p.i("oid"));
            if (o.i("deliveryStatus") != 1 || o.i("deliveryUserId") != 0) throw refuse("该订单已被接走");
            return out("order", o.with("deliveryUserId", me).with("deliveryStatus", 2), me, false);
        }
        case "order/cancelApi": {
            Row o = mine("order", p.i("oid"), me);
            if (o.i("status") != 0) throw refuse("该订单已付款，无法取消");
            rowsOf("order").remove(o);
            return new Row();
        }
        case "order/confirmApi": return orderStep(p.i("oid"), me, true, Set.of(3), 6);
        case "order/sendApi": return orderStep(p.i("oid"), me, true, Set.of(6), 9);
        case "order/confirmRejectApi": return orderStep(p.i("oid"), me, true, Set.of(3, 6), -1);
        case "order/receiveApi": {
            Row o = orderStep(p.i("oid"), me, false, Set.of(6, 8, 9), 10);
            insert("earning", new Row().with("shopId", o.i("shopId")).with("type", 1).with("orderIdOrEOrR", o.i("idd"))
                    .with("earning", o.i("totalFee")).with("postingTime", now()));
            return o;
        }
        case "order/evaluateApi": {
            Row o = mine("order", p.i("oid"), me);
            if (o.i("evaluated") > 0) throw refuse("该订单已评价");
            o.put("evaluated", 1);
            return insert("evaluate", new Row().with("userId", me).with("shopId", o.i("shopId"))
                    .with("shopItemId", p.i("shopItemId")).with("level", p.i("level")).with("content", p.s("content")));
        }
        case "order/evaluateReplyApi":
            need("evaluate", p.i("shopEvaluateId"));
            insert("evaluateReply", new Row().with("userId", me).with("shopEvaluateId", p.i("shopEvaluateId"))
                    .with("content", p.s("content")));
            return "回复成功";
        case "order/indexEvaluateApi":
            return page(where("evaluate", r -> (p.i("shopId") == 0 || r.i("shopId") == p.i("shopId"))
                    && (p.i("itemId") == 0 || r.i("shopItemId") == p.i("itemId"))), p, false, r -> out("evaluate", r, me, false));
        case "order/evaluateIndexReplyApi":
            return page(where("evaluateReply", r -> r.i("shopEvaluateId") == p.i("shopEvaluateId")), p, false,
                    r -> out("evaluateReply", r, me, false));
        case "order/shopIncomeApi": {
            ownShop(p.i("shid"), me);
            int[] sum = new int[4];
            for (Row e : where("earning", r -> r.i("shopId") == p.i("shid"))) sum[Math.min(3, Math.max(1, e.i("type")))] += e.i("earning");
            return new Row().with("totalEarnPrice", sum[1]).with("extractedPrice", sum[2])
                    .with("remainingPrice", sum[1] - sum[2] - sum[3]).with("drawBackPrice", sum[3]);
        }
        case "order/indexShopEarnApi":
            ownShop(p.i("shid"), me);
            return page(where("earning", r -> r.i("shopId") == p.i("shid") && (p.i("t") == 0 || r.i("type") == p.i("t"))),
                    p, false, r -> new Row(r).with("order", find("order", r.i("orderIdOrEOrR")) == null ? null
                            : out("order", find("order", r.i("orderIdOrEOrR")), me, false)));
        default:
            break;
        }
        // the generic verbs
        if (action.startsWith("create")) {
            Row r = create(module, p, me);
            return new Row(r).with("baseinfo", r).with("tipMsg", "发布成功");
        }
        if (action.startsWith("view")) return view(module, rowId(module, p), me);
        if (action.startsWith("favorite")) return favorite(module, p, me);
        if (action.startsWith("delete")) return delete(module, rowId(module, p), me);
        if (action.startsWith("index") || action.startsWith("Index") || action.startsWith("search")) {
            return index(module, action, p, me);
        }
        if (find(module, rowId(module, p)) == null) throw refuse("内容不存在");
        Row r = owned(module, rowId(module, p), me);
        r.putAll(storable(module, p));
        return out(module, r.with("updateTime", now()), me, false);
    }

    // ------------------------------------------------------------------ store

    private List<Row> rowsOf(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    private Row find(String table, int id) {
        if (id <= 0) return null;
        for (Row r : rowsOf(table)) if (r.i("idd") == id) return r;
        return null;
    }

    private Row need(String table, int id) {
        Row r = find(table, id);
        if (r == null) throw refuse("内容不存在或已被删除");
        return r;
    }

    private List<Row> where(String table, Predicate<Row> test) {
        return rowsOf(table).stream().filter(test).collect(Collectors.toList());
    }

    private int count(String table, Predicate<Row> test) {
        return (int) rowsOf(table).stream().filter(test).count();
    }

    private static Row first(List<Row> rows) {
        return rows.isEmpty() ? null : rows.get(0);
    }

    private Row insert(String table, Row r) {
        int id = ++lastId;
        r.put("idd", id);
        r.putIfAbsent("addTime", now());
        rowsOf(table).add(r);
        return r;
    }

    private static int num(Object o) {
        if (o == null) return 0;
        if (o instanceof Number) return ((Number) o).intValue();
        try {
            return (int) Double.parseDouble(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String norm(Object o) {
        String s = o == null ? "" : o.toString().trim();
        return s.matches("-?\\d+\\.0+") ? s.substring(0, s.indexOf('.')) : s;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    private static List<?> list(Object o) {
        return o instanceof List ? (List<?>) o : Collections.emptyList();
    }

    /** Upload file names in a value (one, or several joined by ';') become the URL they are served at. */
    private String expand(String value) {
        if (value == null || value.isEmpty()) return value;
        StringBuilder sb = new StringBuilder();
        for (String part : value.split(";")) {
            String key = part.trim().replaceFirst("^/+", "");
            if (sb.length() > 0) sb.append(';');
            sb.append(uploads.containsKey(key) ? getBaseUrl() + key : part);
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ generic verbs

    private static final Set<String> TRANSPORT = Set.of("platform", "appVersion", "ari", "shouldReturnInitialData",
            "curPage", "fromId", "doType", "csut", "file_name", "id", "idd");
    /** Posted names that the parsers read under another key (both are kept). */
    private static final Map<String, String> RENAME = Map.ofEntries(Map.entry("description", "desc"),
            Map.entry("ctext", "content"), Map.entry("cName", "categoryName"), Map.entry("reply_to_userid", "replyToUserId"),
            Map.entry("iCateId", "shopItemCategoryId"), Map.entry("tCnt", "totalCount"), Map.entry("mid", "moduleId"),
            Map.entry("obj", "objectId"), Map.entry("rid", "replyToCommentId"), Map.entry("ruid", "replyToUserId"),
            Map.entry("cid", "clubId"), Map.entry("eid", "eventId"), Map.entry("shid", "shopId"),
            Map.entry("addid", "addressId"), Map.entry("trty", "trafficType"), Map.entry("rmsg", "rejectMsg"));
    private static final Map<String, String> ID_PARAM = Map.of("comment", "did", "order", "oid",
            "shopMember", "memberId", "shopItemCategory", "cId");

    private static int rowId(String module, Row p) {
        String k = ID_PARAM.getOrDefault(module, module + "Id");
        return p.containsKey(k) ? p.i(k) : p.i("id");
    }

    private Row storable(String module, Row p) {
        Row r = new Row();
        for (Map.Entry<String, Object> e : p.entrySet()) {
            String k = e.getKey();
            if (TRANSPORT.contains(k) || k.equals(ID_PARAM.getOrDefault(module, module + "Id"))) continue;
            String v = expand(e.getValue().toString());
            // the app posts coordinates in millionths of a degree and reads them back in degrees
            if (k.endsWith("atitude") || k.endsWith("ongitude")) v = String.valueOf(degrees(v));
            r.put(k, v);
            if (RENAME.containsKey(k)) r.put(RENAME.get(k), v);
        }
        return r;
    }

    private Row create(String module, Row p, int me) {
        Row r = storable(module, p);
        if (module.equals("item") || module.equals("shopItemCategory") || module.equals("shopMember")) ownShop(r.i("shopId"), me);
        if (r.i("userId") == 0) r.put("userId", me);
        r.put("creatorId", me);
        r.putIfAbsent("status", module.equals("item") ? 0 : 1); // an item on sale is status 0, as the app reads it
        if (p.i("ari") > 0) r.putIfAbsent("regionId", p.i("ari"));
        r.put("viewCount", 0);
        insert(module, r);
        r.put(module + "Id", r.i("idd"));
        r.put("updateTime", r.get("addTime"));
        int id = r.i("idd");
        switch (module) {
        case "forum":
            if (r.i("forumMainId") > 0) {
                Row main = need("forum", r.i("forumMainId"));
                if (r.i("forumReplyToId") == 0) {
                    r.put("floor", 1 + count("forum", x -> x.i("forumMainId") == main.i("idd") && x.i("forumReplyToId") == 0));
                } else if (r.i("replyToUserId") == 0) {
                    r.put("replyToUserId", need("forum", r.i("forumReplyToId")).i("userId"));
                }
            } else {
                r.put("floor", 0); // the topic itself, shown as "主"
            }
            break;
        case "comment": {
            String target = commentModule(r.i("moduleId"));
            Row obj = target == null ? null : find(target, r.i("objectId"));
            r.put("authorId", obj == null ? 0 : obj.i("userId"));
            if (r.i("replyToCommentId") > 0 && r.i("replyToUserId") == 0) {
                r.put("replyToUserId", need("comment", r.i("replyToCommentId")).i("userId"));
            }
            break;
        }
        case "club":
        case "event":
            insert("member", new Row().with("coe", module.equals("club") ? 1 : 2).with("objectId", id)
                    .with("userId", me).with("role", 1).with("status", 1));
            break;
        case "address":
            r.put("isDefault", count("address", x -> x.i("userId") == me) == 1 ? 1 : 0);
            break;
        case "item":
        case "shopItemCategory":
            r.put("position", count(module, x -> x.i("shopId") == r.i("shopId")) - 1);
            break;
        default:
            break;
        }
        return out(module, r, me, false);
    }

    private Row view(String module, int id, int me) {
        Row r = need(module, id);
        r.put("viewCount", r.i("viewCount") + 1);
        return out(module, r, me, true);
    }

    /** A row the current user may change: theirs, or one of a shop they own. */
    private Row owned(String module, int id, int me) {
        Row r = need(module, id);
        if (r.i("userId") == me || r.i("creatorId") == me) return r;
        Row shop = module.equals("shop") ? null : find("shop", r.i("shopId"));
        if (shop != null && shop.i("userId") == me) return r;
        throw refuse("无权操作");
    }

    private Row mine(String module, int id, int me) {
        Row r = need(module, id);
        if (r.i("userId") != me) throw refuse("无权操作");
        return r;
    }

    private Row ownShop(int shopId, int me) {
        return owned("shop", shopId, me);
    }

    private Row delete(String module, int id, int me) {
        Row r = owned(module, id, me);
        rowsOf(module).remove(r);
        if (module.equals("forum")) rowsOf("forum").removeIf(x -> x.i("forumMainId") == id || x.i("forumReplyToId") == id);
        if (module.equals("comment")) rowsOf("comment").removeIf(x -> x.i("replyToCommentId") == id);
        if (module.equals("club") || module.equals("event")) {
            int coe = module.equals("club") ? 1 : 2;
            rowsOf("member").removeIf(x -> x.i("coe") == coe && x.i("objectId") == id);
        }
        rowsOf("favorite").removeIf(x -> x.s("module").equals(module) && x.i("objectId") == id);
        return new Row();
    }

    /** deal and yellowPage only favorite (doType 1 = on, anything else off); others 1/-1 favorite, 2/-2 like. */
    private Object favorite(String module, Row p, int me) {
        int id = rowId(module, p);
        need(module, id);
        int d = p.i("doType");
        boolean onlyFavorite = module.equals("deal") || module.equals("yellowPage");
        int kind = !onlyFavorite && Math.abs(d) == 2 ? 2 : 1;
        boolean on = onlyFavorite ? d == 1 : d > 0;
        rowsOf("favorite").removeIf(f -> f.s("module").equals(module) && f.i("objectId") == id && f.i("userId") == me && f.i("kind") == kind);
        if (on) insert("favorite", new Row().with("module", module).with("objectId", id).with("userId", me).with("kind", kind));
        if (onlyFavorite) return new Row().with("favorited", on ? 1 : 0);
        return marks(module, id, kind);
    }

    private int marks(String module, int id, int kind) {
        return count("favorite", f -> f.s("module").equals(module) && f.i("objectId") == id && f.i("kind") == kind);
    }

    private boolean marked(String module, int id, int kind, int me) {
        return me > 0 && count("favorite", f -> f.s("module").equals(module) && f.i("objectId") == id
                && f.i("kind") == kind && f.i("userId") == me) > 0;
    }

    /** Filters posted to a list, by path: "name" = equal to the posted value unless it is 0/empty; "name=v" fixed. */
    private static final Map<String, String> FILTERS = Map.ofEntries(
            Map.entry("deal/indexApi", "dealKind supplyOrDemand pCategoryId"), Map.entry("deal/searchByKeyApi", "dealKind"),
            Map.entry("deal/indexMyApi", "dealKind"), Map.entry("deal/indexMyFavoriteApi", "dealKind"),
            Map.entry("forum/indexMyApi", "type"), Map.entry("shop/indexApi", "pCategoryId areaId"),
            Map.entry("shop/indexKindApi", "kind"), Map.entry("yellowPage/indexApi", "categoryId areaId"),
            Map.entry("yellowPage/searchByKeyApi", "areaId"), Map.entry("item/indexMyApi", "shopId"),
Map.entry("shopItemCategory/indexApi", "shopId"),
            Map.entry("shopMember/indexApi", "shopId"), Map.entry("comment/indexApi", "mid obj rid=0"),
            Map.entry("comment/indexReplyApi", "rid"));
    private static final Set<String> ASCENDING = Set.of("comment/indexReplyApi", "item/indexMyApi",
            "shopItemCategory/indexApi", "shopMember/indexApi");
    private static final Map<String, String> FAVORITE_KEY = Map.of("forum", "forum", "deal", "dealItem",
            "yellowPage", "yellowPage", "shop", "shop", "item", "item");

    private Row index(String module, String action, Row p, int me) {
        String path = module + "/" + action;
        Predicate<Row> filter = r -> true;
        for (String token : FILTERS.getOrDefault(path, "").split(" ")) {
            if (token.isEmpty()) continue;
            int eq = token.indexOf('=');
            String name = eq < 0 ? token : token.substring(0, eq);
            // a house list's category is the house kind (1 rent out, 2 rent, 3 sell, 4 buy) that house deals are posted with
            String key = module.equals("deal") && name.equals("pCategoryId") && p.i("dealKind") == 2 ? "kind" : RENAME.getOrDefault(name, name);
            String want = eq < 0 ? norm(p.get(name)) : token.substring(eq + 1);
            if (want.isEmpty() || (eq < 0 && want.equals("0"))) continue;
            filter = filter.and(r -> norm(r.get(key)).equals(want) || (want.equals("0") && norm(r.get(key)).isEmpty()));
        }
        if (action.startsWith("search")) {
            String key = p.s("key").toLowerCase(Locale.ROOT);
            filter = filter.and(r -> r.values().stream().anyMatch(v -> v instanceof String && ((String) v).toLowerCase(Locale.ROOT).contains(key)));
        }
        if (action.startsWith("indexMyFavorite")) {
            Predicate<Row> f = filter;
            String key = FAVORITE_KEY.getOrDefault(module, module);
            return page(where("favorite", x -> x.s("module").equals(module) && x.i("userId") == me && x.i("kind") == 1
                    && find(module, x.i("objectId")) != null && f.test(find(module, x.i("objectId")))), p, false,
                    x -> new Row().with("idd", x.i("idd")).with(module + "Id", x.i("objectId")).with("type", 1)
                            .with("addTime", x.get("addTime")).with(key, out(module, find(module, x.i("objectId")), me, false)));
        }
        if (action.startsWith("indexMy") || action.startsWith("IndexMy")) {
            int owner = p.i("id") > 0 ? p.i("id") : p.i("userId") > 0 ? p.i("userId") : me;
            if (!module.equals("item")) filter = filter.and(r -> r.i("userId") == owner);
        }
        return page(where(module, filter), p, ASCENDING.contains(path), r -> out(module, r, me, false));
    }

    private static List<Row> sorted(List<Row> rows, boolean ascending) {
        List<Row> l = new ArrayList<>(rows);
        Comparator<Row> c = Comparator.comparingInt(r -> r.containsKey("position") ? r.i("position") : r.i("idd"));
        l.sort(ascending ? c.thenComparingInt(r -> r.i("idd")) : c.reversed());
        return l;
    }

    /** One page: newest first (or ascending), from the row after fromId, or page curPage (0 = first); data.curPage is the next page, -1 after the last. */
    private Row page(List<Row> rows, Row p, boolean ascending, Function<Row, Object> out) {
        List<Row> l = sorted(rows, ascending);
        int start = p.i("curPage") * PAGE;
        if (p.containsKey("fromId")) {
            start = 0;
            int from = p.i("fromId");
            if (from > 0) {
                start = l.size();
                for (int i = 0; i < l.size(); i++) {
                    if (l.get(i).i("idd") == from || (!ascending && l.get(i).i("idd") < from)) {
                        start = l.get(i).i("idd") == from ? i + 1 : i;
                        break;
                    }
                }
            }
        }
        start = Math.max(0, Math.min(start, l.size()));
        List<Row> part = l.subList(start, Math.min(l.size(), start + PAGE));
        boolean more = start + PAGE < l.size();
        return new Row().with("objs", part.stream().map(out).collect(Collectors.toList()))
                .with("curPage", more ? p.i("curPage") + 1 : -1)
                .with("fromId", more ? part.get(part.size() - 1).i("idd") : 0);
    }

    // ------------------------------------------------------------------ output

    private static final Set<String> MARKED = Set.of("forum", "deal", "yellowPage", "shop", "item");
    private static final String[] COMMENT_MODULES = {null, "shop", "item", "yellowPage", "deal", "deal", "deal", "deal"};

    private static String commentModule(int moduleId) {
        return moduleId > 0 && moduleId < COMMENT_MODULES.length ? COMMENT_MODULES[moduleId] : null;
    }

    /** A stored row as the parsers read it: the creator as "user", counters, marks and nested rows. */
    private Row out(String module, Row r, int me, boolean deep) {
        Row o = new Row(r);
        int id = r.i("idd");
        if (r.i("userId") > 0) o.put("user", pub(r.i("userId")));
        if (r.i("replyToUserId") > 0) o.put("replyToUser", pub(r.i("replyToUserId")));
        if (MARKED.contains(module)) {
            o.put("favorited", marked(module, id, 1, me) ? 1 : 0);
            o.put("supported", marked(module, id, 2, me) ? 1 : 0);
            o.put("favoriteCount", marks(module, id, 1));
            o.put("supportCount", marks(module, id, 2));
            o.put("commentCount", count("comment", c -> c.i("objectId") == id && module.equals(commentModule(c.i("moduleId")))));
            String image = r.s("images").split(";")[0];
            o.put("share", new Row().with("title", first(r, "title", "name", "jobTitle")).with("content", first(r, "desc", "content"))
                    .with("url", getBaseUrl() + "share/" + module + "/" + id).with("imageUrl", image.isEmpty() ? r.s("logo") : image));
            o.put("imageCount", image.isEmpty() ? 0 : r.s("images").split(";").length);
        }
        switch (module) {
        case "forum":
            if (r.i("forumMainId") == 0) {
                o.put("replyCount", count("forum", x -> x.i("forumMainId") == id && x.i("forumReplyToId") == 0));
            } else if (r.i("forumReplyToId") == 0) {
                List<Row> subs = sorted(where("forum", x -> x.i("forumReplyToId") == id), true);
                o.put("replyCount", subs.size());
                o.put("replyForums", subs.stream().limit(3).map(x -> out("forum", x, me, false)).collect(Collectors.toList()));
            }
            break;
        case "comment":
            if (r.i("replyToCommentId") == 0) {
                List<Row> subs = sorted(where("comment", x -> x.i("replyToCommentId") == id), true);
                o.put("replyCount", subs.size());
                o.put("replyComments", subs.stream().limit(3).map(x -> out("comment", x, me, false)).collect(Collectors.toList()));
            }
            break;
        case "club": {
            List<Row> ms = sorted(where("member", x -> x.i("coe") == 1 && x.i("objectId") == id), true);
            int myRole = role(1, id, me);
            o.with("memberCount", ms.size()).with("managerCount", (int) ms.stream().filter(x -> x.i("role") <= 2).count())
                    .with("eventCount", count("event", x -> x.i("clubId") == id))
                    .with("forumCount", count("forum", x -> x.i("clubId") == id && x.i("forumMainId") == 0))
                    .with("isMember", myRole > 0 ? 1 : 0).with("userCRole", myRole).with("receiveMsg", 1);
            if (deep) {
                o.put("managers", ms.stream().filter(x -> x.i("role") <= 2).map(x -> pub(x.i("userId"))).collect(Collectors.toList()));
                o.put("members", ms.stream().limit(12).map(x -> pub(x.i("userId"))).collect(Collectors.toList()));
                o.put("waitingForPassAddMember", myRole == 1 || myRole == 2
                        ? count("addMember", x -> x.i("coe") == 1 && x.i("objectId") == id && x.i("status") == 1) : 0);
            }
            break;
        }
        case "event": {
            List<Row> ms = sorted(where("member", x -> x.i("coe") == 2 && x.i("objectId") == id), true);
            o.with("memberCount", ms.size()).with("isMember", role(2, id, me) > 0 ? 1 : 0)
                    .with("forumCount", count("forum", x -> x.i("eventId") == id && x.i("forumMainId") == 0));
            Row club = find("club", r.i("clubId"));
            if (club != null) o.put("club", out("club", club, me, false));
            if (deep) o.put("members", ms.stream().map(x -> pub(x.i("userId"))).collect(Collectors.toList()));
            break;
        }
        case "shop": {
            List<Row> items = sorted(where("item", x -> x.i("shopId") == id && x.i("kind") != 3), true);
            o.put("shopItemsTotal", items.size());
            if (!deep) break;
            List<Object> all = new ArrayList<>();
            List<Row> cats = sorted(where("shopItemCategory", x -> x.i("shopId") == id), true);
            for (Row c : cats) all.add(out("shopItemCategory", c, me, false));
            List<Object> loose = items.stream().filter(x -> find("shopItemCategory", x.i("shopItemCategoryId")) == null)
                    .map(x -> out("item", x, me, false)).collect(Collectors.toList());
            if (!loose.isEmpty()) {
                all.add(new Row().with("idd", 0).with("shopId", id).with("position", cats.size())
                        .with("categoryName", "其他").with("items", loose).with("total", loose.size()));
            }
            o.put("allItems", all);
            o.put("shopItems", items.stream().map(x -> out("item", x, me, false)).collect(Collectors.toList()));
            Row sale = first(where("item", x -> x.i("shopId") == id && x.i("kind") == 3));
            if (sale != null) o.put("sales", out("item", sale, me, false));
            o.put("evaluates", sorted(where("evaluate", x -> x.i("shopId") == id), false).stream().limit(3)
                    .map(x -> out("evaluate", x, me, false)).collect(Collectors.toList()));
            o.put("evaluateCount", count("evaluate", x -> x.i("shopId") == id));
            break;
        }
        case "item":
            o.put("evaluateCount", count("evaluate", x -> x.i("shopItemId") == id));
            o.putIfAbsent("limitCount", r.i("totalCount")); // no limit of its own: as many as in stock
            if (deep && find("shop", r.i("shopId")) != null) {
                o.put("shop", out("shop", find("shop", r.i("shopId")), me, false));
                o.put("evaluates", sorted(where("evaluate", x -> x.i("shopItemId") == id), false).stream().limit(3)
                        .map(x -> out("evaluate", x, me, false)).collect(Collectors.toList()));
            }
            break;
        case "shopItemCategory": {
            List<Object> items = sorted(where("item", x -> x.i("shopItemCategoryId") == id && x.i("kind") != 3), true)
                    .stream().map(x -> out("item", x, me, false)).collect(Collectors.toList());
            o.with("items", items).with("total", items.size());
            break;
        }
        case "evaluate":
            o.put("replyCount", count("evaluateReply", x -> x.i("shopEvaluateId") == id));
            break;
        case "order": {
            List<Object> items = new ArrayList<>();
            for (String pair : r.s("itemIdsAndCount").split(";")) {
                String[] pc = pair.split(",");
                Row item = pc.length == 2 ? find("item", num(pc[0])) : null;
                if (item != null) items.add(out("item", item, me, false).with("buyCount", num(pc[1])));
            }
            o.put("items", items);
            Row shop = find("shop", r.i("shopId"));
            if (shop != null) o.put("shop", out("shop", shop, me, false));
            o.put("share", new Row().with("title", shop == null ? "订单" : shop.s("name")) // the shop shares the order
                    .with("content", "订单" + (r.s("outTradeNo").isEmpty() ? "WC" + id : r.s("outTradeNo")) + "，共" + r.i("totalCount") + "件")
                    .with("url", getBaseUrl() + "share/order/" + id).with("imageUrl", shop == null ? "" : shop.s("logo")));
            if (find("address", r.i("addressId")) != null) o.put("address", new Row(find("address", r.i("addressId"))));
            break;
        }
        default:
            break;
        }
        return o;
    }

    private static String first(Row r, String... keys) {
        for (String k : keys) if (!r.s(k).isEmpty()) return r.s(k);
        return "";
    }

    // ------------------------------------------------------------------ users

    private static final Set<String> PRIVATE = Set.of("password", "wxo", "wxt", "rct", "tagIds", "code");

    private Row pub(int uid) {
        Row u = find("user", uid);
        if (u == null) return null;
        Row o = new Row(u);
        PRIVATE.forEach(o::remove);
        return o;
    }

    /** The logged-in user as login replies give it: with a new session id and the chat token. */
    private Row session(Row u) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, u.i("idd"));
        return withCounts(pub(u.i("idd")), u.i("idd")).with("Sid", sid).with("rct", u.s("rct"));
    }

    private Row withCounts(Row o, int uid) {
        int[] deals = new int[6];
        for (Row d : where("deal", x -> x.i("userId") == uid)) if (d.i("dealKind") > 0 && d.i("dealKind") < 6) deals[d.i("dealKind")]++;
        return o.with("forumCount", count("forum", x -> x.i("userId") == uid && x.i("forumMainId") == 0))
                .with("dealUsedGoodsCount", deals[1]).with("dealHouseCount", deals[2]).with("dealJobCount", deals[3])
                .with("dealCarpoolCount", deals[5]).with("yellowPageCount", count("yellowPage", x -> x.i("userId") == uid))
                .with("myShopCount", count("shop", x -> x.i("userId") == uid))
                .with("createClubCount", count("member", x -> x.i("coe") == 1 && x.i("userId") == uid && x.i("role") == 1))
                .with("joinedClubCount", count("member", x -> x.i("coe") == 1 && x.i("userId") == uid && x.i("role") > 2))
                .with("manageClubCount", count("member", x -> x.i("coe") == 1 && x.i("userId") == uid && x.i("role") == 2))
                .with("createEventCount", count("member", x -> x.i("coe") == 2 && x.i("userId") == uid && x.i("role") == 1))
                .with("joinedEventCount", count("member", x -> x.i("coe") == 2 && x.i("userId") == uid && x.i("role") > 1))
                .with("following", count("follow", x -> x.i("userId") == uid))
                .with("followed", count("follow", x -> x.i("objectId") == uid));
    }

    private Row userWhere(Predicate<Row> test) {
        return first(where("user", test));
    }

    private Row login(Row p) {
        Row u = userWhere(x -> !p.s("phone").isEmpty() && x.s("phone").equals(p.s("phone")));
        if (u == null || !u.s("password").equals(p.s("password"))) throw new Refusal(15, "手机号或密码错误");
        return session(u.with("pushChannelId", p.s("pushChannelId")).with("pushUserId", p.s("pushUserId")));
    }

    private Row register(Row p) {
        String phone = p.s("phone"), name = p.s("username"), pwd = p.s("password");
        if (phone.isEmpty() || pwd.isEmpty() || name.isEmpty()) throw refuse("请填写手机号、用户名和密码");
        checkSmsCode(p, phone);
        if (userWhere(x -> x.s("phone").equals(phone)) != null) throw refuse("该手机号已注册，请直接登录");
        if (userWhere(x -> x.s("username").equals(name)) != null) throw refuse("该用户名已被使用");
        return session(insert("user", new Row().with("phone", phone).with("password", pwd).with("username", name)
                .with("verifyPhone", 1).with("valid", 1).with("role", 0).with("sex", 0).with("avatar", "").with("score", 0)
                .with("chatEnable", 1).with("pushChannelId", p.s("pushChannelId")).with("pushUserId", p.s("pushUserId"))));
    }

    private Row resetPassword(Row p) {
        Row u = userWhere(x -> !p.s("phone").isEmpty() && x.s("phone").equals(p.s("phone")));
        if (u == null) throw refuse("该手机号尚未注册");
        checkSmsCode(p, p.s("phone"));
        if (p.s("newPwd").isEmpty()) throw refuse("请输入新密码");
        u.put("password", p.s("newPwd"));
        return new Row();
    }

    /** The SMS code must be the one the SMS stand-in sent to the phone (system property wisecity.sms.code.PHONE). */
    private static void checkSmsCode(Row p, String phone) {
        if (!p.s("code").equals(System.getProperty("wisecity.sms.code." + phone))) throw refuse("验证码错误");
    }

    private Row bindPhone(Row p, int me) {
        checkSmsCode(p, p.s("phone"));
        Row u = find("user", me);
        if (userWhere(x -> x.s("phone").equals(p.s("phone")) && x.i("idd") != me) != null) throw refuse("该手机号已被其他账号使用");
        u.with("phone", p.s("phone")).with("password", p.s("pwd")).with("verifyPhone", 1);
        return withCounts(pub(me), me);
    }

    /** t=1: the WeChat identity's account (1001 when none is linked); t=3: link it to a phone account; t=2: new account.
     *  A linked account carries wxunionid, which the app reads as "WeChat bound". */
    private Row thirdPartyLogin(Row p) {
        String openId = p.s("wxo");
        if (openId.isEmpty()) throw refuse("微信授权失败");
        Row u = userWhere(x -> x.s("wxo").equals(openId));
        switch (p.i("t")) {
        case 3: {
            Row owner = userWhere(x -> !p.s("tel").isEmpty() && x.s("phone").equals(p.s("tel")));
            if (owner == null || !owner.s("password").equals(p.s("pd"))) throw refuse("手机号或密码错误");
            if (!owner.s("wxo").isEmpty() && !owner.s("wxo").equals(openId)) throw refuse("该手机号已绑定其他微信");
            u = owner.with("wxo", openId).with("wxunionid", openId);
            break;
        }
        case 2:
            if (u == null) {
                String name = p.s("name");
                if (name.isEmpty()) throw refuse("请输入用户名");
                if (userWhere(x -> x.s("username").equals(name)) != null) throw refuse("该用户名已被使用");
                u = insert("user", new Row().with("username", name).with("wxo", openId).with("wxunionid", openId).with("wxnickname", name)
                        .with("valid", 1).with("role", 0).with("sex", 0).with("avatar", "").with("score", 0).with("chatEnable", 1));
            }
            break;
        default:
            if (u == null) throw refuse("该微信尚未绑定账号");
        }
        return session(u.with("pushChannelId", p.s("pushChannelId")).with("pushUserId", p.s("pushUserId")));
    }

    private Row viewUser(int uid, int me) {
        Row u = find("user", uid);
        if (u == null) throw refuse("用户不存在");
        if (me > 0 && me != uid) {
            rowsOf("visitor").removeIf(v -> v.i("userId") == me && v.i("objectId") == uid);
            insert("visitor", new Row().with("userId", me).with("objectId", uid));
            u.put("viewCount", u.i("viewCount") + 1);
        }
        Row o = withCounts(pub(uid), uid);
        o.put("visitors", sorted(where("visitor", v -> v.i("objectId") == uid), false).stream().limit(6)
                .map(v -> pub(v.i("userId"))).collect(Collectors.toList()));
        o.put("shops", where("shop", s -> s.i("userId") == uid).stream().map(s -> out("shop", s, me, false)).collect(Collectors.toList()));
        boolean mineBlocks = count("blacklist", b -> b.i("userId") == me && b.i("objectId") == uid) > 0;
        boolean hisBlocks = count("blacklist", b -> b.i("userId") == uid && b.i("objectId") == me) > 0;
        o.with("followKind", followKind(me, uid)).with("isInMyBlacklist", mineBlocks ? 1 : 0)
                .with("isInHisBlacklist", hisBlocks ? 1 : 0).with("chatEnable", mineBlocks || hisBlocks ? 0 : 1);
        Set<String> mine = new HashSet<>(Arrays.asList(find("user", me) == null ? new String[0] : find("user", me).s("tags").split(";")));
        o.put("commonTags", Arrays.stream(u.s("tags").split(";")).filter(x -> !x.isEmpty() && mine.contains(x))
                .collect(Collectors.joining(";")));
        if (me == uid) o.put("rct", u.s("rct"));
        return o;
    }

    private static final Set<String> FIXED_USER_KEYS = Set.of("password", "phone", "username", "role", "score", "wxo",
            "verify", "verifyPhone", "identityCode", "realname", "checkInDays", "lastCheckInTime", "userId", "creatorId");

    private Row updateUser(Row p, int me) {
        Row u = find("user", me);
        storable("user", p).forEach((k, v) -> {
            if (!FIXED_USER_KEYS.contains(k)) u.put(k, v);
        });
        // the profile fields the update screen reads back, as a user who never set them has them
        Row o = withCounts(pub(me), me);
        for (String k : new String[] {"avatar", "customLocation", "profile"}) o.putIfAbsent(k, "");
        for (String k : new String[] {"sex", "areaId", "areaParentId"}) o.putIfAbsent(k, 0);
        return o;
    }

    private Row updatePassword(Row p, int me) {
        Row u = find("user", me);
        if (!u.s("password").equals(p.s("oldPwd"))) throw new Refusal(100, "原密码错误");
        if (p.s("newPwd").isEmpty()) throw refuse("请输入新密码");
        u.put("password", p.s("newPwd"));
        return new Row();
    }

    private Row rename(Row p, int me) {
        String name = p.s("name");
        if (name.isEmpty()) throw refuse("请输入用户名");
        if (userWhere(x -> x.s("username").equals(name) && x.i("idd") != me) != null) throw refuse("该用户名已被使用");
        find("user", me).put("username", name);
        return withCounts(pub(me), me);
    }

    private String refreshChatToken(int me) {
        // The chat token is built here from "wcus", the user id and the first eight characters of
        // a random UUID, whereas real RongCloud tokens are issued for a user id by RongCloud's
        // server API; nothing in this class checks the token afterwards.
        String token = "wcus" + me + ":" + UUID.randomUUID().toString().substring(0, 8);
        find("user", me).put("rct", token);
        return token;
    }

    private Row userByPhone(String phone) {
        Row u = userWhere(x -> !phone.isEmpty() && x.s("phone").equals(phone));
        if (u == null) throw refuse("该手机号尚未注册");
        return pub(u.i("idd"));
    }

    private Row checkIn(int me) {
        Row u = find("user", me);
        String today = now().substring(0, 10);
        if (u.s("lastCheckInTime").startsWith(today)) throw refuse("今天已经签到过了");
        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - 86400000L));
        int days = u.s("lastCheckInTime").startsWith(yesterday) ? u.i("checkInDays") + 1 : 1;
        int gained = Math.min(days, 7) * 5;
        u.with("lastCheckInTime", now()).with("checkInDays", days).with("score", u.i("score") + gained);
        insert("score", new Row().with("userId", me).with("score", gained).with("title", "每日签到"));
        return new Row().with("lastCheckInTime", u.get("lastCheckInTime")).with("checkInDays", days)
                .with("userScore", u.i("score")).with("todayScore", gained);
    }

    private Row upload(Row p, Map<String, byte[]> files) {
        byte[] bytes = files.get("file_from_app");
        if (bytes == null && !files.isEmpty()) bytes = files.values().iterator().next();
        if (bytes == null) throw refuse("请选择文件");
        String name = p.s("file_name").replaceFirst("^/+", "");
        if (name.isEmpty()) name = "upload/" + UUID.randomUUID() + ".jpg";
        uploads.put(name, bytes);
        return new Row().with("file_name", "/" + name).with("fileFullPath", getBaseUrl() + name);
    }

    // ------------------------------------------------------------------ seed data

    private Row banner(int me, int regionId) {
        Row b = new Row(map(seed.get("banners")));
        for (String k : new String[] {"hb", "sb", "yb"}) b.put(k, new ArrayList<Object>(list(b.get(k))));
        for (Row r : where("banner", r -> r.i("regionId") == 0 || r.i("regionId") == regionId)) {
            ((List<Object>) b.get(r.s("place").isEmpty() ? "hb" : r.s("place"))).add(r);
        }
        b.put("si", where("shop", s -> s.i("recommend") > 0).stream().map(s -> out("shop", s, me, false)).collect(Collectors.toList()));
        Function<Predicate<Row>, Integer> latest = test -> rowsOf("deal").stream().filter(test).mapToInt(r -> r.i("idd")).max().orElse(0);
        b.put("hmlib", new Row().with("hmliershou", latest.apply(r -> r.i("dealKind") == 1))
                .with("hmlizufang", latest.apply(r -> r.i("dealKind") == 2)).with("hmligongzuo", latest.apply(r -> r.i("dealKind") == 3))
                .with("hmlipinche", latest.apply(r -> r.i("dealKind") == 5))
                .with("hmlihuaba", rowsOf("forum").stream().filter(r -> r.i("forumMainId") == 0).mapToInt(r -> r.i("idd")).max().orElse(0))
                .with("hmtidazhe", rowsOf("item").stream().filter(r -> r.i("kind") == 3).mapToInt(r -> r.i("idd")).max().orElse(0))
                .with("hmlihuwai", rowsOf("event").stream().mapToInt(r -> r.i("idd")).max().orElse(0)));
        return b;
    }

    private Object weather(String regionId) {
        List<Row> added = where("weather", r -> r.s("regionId").equals(regionId));
        if (!added.isEmpty()) return added.get(added.size() - 1);
        Map<String, Object> all = map(seed.get("weather"));
        Object w = all.containsKey(regionId) ? all.get(regionId) : all.get("*");
        if (w == null) throw refuse("暂无天气数据");
        return w;
    }

    // ------------------------------------------------------------------ social

    /** 0 none, 1 me following him, 2 following each other. */
    private int followKind(int me, int uid) {
        if (me <= 0 || count("follow", f -> f.i("userId") == me && f.i("objectId") == uid) == 0) return 0;
        return count("follow", f -> f.i("userId") == uid && f.i("objectId") == me) > 0 ? 2 : 1;
    }

    private Row follow(int uid, int me, boolean on) {
        if (find("user", uid) == null) throw refuse("用户不存在");
        if (uid == me) throw refuse("不能关注自己");
        rowsOf("follow").removeIf(f -> f.i("userId") == me && f.i("objectId") == uid);
        if (on) insert("follow", new Row().with("userId", me).with("objectId", uid));
        return new Row().with("followKind", followKind(me, uid)).with("followed", count("follow", f -> f.i("objectId") == uid));
    }

    /** t=0 whom user id follows, t=1 who follows user id. */
    private Row follows(Row p, int me) {
        int uid = p.i("id") > 0 ? p.i("id") : me;
        boolean followers = p.i("t") == 1;
        return page(where("follow", f -> (followers ? f.i("objectId") : f.i("userId")) == uid), p, false, f -> {
            int other = followers ? f.i("userId") : f.i("objectId");
            Row u = pub(other);
            if (u != null) u.put("followKind", followKind(me, other));
            return new Row().with("idd", f.i("idd")).with("kind", followKind(me, other)).with("userId", other)
                    .with("addTime", f.get("addTime")).with("user", u);
        });
    }

    private Row blacklist(int uid, int me, boolean on) {
        if (find("user", uid) == null) throw refuse("用户不存在");
        rowsOf("blacklist").removeIf(b -> b.i("userId") == me && b.i("objectId") == uid);
        if (on) insert("blacklist", new Row().with("userId", me).with("objectId", uid));
        return new Row().with("isInMyBlacklist", on ? 1 : 0);
    }

    private Row tags(int me) {
        Set<String> mine = new HashSet<>(Arrays.asList(find("user", me).s("tagIds").split("[,;]")));
        List<Row> all = sorted(rowsOf("tag"), true).stream().map(x -> new Row().with("idd", x.i("idd")).with("title", x.s("title"))
                .with("checked", mine.contains(x.s("idd")) ? 1 : 0)).collect(Collectors.toList());
        return new Row().with("allTags", all).with("checkedTags", all.stream().filter(x -> x.i("checked") > 0).collect(Collectors.toList()))
                .with("maxCount", seed.i("maxTags") > 0 ? seed.i("maxTags") : 8);
    }

    private Row createTag(Row p) {
        String title = p.s("t").trim();
        if (title.isEmpty()) throw refuse("请输入标签");
        Row same = first(where("tag", x -> x.s("title").equals(title)));
        return same != null ? same : insert("tag", new Row().with("title", title).with("kind", p.s("k")));
    }

    private Row resetTags(Row p, int me) {
        List<Row> chosen = Arrays.stream(p.s("ids").split("[,;]")).map(x -> find("tag", num(x))).filter(x -> x != null)
                .collect(Collectors.toList());
        int max = seed.i("maxTags") > 0 ? seed.i("maxTags") : 8;
        if (chosen.size() > max) throw refuse("最多选择" + max + "个标签");
        find("user", me).with("tagIds", chosen.stream().map(x -> x.s("idd")).collect(Collectors.joining(",")))
                .with("tags", chosen.stream().map(x -> x.s("title")).collect(Collectors.joining(";")));
        return new Row();
    }

    private Object identify(List<Row> rows, int passedState) {
        Row r = first(rows);
        if (r == null) return new Row();
        throw new Refusal(r.i("status") == 1 ? passedState : 1002, new Row(r));
    }

    private Row upsertIdentify(String table, Predicate<Row> which, Row p, int me) {
        rowsOf(table).removeIf(which);
        Row r = insert(table, storable(table, p).with("userId", me).with("status", 0));
        r.putIfAbsent("message", r.s("realname"));
        return new Row(r);
    }

    // ------------------------------------------------------------------ forum

    /** Region list (main topics), a thread's floors (type 3/4 all, 5/6 only the poster, odd = oldest first), or a floor's replies. */
    private Row forumIndex(Row p, int me) {
        int mainId = p.i("forumMainId"), replyTo = p.i("forumReplyToId"), type = p.i("type");
        if (replyTo > 0) {
            return page(where("forum", r -> r.i("forumReplyToId") == replyTo), p, true, r -> out("forum", r, me, false));
        }
        if (mainId > 0) {
            Row main = need("forum", mainId);
            boolean onlyPoster = type == 5 || type == 6;
            Row data = page(where("forum", r -> r.i("forumMainId") == mainId && r.i("forumReplyToId") == 0
                    && (!onlyPoster || r.i("userId") == main.i("userId"))), p, type != 4 && type != 6, r -> out("forum", r, me, false));
            if (p.i("curPage") == 0) {
                main.put("viewCount", main.i("viewCount") + 1);
                data.put("mf", out("forum", main, me, true));
            }
            return data;
        }
        return page(where("forum", r -> r.i("forumMainId") == 0
                && (p.i("categoryId") == 0 || r.i("categoryId") == p.i("categoryId"))
                && (p.i("cid") == 0 || r.i("clubId") == p.i("cid")) && (p.i("eid") == 0 || r.i("eventId") == p.i("eid"))),
                p, false, r -> out("forum", r, me, false));
    }

    // ------------------------------------------------------------------ clubs and events (coe 1 club, 2 event)

    private Row member(int coe, int oid, int uid) {
        return uid <= 0 ? null : first(where("member", m -> m.i("coe") == coe && m.i("objectId") == oid && m.i("userId") == uid));
    }

    /** 1 creator, 2 manager, 3 member, 0 none. */
    private int role(int coe, int oid, int uid) {
        Row m = member(coe, oid, uid);
        return m == null ? 0 : m.i("role");
    }

    private static String coeTable(int coe) {
        return coe == 2 ? "event" : "club";
    }

    /** State 0 = application sent (the club or event asks for approval), 1 = joined at once. An application's kind: 1 club, 3 event. */
    private Object applyForJoin(int coe, int oid, String message, int me) {
        Row obj = need(coeTable(coe), oid);
        if (role(coe, oid, me) > 0) throw refuse("你已经是成员了");
        if (count("cblack", b -> b.i("coe") == coe && b.i("objectId") == oid && b.i("userId") == me) > 0) throw refuse("你已被管理员拉黑");
        int members = count("member", m -> m.i("coe") == coe && m.i("objectId") == oid);
        if (obj.i("limitCount") > 0 && members >= obj.i("limitCount")) throw refuse("人数已满");
        if (obj.i("joinLimit") > 0) {
            rowsOf("addMember").removeIf(a -> a.i("coe") == coe && a.i("objectId") == oid && a.i("userId") == me && a.i("status") == 1);
            return insert("addMember", new Row().with("coe", coe).with("kind", coe == 2 ? 3 : 1).with("objectId", oid).with("userId", me)
                    .with("status", 1).with("message", message).with("objectTitle", obj.s("title")));
        }
        insert("member", new Row().with("coe", coe).with("objectId", oid).with("userId", me).with("role", 3).with("status", 1));
        throw new Refusal(1, "成功加入");
    }

    /** t=1 applications waiting on an object I manage, t=2 my own applications. */
    private Row applications(Row p, int me) {
        Predicate<Row> test;
        if (p.i("t") == 2) {
            test = a -> a.i("userId") == me;
        } else {
            if (role(p.i("coe"), p.i("id"), me) != 1 && role(p.i("coe"), p.i("id"), me) != 2) throw refuse("无权操作");
            test = a -> a.i("coe") == p.i("coe") && a.i("objectId") == p.i("id") && a.i("status") == 1;
        }
        return page(where("addMember", test), p, false, a -> new Row(a).with("user", pub(a.i("userId"))));
    }

    /** t=1 agree, 2 refuse, 3 refuse and blacklist; an application's status: 1 waiting, 2 agreed, 3 refused. */
    private Row handleApplication(Row p, int me) {
        Row a = need("addMember", p.i("camid"));
        int r = role(a.i("coe"), a.i("objectId"), me);
        if (r != 1 && r != 2) throw refuse("无权操作");
        if (p.i("t") == 1) {
            a.put("status", 2);
            if (role(a.i("coe"), a.i("objectId"), a.i("userId")) == 0) {
                insert("member", new Row().with("coe", a.i("coe")).with("objectId", a.i("objectId")).with("userId", a.i("userId"))
                        .with("role", 3).with("status", 1));
            }
        } else {
            a.with("status", 3).with("rejectMsg", p.s("rmsg"));
            if (p.i("t") == 3) {
                insert("cblack", new Row().with("coe", a.i("coe")).with("objectId", a.i("objectId")).with("userId", a.i("userId")));
            }
        }
        return new Row(a);
    }

    private Row memberIndex(Row p, int me) {
        List<Row> ms = where("member", m -> m.i("coe") == p.i("coe") && m.i("objectId") == p.i("id"));
        return page(ms, p, true, m -> new Row(m).with("user", pub(m.i("userId")))).with("memberCount", ms.size());
    }

    /** t=1 remove the member, t=2 remove and blacklist. */
    private Row handleMember(Row p, int me) {
        Row m = need("member", p.i("mid"));
        int r = role(m.i("coe"), m.i("objectId"), me);
        if ((r != 1 && r != 2) || m.i("role") == 1) throw refuse("无权操作");
        rowsOf("member").remove(m);
        if (p.i("t") == 2) insert("cblack", new Row().with("coe", m.i("coe")).with("objectId", m.i("objectId")).with("userId", m.i("userId")));
        return new Row();
    }

    private Row quit(int coe, int oid, int me) {
        Row m = member(coe, oid, me);
        if (m == null) throw refuse("你还不是成员");
        if (m.i("role") == 1) throw refuse("创建者不能退出");
        rowsOf("member").remove(m);
        return new Row();
    }

    /** t=1 put on the blacklist (and out of the members), t=2 take off. */
    private Row putToBlacklist(Row p, int me) {
        int coe = p.i("coe"), oid = p.i("oid"), uid = p.i("uid");
        int r = role(coe, oid, me);
        if (r != 1 && r != 2) throw refuse("无权操作");
        rowsOf("cblack").removeIf(b -> b.i("coe") == coe && b.i("objectId") == oid && b.i("userId") == uid);
        if (p.i("t") != 2) {
            rowsOf("member").removeIf(m -> m.i("coe") == coe && m.i("objectId") == oid && m.i("userId") == uid && m.i("role") != 1);
            insert("cblack", new Row().with("coe", coe).with("objectId", oid).with("userId", uid));
        }
        return new Row();
    }

    // ------------------------------------------------------------------ shops, addresses, orders

    private Row reorder(String table, int shopId, String ids, int me) {
        ownShop(shopId, me);
        String[] order = ids.split("[,;]");
        for (int i = 0; i < order.length; i++) {
            Row r = find(table, num(order[i]));
            if (r != null && r.i("shopId") == shopId) r.put("position", i);
        }
        return new Row();
    }

    /** The supermarket of the region the request comes from (ari), as the seed's region list names it; else the shop asked for. */
    private int supermarket(Row p) {
        for (Object province : list(seed.get("regions"))) {
            for (Object county : list(map(province).get("children"))) {
                if (num(map(county).get("idd")) == p.i("ari") && num(map(county).get("supermarket")) > 0) {
                    return num(map(county).get("supermarket"));
                }
            }
        }
        return p.i("shopId");
    }

    /** My addresses; with shid, whether each lies within the shop's delivery range (distributionScope, metres). */
    private Row addresses(Row p, int me) {
        Row shop = find("shop", p.i("shid"));
        return page(where("address", r -> r.i("userId") == me), p, false, r -> {
            Row o = new Row(r).with("inDistributionScope", 1).with("distanceToShop", 0)
                    .with("currentDeliveryPriceAccordingToDistance", shop == null ? 0 : shop.i("distributionPrice"));
            if (shop != null && shop.i("distributionScope") > 0) {
                int d = distance(r, shop);
                o.with("distanceToShop", d).with("inDistributionScope", d <= shop.i("distributionScope") ? 1 : 0);
            }
            return o;
        });
    }

    private static int distance(Row a, Row b) {
        double la1 = degrees(a.get("latitude")), lo1 = degrees(a.get("longitude"));
        double la2 = degrees(b.get("latitude")), lo2 = degrees(b.get("longitude"));
        double x = Math.toRadians(lo2 - lo1) * Math.cos(Math.toRadians((la1 + la2) / 2)), y = Math.toRadians(la2 - la1);
        return (int) (Math.sqrt(x * x + y * y) * 6371000);
    }

    /** Coordinates come as degrees or (as the app sends them) millionths of a degree. */
    private static double degrees(Object v) {
        double d;
        try {
            d = Double.parseDouble(norm(v));
        } catch (NumberFormatException e) {
            return 0;
        }
        return Math.abs(d) > 1000 ? d / 1e6 : d;
    }

    private static final Map<Integer, Set<Integer>> ORDER_GROUPS = Map.of(2, Set.of(0, 1, 2), 3, Set.of(3, 4, 5),
            4, Set.of(6, 8, 9), 5, Set.of(7, 10), 6, Set.of(-1, 11, 12, 13, 14, 15, 16, 17));

    /** Order channels: 2 to pay, 3 to send, 4 to collect or receive, 5 done, 6 refunds; 1 and 101 all. */
    private static boolean inGroup(Row order, int t) {
        Set<Integer> g = ORDER_GROUPS.get(t);
        return g == null || g.contains(order.i("status"));
    }

    /** paytype 0: a priced preview of the cart; otherwise the order is stored unpaid and the WeChat pay request returned. */
    private Row order(Row p, int me) {
        Row shop = need("shop", p.i("shid"));
        List<String> pairs = new ArrayList<>();
        int count = 0, price = 0;
        List<Object> items = new ArrayList<>();
        for (String pair : p.s("orders").split(";")) {
            String[] pc = pair.split(",");
            Row item = pc.length == 2 ? find("item", num(pc[0])) : null;
            if (item == null || num(pc[1]) <= 0) continue;
            if (item.i("shopId") != shop.i("idd")) throw refuse("商品不属于该商家");
            pairs.add(item.i("idd") + "," + num(pc[1]));
            count += num(pc[1]);
            price += item.i("price") * num(pc[1]);
            items.add(out("item", item, me, false).with("buyCount", num(pc[1])));
        }
        if (pairs.isEmpty()) throw refuse("请选择商品");
        int traffic = p.i("trty") > 0 ? p.i("trty") : 1;
        Row address = p.i("addid") > 0 ? find("address", p.i("addid"))
                : first(where("address", a -> a.i("userId") == me && a.i("isDefault") > 0));
        int delivery = traffic == 2 ? shop.i("distributionPrice") : 0;
        Row o = new Row().with("userId", me).with("shopId", shop.i("idd")).with("type", 1).with("status", 0)
                .with("payType", p.i("paytype")).with("trafficType", traffic).with("deliveryType", 1)
                .with("addressId", address == null ? 0 : address.i("idd")).with("notes", p.s("notes"))
                .with("itemIdsAndCount", String.join(";", pairs)).with("totalCount", count).with("itemsTotalPrice", price)
                .with("deliveryPrice", delivery).with("totalFee", price + delivery).with("pickupAddress", shop.s("address"))
                .with("evaluated", 0).with("drawback", 1).with("drawbackStatus", 0).with("deliveryStatus", 0).with("deliveryUserId", 0);
        if (p.i("paytype") == 0) {
            return o.with("items", items).with("shop", out("shop", shop, me, false)).with("address", address);
        }
        if (traffic == 2 && address == null) throw refuse("请选择收货地址");
        insert("order", o);
        o.with("outTradeNo", "WC" + o.i("idd")).with("consumeCode", String.format("%08d", (o.i("idd") * 7919L) % 100000000L));
        return payRequest(o);
    }

    /** What the app hands to WeChat Pay for the order; paying it is up to the WeChat stand-in. */
    private static Row payRequest(Row o) {
        String nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String stamp = String.valueOf(System.currentTimeMillis() / 1000);
        // In a WeChat Pay prepay reply, appid, partnerid and prepayid come from WeChat, and sign
        // is an MD5 or HMAC-SHA256 digest made with the merchant key. Here appid and partnerid are
        // fixed, prepayid is made from outTradeNo, and sign is the upper-case hex of
        // String.hashCode over outTradeNo, nonce, timestamp and totalFee.
        return new Row().with("appid", "wx_standin").with("partnerid", "standin").with("prepayid", "prepay_" + o.s("outTradeNo"))
                .with("noncestr", nonce).with("timestamp", stamp).with("package", "Sign=WXPay")
                .with("sign", Integer.toHexString((o.s("outTradeNo") + nonce + stamp + o.i("totalFee")).hashCode()).toUpperCase(Locale.ROOT));
    }

    /** Moves an order on: by its shop (byShop) or its buyer, only from the given statuses. */
    private Row orderStep(int oid, int me, boolean byShop, Set<Integer> from, int to) {
        Row o = need("order", oid);
        if (byShop) ownShop(o.i("shopId"), me);
        else if (o.i("userId") != me) throw refuse("无权操作");
        if (!from.contains(o.i("status"))) throw refuse("订单状态已改变，请刷新");
        o.put("status", to);
        return out("order", o, me, false);
    }
}
