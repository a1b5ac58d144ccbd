// Stand-in for the app's unreachable backend (the /api1.1/*.php service, its SMS gateway
// included): a small HTTP server on 127.0.0.1 over the in-memory State.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stub.backend.State.*;

public final class Backend {
    static final int PAGE_SIZE = 10;
    private static final Pattern PATH = Pattern.compile("/api(?:1\\.1)?/(\\w+)\\.php");
    private static final Pattern SESSION = Pattern.compile("(?:^|[;\\s])PHPSESSID=([^;\\s]+)");
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    private static final List<String> API_FILES = Arrays.asList("member", "artlist", "weixin", "revenue", "goods");

    /** A JSON call: answers one mod of one file. */
    private interface Call {
        JsonObject answer(Req r);
    }

    /** One request: merged parameters, host, session user, and a cookie to set. */
    static final class Req {
        final Map<String, String> params;
        final String host;
        String mod = "";
        State.User user;
        String newSession;

        Req(Map<String, String> params, String host) {
            this.params = params;
            this.host = host;
        }

        String get(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

        /** Absolute base of the links handed out: the address the request came to. */
        String base() {
            return "http://" + host + "/api1.1/";
        }

        /** Seed URLs may be relative to the stand-in's /api1.1/. */
        String abs(String url) {
            return url.isEmpty() || url.startsWith("http") ? url : base() + url;
        }

        JsonObject reply(int status, String message, JsonElement data) {
            return obj("status", status, "mod", mod, "message", message, "data", data == null ? "" : data);
        }

        JsonObject ok(String message, JsonElement data) {
            return reply(0, message, data);
        }

        JsonObject fail(int status, String message) {
            return reply(status, message, null);
        }
    }

    private final State state;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Call> calls = new HashMap<String, Call>();
    private final Map<String, Boolean> publicCalls = new HashMap<String, Boolean>();
    private final Pages pages;

    private Backend(State state, int port) throws IOException {
        this.state = state;
        this.pages = new Pages(state);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread t = new Thread(runnable, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        on("member", "login", true, this::login);
        on("member", "reg", true, this::reg);
        on("member", "changepwd", true, this::changepwd);
        on("member", "editpwd", false, this::editpwd);
        on("member", "verify", false, this::verify);
        on("member", "userinfo", false, r -> r.ok("", state.userJson(r.user)));
        on("artlist", "artlist", true, this::artlist);
        on("artlist", "list", true, this::channelList);
        on("artlist", "task_list", true, r -> r.ok("", page(r, state.tasks, a -> a.id, a -> article(r, a))));
        on("artlist", "action_help", true, r -> r.ok("", obj("url", r.base() + "help.php")));
        on("artlist", "tixianstep", false, this::tixianstep);
        on("weixin", "share", false, this::share);
        on("weixin", "tixian", false, this::tixian);
        on("revenue", "revenuelist", false, this::revenuelist);
        on("revenue", "tudilist", false, this::tudilist);
        on("revenue", "disciplelist", false, this::disciplelist);
        on("revenue", "shoutu", false, r -> r.ok("", obj("url", r.base() + "invite.php?uid=" + r.user.id)));
        on("revenue", "tixianlist", false, this::tixianlist);
        on("goods", "good_list", false, this::goodList);
        on("goods", "exchange", false, this::exchange);
    }

    private void on(String file, String mod, boolean isPublic, Call call) {
        calls.put(file + "/" + mod, call);
        publicCalls.put(file + "/" + mod, isPublic);
    }

    // ---- public API ----

    /** Starts on 127.0.0.1 (port 0 = a free port) with stubs/backend/seed.json. */
    public static Backend start(int port) {
        return start(port, "stubs/backend/seed.json");
    }

    public static Backend start(int port, String seedPath) {
        try {
            Backend b = new Backend(State.load(seedPath), port);
            b.server.start();
            return b;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public String lastCode(String phone) {
        synchronized (state) {
            return state.lastCodes.get(phone);
        }
    }

    public JsonObject user(String phone) {
        synchronized (state) {
            State.User u = state.userByPhone(phone);
            return u == null ? null : state.userJson(u);
        }
    }

    public String demoPhone() {
        return state.demoPhone;
    }

    public String demoPassword() {
        synchronized (state) {
            return state.userByPhone(state.demoPhone).password;
        }
    }

    public static void main(String[] args) {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(b.baseUrl());
        System.out.println("demo user " + b.demoPhone() + " / " + b.demoPassword());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            Matcher m = PATH.matcher(ex.getRequestURI().getPath());
            if (!m.matches()) {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> params = new HashMap<String, String>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            Scanner body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (body.hasNext() && (type == null || type.contains("urlencoded"))) {
                parseForm(body.next(), params); // the body wins
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            Req r = new Req(params, host == null || host.isEmpty() ? baseUrl().substring(7) : host);
            String file = m.group(1);
            byte[] out;
            String contentType = "text/html; charset=utf-8";
            synchronized (state) {
                r.user = state.user(state.sessions.get(sessionId(ex)));
                if (file.equals("pic")) {
                    out = Pages.png(r.get("c"));
                    contentType = "image/png";
                } else if (pages.has(file)) {
                    out = pages.render(file, r).getBytes(StandardCharsets.UTF_8);
                } else if (API_FILES.contains(file)) {
                    out = api(file, r).toString().getBytes(StandardCharsets.UTF_8);
                    contentType = "application/json; charset=utf-8";
                } else {
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            if (r.newSession != null) {
                ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + r.newSession + "; Path=/");
            }
            send(ex, 200, contentType, out);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JsonObject api(String file, Req r) {
        r.mod = r.get("mod");
        String key = file + "/" + r.mod;
        Call call = calls.get(key);
        if (call == null) {
            return r.fail(-1, "未知请求");
        }
        if (r.user == null && !publicCalls.get(key)) {
            return r.fail(-99, "请先登录");
        }
        return call.answer(r);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.flush();
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                // a malformed pair is left out
            }
        }
    }

    private static String sessionId(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        Matcher m = SESSION.matcher(headers == null ? "" : String.join(";", headers));
        return m.find() ? m.group(1) : "";
    }

    // ---- helpers ----

    private static long number(String text, long fallback) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A page of a newest-first list; items newer than maxid are left out (no id: no filter). */
    static <T> JsonObject page(Req r, List<T> newestFirst, Function<T, String> id, Function<T, JsonObject> view) {
        return page(newestFirst, number(r.get("page"), 1), number(r.get("maxid"), 0), id, view);
    }

    static <T> JsonObject page(List<T> newestFirst, long page, long maxid, Function<T, String> id,
                               Function<T, JsonObject> view) {
        List<T> kept = new ArrayList<T>();
        for (T item : newestFirst) {
            if (id == null || maxid <= 0 || Long.parseLong(id.apply(item)) <= maxid) {
                kept.add(item);
            }
        }
        JsonArray list = new JsonArray();
        long from = (Math.max(page, 1) - 1) * PAGE_SIZE;
        for (long i = from; i < kept.size() && i < from + PAGE_SIZE; i++) {
            list.add(view.apply(kept.get((int) i)));
        }
        return obj("list", list, "maxpage", (kept.size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    private JsonObject article(Req r, State.Article a) {
        return obj("id", a.id, "title", a.title, "description", a.description,
                "price", money(cents(a.price)), "date", day(a.time), "recom", a.recom, "litpic", r.abs(a.litpic),
                "link", r.base() + "article.php?aid=" + a.id, "starttime", a.task ? minute(a.time) : "",
                "count", a.count, "status", a.status);
    }

    private JsonObject dueMoney(State.User u) {
        return obj("due_money", money(state.due(u.id)));
    }

    // ---- member.php ----

    private JsonObject login(Req r) {
        State.User u = state.userByPhone(r.get("mobile_phone"));
        if (u == null || !u.password.equals(r.get("password"))) {
            return r.fail(-1, "手机号或密码错误");
        }
        r.newSession = state.newSession(u.id);
        return r.ok("登录成功", state.userJson(u));
    }

    private JsonObject reg(Req r) {
        String phone = r.get("mobile_phone");
        if (!PHONE.matcher(phone).matches()) {
            return r.fail(-1, "请输入正确的手机号");
        }
        if (state.userByPhone(phone) != null) {
            return r.fail(-1, "该手机号已注册");
        }
        if (r.get("steps").equals("1")) {
            state.sendCode(phone);
            return r.ok("验证码已发送", null);
        }
        if (!r.get("steps").equals("2")) {
            return r.fail(-1, "未知请求");
        }
        if (!state.codeMatches(phone, r.get("member_key"))) {
            return r.fail(-1, "验证码错误");
        }
        if (r.get("password").isEmpty()) {
            return r.fail(-1, "请输入密码");
        }
        state.liveCodes.remove(phone);
        State.User inviter = state.user(r.get("uid"));
        State.User u = state.addUser(phone, r.get("password"), inviter == null ? null : inviter.id);
        if (inviter != null) {
            state.earn(inviter.id, "disciple", "收徒奖励", state.inviteCredit);
        }
        r.newSession = state.newSession(u.id);
        return r.ok("注册成功", state.userJson(u));
    }

    private JsonObject changepwd(Req r) {
        String phone = r.get("member_phone");
        State.User u = state.userByPhone(phone);
        if (u == null) {
            return r.fail(-1, "该手机号未注册");
        }
        String steps = r.get("steps");
        if (steps.equals("1")) {
            state.sendCode(phone);
            return r.ok("验证码已发送", null);
        }
        if (!steps.equals("2") && !steps.equals("3")) {
            return r.fail(-1, "未知请求");
        }
        if (!state.codeMatches(phone, r.get("member_key"))) {
            return r.fail(-1, "验证码错误");
        }
        if (steps.equals("2")) {
            return r.ok("验证成功", null);
        }
        if (r.get("password").isEmpty()) {
            return r.fail(-1, "请输入新密码");
        }
        state.liveCodes.remove(phone);
        u.password = r.get("password");
        return r.ok("密码修改成功", null);
    }

    private JsonObject editpwd(Req r) {
        if (!r.user.password.equals(r.get("oldpassword"))) {
            return r.fail(-1, "原密码错误");
        }
        if (r.get("newpassword").isEmpty()) {
            return r.fail(-1, "请输入新密码");
        }
        r.user.password = r.get("newpassword");
        return r.ok("密码修改成功", null);
    }

    private JsonObject verify(Req r) {
        State.User u = r.user;
        if (u.isVerify.equals("1")) {
            return r.fail(-8, "您已通过身份验证");
        }
        if (r.get("steps").equals("1")) {
            state.sendCode(u.phone);
            return r.ok("验证码已发送", null);
        }
        if (!r.get("steps").equals("2")) {
            return r.fail(-1, "未知请求");
        }
        if (!state.codeMatches(u.phone, r.get("member_key"))) {
            return r.fail(-1, "验证码错误");
        }
        if (r.get("member_name").isEmpty()) {
            return r.fail(-1, "请输入真实姓名");
        }
        state.liveCodes.remove(u.phone);
        u.truename = r.get("member_name");
        u.isVerify = "1";
        return r.ok("身份验证成功", state.userJson(u));
    }

    // ---- artlist.php ----

    private JsonObject artlist(Req r) {
        JsonArray category = new JsonArray();
        for (State.Channel ch : state.channels) {
            category.add(obj("name", ch.name, "link", r.base() + "artlist.php?mod=list&typeid=" + ch.typeid));
        }
        JsonObject data = page(state.channels.get(0).articles, 1, 0, a -> a.id, a -> article(r, a));
        data.add("category", category);
        return r.ok("", data);
    }

    private JsonObject channelList(Req r) {
        for (State.Channel ch : state.channels) {
            if (String.valueOf(ch.typeid).equals(r.get("typeid"))) {
                return r.ok("", page(r, ch.articles, a -> a.id, a -> article(r, a)));
            }
        }
        return r.fail(-1, "栏目不存在");
    }

    private JsonObject tixianstep(Req r) {
        JsonArray content = new JsonArray();
        for (String text : state.tips.get("content")) {
            content.add(text);
        }
        JsonArray pics = new JsonArray();
        for (String pic : state.tips.get("pics")) {
            pics.add(r.abs(pic));
        }
        return r.ok("", obj("list", obj("content", content, "pics", pics)));
    }

    // ---- weixin.php ----

    private JsonObject share(Req r) {
        State.Article a = state.articles.get(r.get("aid"));
        if (a == null) {
            return r.fail(-1, "文章不存在");
        }
        return r.ok("", obj("url", r.base() + "read.php?aid=" + a.id + "&uid=" + r.user.id,
                "litpic", r.abs(a.litpic), "title", a.title, "description", a.description));
    }

    private JsonObject tixian(Req r) {
        if (!r.user.isVerify.equals("1")) {
            return r.fail(8, "请先进行身份验证");
        }
        long due = state.due(r.user.id);
        if (due < state.minWithdraw) {
            return r.fail(3, "余额不足" + yuan(state.minWithdraw) + "元，不能提现");
        }
        state.spend(r.user.id, 0, "提现到微信", due);
        return r.ok("提现申请已提交，预计1-3个工作日到账", dueMoney(r.user));
    }

    // ---- revenue.php ----

    private JsonObject revenuelist(Req r) {
        List<State.Revenue> mine = newestFirst(state.revenues, rev -> rev.userId.equals(r.user.id));
        return r.ok("", page(r, mine, rev -> rev.rid, rev -> obj("rid", rev.rid, "typename", rev.typename,
                "revenue", money(cents(rev.money)), "createtime", minute(rev.time))));
    }

    private JsonObject tudilist(Req r) {
        return r.ok("", page(r, state.apprentices(r.user.id), u -> u.id, u -> obj("id", u.id,
                "username", u.username, "createtime", minute(u.time),
                "is_chutu", state.earned(u.id, null) >= state.chutu ? "1" : "0")));
    }

    private JsonObject disciplelist(Req r) {
        String today = day(System.currentTimeMillis());
        return r.ok("", page(r, state.apprentices(r.user.id), u -> u.id, u -> obj("id", u.id,
                "username", u.username, "today_money", money(state.readEarningsToday(u.id)), "today_time", today)));
    }

    private JsonObject tixianlist(Req r) {
        List<State.Record> mine = newestFirst(state.records, rec -> rec.userId.equals(r.user.id));
        return r.ok("", page(r, mine, rec -> rec.id, rec -> obj("id", rec.id, "type", rec.type,
                "type_name", rec.typeName, "money", money(cents(rec.money)), "status", rec.status, "createtime", minute(rec.time))));
    }

    // ---- goods.php ----

    private JsonObject goodList(Req r) {
        return r.ok("", page(r, state.goods, null, g -> obj("name", g.name, "price", money(cents(g.price)),
                "thumb", r.abs(g.thumb), "type", g.type, "link", r.abs(g.link))));
    }

    private JsonObject exchange(Req r) {
        State.Good good = null;
        for (State.Good g : state.goods) {
            if (g.type.equals(r.get("type"))) {
                good = g;
            }
        }
        if (good == null) {
            return r.fail(-1, "商品不存在");
        }
        if (!r.user.isVerify.equals("1")) {
            return r.fail(-2, "请先进行身份验证");
        }
        long price = cents(good.price);
        if (state.due(r.user.id) < price) {
            return r.fail(-3, "余额不足");
        }
        if (!r.get("steps").equals("2")) {
            return r.ok("可以兑换", dueMoney(r.user));
        }
        if (!PHONE.matcher(r.get("mobile")).matches()) {
            return r.fail(-1, "请输入正确的手机号");
        }
        state.spend(r.user.id, 1, good.name, price);
        return r.ok("兑换成功", dueMoney(r.user));
    }
}
