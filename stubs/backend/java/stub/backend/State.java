// Stand-in for the app's unreachable backend (member/artlist/weixin/revenue/goods .php):
// its in-memory state, read from stubs/backend/seed.json (the non-transient fields bear the
// seed's names). Balances are never stored: they are summed from the revenue entries and the
// cash/goods records. Money is text with two decimals; sums are done in cents.
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;

final class State {
    static final class User {
        String id, phone, password, username, truename = "", gender = "1", isVerify = "0", inviter;
        double hoursAgo;
        transient long time;
    }

    static final class Article {
        String id, title, description, price, recom, litpic = "", count = "";
        int status;
        double hoursAgo;
        transient long time;
        transient boolean task;
    }

    /** A template for many articles of one channel; the highest id is the newest. */
    static final class Generate {
        int count, recomFirst;
        long firstId, hoursApart;
        String titleFormat, description;
        List<String> prices, litpics;
    }

    static final class Channel {
        int typeid;
        String name;
        Generate generate;
        List<Article> articles = new ArrayList<Article>(); // newest first once loaded
    }

    /** One earning; kind is "share", "task" or "disciple". */
    static final class Revenue {
        String rid, userId, kind, typename, money;
        double hoursAgo;
        transient long time;
    }

    /** A withdrawal (type 0) or goods exchange (type 1); status "1" done, "0" failed. */
    static final class Record {
        String id, userId, typeName, money, status;
        int type;
        double hoursAgo;
        transient long time;
    }

    static final class Good {
        String name, price, type, thumb, link;
    }

    // ---- from seed.json ----
    Map<String, String> amounts;
    String demoPhone;
    List<User> users;
    List<Revenue> revenues; // oldest first once loaded
    List<Record> records;   // oldest first once loaded
    List<Channel> channels;
    List<Article> tasks;    // newest first once loaded
    List<Good> goods;
    Map<String, List<String>> tips;

    // ---- made at run time ----
    final transient Map<String, Article> articles = new HashMap<String, Article>();
    final transient Map<String, String> sessions = new HashMap<String, String>(); // PHPSESSID -> user id
    final transient Map<String, String> liveCodes = new HashMap<String, String>(); // phone -> unused code
    final transient Map<String, String> lastCodes = new HashMap<String, String>(); // phone -> last code sent
    final transient SecureRandom random = new SecureRandom();
    transient long inviteCredit, minWithdraw, chutu;
    private transient long nextUserId;

    static State load(String seedPath) throws IOException {
        try (Reader in = Files.newBufferedReader(Paths.get(seedPath), StandardCharsets.UTF_8)) {
            State s = new Gson().fromJson(in, State.class);
            s.init(System.currentTimeMillis());
            return s;
        }
    }

    private void init(long now) {
        inviteCredit = cents(amounts.get("inviteCredit"));
        minWithdraw = cents(amounts.get("minWithdraw"));
        chutu = cents(amounts.get("chutu"));
        for (User u : users) {
            u.time = ago(now, u.hoursAgo);
            nextUserId = Math.max(nextUserId, Long.parseLong(u.id) + 1);
        }
        // Ids grow with time, across all users.
        Collections.sort(revenues, (a, b) -> Double.compare(b.hoursAgo, a.hoursAgo));
        for (int i = 0; i < revenues.size(); i++) {
            revenues.get(i).rid = String.valueOf(i + 1);
            revenues.get(i).time = ago(now, revenues.get(i).hoursAgo);
        }
        Collections.sort(records, (a, b) -> Double.compare(b.hoursAgo, a.hoursAgo));
        for (int i = 0; i < records.size(); i++) {
            records.get(i).id = String.valueOf(i + 1);
            records.get(i).time = ago(now, records.get(i).hoursAgo);
        }
        for (Channel ch : channels) {
            Generate g = ch.generate;
            for (int i = 0; g != null && i < g.count; i++) {
                Article a = new Article();
                a.id = String.valueOf(g.firstId + i);
                a.title = String.format(g.titleFormat, i + 1);
                a.description = g.description;
                a.price = g.prices.get(i % g.prices.size());
                a.litpic = g.litpics.get(i % g.litpics.size());
                a.recom = g.count - i <= g.recomFirst ? "1" : "0";
                a.hoursAgo = (g.count - i) * g.hoursApart;
                ch.articles.add(a);
            }
            prepare(ch.articles, false, now);
        }
        prepare(tasks, true, now);
    }

    private void prepare(List<Article> list, boolean task, long now) {
        for (Article a : list) {
            a.task = task;
            a.time = ago(now, a.hoursAgo);
            articles.put(a.id, a);
        }
        Collections.sort(list, (a, b) -> Long.compare(Long.parseLong(b.id), Long.parseLong(a.id)));
    }

    private static long ago(long now, double hours) {
        return now - (long) (hours * 3600_000L);
    }

    // ---- changes ----

    User addUser(String phone, String password, String inviter) {
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.phone = phone;
        u.password = password;
        u.username = phone;
        u.inviter = inviter;
        u.time = System.currentTimeMillis();
        users.add(u);
        return u;
    }

    void earn(String userId, String kind, String typename, long cents) {
        Revenue r = new Revenue();
        r.rid = String.valueOf(revenues.size() + 1);
        r.userId = userId;
        r.kind = kind;
        r.typename = typename;
        r.money = money(cents);
        r.time = System.currentTimeMillis();
        revenues.add(r);
    }

    void spend(String userId, int type, String typeName, long cents) {
        Record r = new Record();
        r.id = String.valueOf(records.size() + 1);
        r.userId = userId;
        r.type = type;
        r.typeName = typeName;
        r.money = money(cents);
        r.status = "1";
        r.time = System.currentTimeMillis();
        records.add(r);
    }

    void sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        liveCodes.put(phone, code);
        lastCodes.put(phone, code);
        System.out.println("SMS " + phone + " " + code);
    }

    boolean codeMatches(String phone, String code) {
        return !code.isEmpty() && code.equals(liveCodes.get(phone));
    }

    String newSession(String userId) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String id = String.format("%032x", new BigInteger(1, b));
        sessions.put(id, userId);
        return id;
    }

    // ---- derived values ----

    User user(String id) {
        return find(u -> u.id.equals(id));
    }

    User userByPhone(String phone) {
        return find(u -> u.phone.equals(phone));
    }

    private User find(Predicate<User> test) {
        for (User u : users) {
            if (test.test(u)) {
                return u;
            }
        }
        return null;
    }

    /** The sum of the user's revenue entries that pass the test. */
    private long sum(String userId, Predicate<Revenue> test) {
        long sum = 0;
        for (Revenue r : revenues) {
            if (r.userId.equals(userId) && test.test(r)) {
                sum += cents(r.money);
            }
        }
        return sum;
    }

    /** The user's earnings of one kind, or of all kinds when kind is null. */
    long earned(String userId, String kind) {
        return sum(userId, r -> kind == null || r.kind.equals(kind));
    }

    /** Today's earnings from read links (share and task). */
    long readEarningsToday(String userId) {
        String today = day(System.currentTimeMillis());
        return sum(userId, r -> !r.kind.equals("disciple") && day(r.time).equals(today));
    }

    /** The balance: all earnings less the records carried out. */
    long due(String userId) {
        long sum = earned(userId, null);
        for (Record r : records) {
            if (r.userId.equals(userId) && "1".equals(r.status)) {
                sum -= cents(r.money);
            }
        }
        return sum;
    }

    /** The user's apprentices, newest first. */
    List<User> apprentices(String userId) {
        return newestFirst(users, u -> userId.equals(u.inviter));
    }

    /** The items of an oldest-first list that pass the test, newest first. */
    static <T> List<T> newestFirst(List<T> oldestFirst, Predicate<T> test) {
        List<T> list = new ArrayList<T>();
        for (T item : oldestFirst) {
            if (test.test(item)) {
                list.add(0, item);
            }
        }
        return list;
    }

    /** The user as the app receives it (the LoginBean fields); a new object each time. */
    JsonObject userJson(User u) {
        return obj("id", u.id, "username", u.username, "mobile_phone", u.phone, "truename", u.truename,
                "gender", u.gender, "is_verify", u.isVerify, "total_money", money(earned(u.id, null)),
                "due_money", money(due(u.id)), "share", money(earned(u.id, "share")),
                "task", money(earned(u.id, "task")), "disciple", money(earned(u.id, "disciple")),
                "next_count", apprentices(u.id).size(), "is_bind", "0", "openid", "");
    }

    // ---- formats ----

    /** A JSON object from names and values (text, numbers or JSON). */
    static JsonObject obj(Object... namesAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String name = (String) namesAndValues[i];
            Object value = namesAndValues[i + 1];
            if (value instanceof JsonElement) {
                o.add(name, (JsonElement) value);
            } else if (value instanceof Number) {
                o.addProperty(name, (Number) value);
            } else {
                o.addProperty(name, String.valueOf(value));
            }
        }
        return o;
    }

    static long cents(String yuan) {
        return new BigDecimal(yuan.trim()).movePointRight(2).longValueExact();
    }

    static String money(long cents) {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    /** Yuan without needless zeros, e.g. "10". */
    static String yuan(long cents) {
        return BigDecimal.valueOf(cents, 2).stripTrailingZeros().toPlainString();
    }

    static String day(long time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
    }

    static String minute(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
    }
}
