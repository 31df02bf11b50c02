/*
 * Stand-in for the app's backend, written for this project from the way the app's own classes
 * call it. It is NOT the real server and shares no code with it. It keeps a small in-memory state
 * (accounts, device keys, tokens, subscribers, packages, lines, bills, a transaction log) and
 * computes every reply from the request and that state. JDK only.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class BackendStub {
    /** SecVar.comymn + SecVar.logkey + "MD5" + SecVar.userkey, as the app builds its AES key. */
    static final String KEY_SOURCE = "COMYMN_PLACEHOLDER" + "1455" + "MD5" + "0900";
    /** Field 4 of the 61|3994 reply; also the loan a borrowed line carries. */
    public static final double ADVANCE = 120;
    static final double[] ADSL_PACKAGES = {3000, 5000, 8000, 12000};
    static final double[] MOBILE_AMOUNTS = {100, 200, 500, 1000, 2000};
    static final Set<String> ONCE_A_DAY = Set.of("51", "52", "56", "54", "55");
    static final Set<String> PAYMENTS = Set.of("31", "51", "52", "56", "54", "55");
    static final Map<String, String> LABELS = Map.of("31", "تسديد جوال", "21", "تحويل رصيد صادر",
            "21+", "تحويل رصيد وارد", "311", "باقة", "51", "تسديد هاتف ثابت", "52", "تسديد انترنت ADSL",
            "56", "تسديد يمن فورجي", "54", "فاتورة كهرباء", "55", "فاتورة مياه");
    static final Pattern HASHED = Pattern.compile("(?s)(.*)\\|(\\d{1,20})\\|([0-9a-f]{9})");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    private static Path keystore;

    /** One entry of the transaction log; account is whose statement lists it. */
    public record Tx(LocalDateTime time, String account, String kind, String number, double amount,
                     double balanceAfter, String note) {}

    static final class Account {
        String number, password, name, code;
        double balance, commission = -1;   // commission >= 0 marks a sales point (106|909)
        boolean activated;
    }

    static final class Subscriber {
        boolean postpaid;
        double balance, loan;
        final Set<String> packages = new LinkedHashSet<>();
    }

    record Pkg(String id, String name, double fee, String group, int type) {} // type 0 prepaid, 1 postpaid, 2 both

    static final class Line {   // service 51 landline/PTC, 52 ADSL, 56 4G
        double balance, monthly;
        String name;
        LocalDate expiry;
    }

    private final SecretKeySpec aesKey;
    private final IvParameterSpec aesIv;
    private final SecureRandom rnd = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Set<String> deviceKeys = new HashSet<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Subscriber> subscribers = new LinkedHashMap<>();
    private final List<Pkg> catalogue = new ArrayList<>();
    private final Map<String, Line> lines = new HashMap<>();      // "51:01234567"
    private final Map<String, Double> bills = new HashMap<>();    // "54:provider:account" -> due
    private final List<Tx> log = new ArrayList<>();
    private HttpsServer server;
    private ExecutorService pool;

    private BackendStub(String keySource) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-512").digest(keySource.getBytes(ISO_8859_1));
            aesKey = new SecretKeySpec(Arrays.copyOfRange(d, 5, 37), "AES");
            aesIv = new IvParameterSpec(Arrays.copyOfRange(d, 32, 48));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        account("711111111", "1234", "وكيل تجريبي", 100000, true);
        account("722222222", "5678", "حساب غير مفعل", 5000, false);
        account("773333333", "3333", "نقطة بيع التحرير", 20000, true).commission = 1.5;
        account("774444444", "4444", "نقطة بيع الزبيري", 15000, true).commission = 2;
        account("9733333333", "9733", "نقطة بيع المكلا", 8000, true).commission = 1;
        subscriber("771234567", false, 350, 0).packages.add("P101");
        subscriber("772345678", false, 80, ADVANCE);
        subscriber("783456789", true, 5000, 0).packages.add("F301");
        subscriber("9712345678", false, 600, 0);
        catalogue.add(new Pkg("P101", "مزايا نت 1 جيجا", 500, "باقات انترنت", 0));
        catalogue.add(new Pkg("P102", "مزايا نت 5 جيجا", 1500, "باقات انترنت", 0));
        catalogue.add(new Pkg("P201", "مكالمات 100 دقيقة", 300, "باقات مكالمات", 0));
        catalogue.add(new Pkg("P202", "مكالمات 300 دقيقة", 800, "باقات مكالمات", 0));
        catalogue.add(new Pkg("F301", "فوترة شاملة 2000", 2000, "باقات الفوترة", 1));
        catalogue.add(new Pkg("F302", "فوترة شاملة 4000", 4000, "باقات الفوترة", 1));
        catalogue.add(new Pkg("S401", "تواصل اجتماعي شهري", 250, "باقات تواصل", 2));
        line("51", "01234567", 3500, 0, "خط ثابت - محمد علي", null);
        line("51", "01555555", 2000, 0, "هاتفي - سعيد احمد", null);
        line("52", "01777777", 0, 5000, "ADSL - صالح حسن", LocalDate.now().plusDays(5));
        line("56", "100123456", 0, 3500, "يمن فورجي 20 جيجا", LocalDate.now().plusDays(3));
        addBill("54", "301", "12345", 4500);   // provider ids as in res/values/arrays.xml
        addBill("54", "302", "54321", 7800);
        addBill("55", "401", "1111", 2500);
        addBill("55", "402", "2222", 3200);
    }

    // ------------------------------------------------------------------ life cycle

    public static BackendStub start() {
        BackendStub b = new BackendStub(KEY_SOURCE);
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keystore())) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            b.server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            b.server.setHttpsConfigurator(new HttpsConfigurator(ctx));
            b.server.createContext("/rm.api/token", b::token);
            b.server.createContext("/rm.api/api/v1/Do", b::doRequest);
            b.pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stub");
                t.setDaemon(true);
                return t;
            });
            b.server.setExecutor(b.pool);
            b.server.start();
            return b;
        } catch (Exception e) {
            throw new IllegalStateException("backend stub did not start", e);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/rm.api/api/v1/Do";
    }

    public static void main(String[] args) throws Exception {
        BackendStub b = start();
        System.out.println(b.baseUrl());
        System.out.println("agent 711111111 / 1234; 722222222 / 5678 needs code " + b.activationCode("722222222"));
        Thread.currentThread().join();
    }

    public static synchronized Path keystore() throws Exception {
        if (keystore == null) {
            Path dir = Files.createTempDirectory("backend-stub");
            Path ks = dir.resolve("stub.p12");
            dir.toFile().deleteOnExit();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1,dns:localhost",
                    "-storetype", "PKCS12", "-keystore", ks.toString(),
                    "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), UTF_8);
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
            ks.toFile().deleteOnExit();
            keystore = ks;
        }
        return keystore;
    }

    // ------------------------------------------------------------------ state for tests

    /** Adds (or replaces) an account. Its 6-digit activation code is fixed now. */
    public synchronized void addAccount(String account, String password, String name, double balance,
                                        boolean activated) {
        account(account, password, name, balance, activated);
    }

    private Account account(String account, String password, String name, double balance, boolean activated) {
        Account a = new Account();
        a.number = account;
        a.password = password;
        a.name = name;
        a.balance = balance;
        a.activated = activated;
        a.code = String.format("%06d", rnd.nextInt(1_000_000));
        accounts.put(account, a);
        return a;
    }

    /** The code "sent by SMS" to the account (token actcode, or 709). */
    public synchronized String activationCode(String account) {
        Account a = accounts.get(account);
        return a == null ? null : a.code;
    }

    public synchronized double balance(String account) {
        return accounts.get(account).balance;
    }

    public synchronized String password(String account) {
        return accounts.get(account).password;
    }

    public synchronized boolean activated(String account) {
        return accounts.get(account).activated;
    }

    public synchronized List<Tx> transactions() {
        return List.copyOf(log);
    }

    /** Service 707: a new device key. */
    private String issueDeviceKey() {
        String k = hex(10).toUpperCase();
        deviceKeys.add(k);
        return k;
    }

    public synchronized double subscriberBalance(String number) {
        return subscribers.get(number).balance;
    }

    public synchronized Set<String> packagesOn(String number) {
        return Set.copyOf(subscribers.get(number).packages);
    }

    /** service "54" electricity or "55" water; provider as sent by the app's region arrays. */
    public synchronized void addBill(String service, String provider, String account, double due) {
        bills.put(service + ":" + provider + ":" + account, due);
    }

    private Subscriber subscriber(String number, boolean postpaid, double balance, double loan) {
        Subscriber s = new Subscriber();
        s.postpaid = postpaid;
        s.balance = balance;
        s.loan = loan;
        subscribers.put(number, s);
        return s;
    }

    private void line(String service, String number, double balance, double monthly, String name, LocalDate exp) {
        Line l = new Line();
        l.balance = balance;
        l.monthly = monthly;
        l.name = name;
        l.expiry = exp;
        lines.put(service + ":" + number, l);
    }

    // ------------------------------------------------------------------ HTTP

    private void token(HttpExchange ex) {
        try (ex) {
            if (!ex.getRequestURI().getPath().equals("/rm.api/token") || !"POST".equals(ex.getRequestMethod())) {
                send(ex, 404, "text/plain", "not found");
                return;
            }
            Map<String, String> form = new HashMap<>();
            for (String kv : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) form.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
            String syskey = null;
            try {
                syskey = decrypt(ex.getRequestHeaders().getFirst("deviceid")).split("\\|", -1)[0];
            } catch (Exception ignored) {
                // unreadable device id: refused below like a wrong log-in
            }
            String err, user = form.getOrDefault("username", ""), pass = form.getOrDefault("password", "");
            String tok = null;
            synchronized (this) {
                Account a = accounts.get(user);
                if (!"password".equals(form.get("grant_type"))) err = "unsupported_grant_type|grant_type must be password";
                else if (syskey == null || !deviceKeys.contains(syskey)) err = "invalid_grant|The device is not registered.";
                else if (a == null || !a.password.equals(pass)) err = "invalid_grant|The user name or password is incorrect.";
                else if (!a.activated && !a.code.equals(form.get("actcode"))) err = "invalid_grant|actrequest";
                else {
                    err = null;
                    a.activated = true;
                    tok = hex(24);
                    tokens.put(tok, a.number);
                }
            }
            if (err != null) {
                String[] e = err.split("\\|");
                send(ex, 400, "application/json", "{\"error\":" + json(e[0]) + ",\"error_description\":" + json(e[1]) + "}");
            } else {
                ex.getResponseHeaders().set("cxtheader", "1000");
                send(ex, 200, "application/json", "{\"access_token\":" + json(tok)
                        + ",\"token_type\":\"bearer\",\"expires_in\":86399}");
            }
        } catch (Exception e) {
            fail500(ex, e);
        }
    }

    private void doRequest(HttpExchange ex) {
        try (ex) {
            if (!ex.getRequestURI().getPath().equals("/rm.api/api/v1/Do") || !"POST".equals(ex.getRequestMethod())) {
                send(ex, 404, "text/plain", "not found");
                return;
            }
            String plain;
            try {
                plain = decrypt(unjson(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
            } catch (Exception e) {
                send(ex, 400, "text/plain", "E9000|تعذر قراءة الطلب|" + e);
                return;
            }
            String msg = plain;
            Matcher m = HASHED.matcher(plain);
            boolean hashed = m.matches();
            if (hashed) {
                msg = m.group(1);
                if (!hashKey(msg + "|2" + m.group(2)).equals(m.group(3))) {
                    send(ex, 400, "text/plain", "E9002|رمز التحقق من الطلب غير صحيح|hash");
                    return;
                }
            }
            String[] f = msg.split("\\|", -1);
            boolean preLogin = f[0].equals("707") || f[0].equals("708") || f[0].equals("709");
            String reply;
            synchronized (this) {
                Account a = null;
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth != null && auth.startsWith("Bearer ")) a = accounts.get(tokens.get(auth.substring(7).trim()));
                if (!preLogin && a == null) {
                    reply = null;
                } else if (!preLogin && !hashed && !f[0].equals("61")) {
                    reply = fail("E9001", "الطلب يجب ان يحمل الرقم التسلسلي ورمز التحقق");
                } else {
                    reply = handle(a, f);
                }
            }
            if (reply == null) {
                send(ex, 401, "application/json", "{\"Message\":\"Authorization has been denied for this request.\"}");
            } else {
                send(ex, 200, "text/plain; charset=utf-8", reply);
            }
        } catch (Exception e) {
            fail500(ex, e);
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws Exception {
        byte[] b = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type.contains("charset") ? type : type + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static void fail500(HttpExchange ex, Exception e) {
        try {
            send(ex, 500, "text/plain", "E9999|خطأ في الخادم|" + e);
        } catch (Exception ignored) {
            // the exchange is already answered or closed
        }
    }

    // ------------------------------------------------------------------ services

    private String handle(Account a, String[] f) {
        switch (f[0]) {
            case "61": return "00|" + num(a.balance) + "|" + a.name + "|-|" + num(ADVANCE);
            case "707": return deviceKey(f);
            case "708": return register(f);
            case "709": return confirm(f);
            case "71": return changePassword(a, f);
            case "21": return transfer(a, f);
            case "314": return subscriberQuery(f);
            case "31": return mobilePay(a, f);
            case "310": return packageList(f);
            case "311": return packageOp(a, f);
            case "510": case "520": case "560": return lineQuery(f);
            case "51": case "52": case "56": return linePay(a, f);
            case "540": case "550": return billQuery(f);
            case "54": case "55": return billPay(a, f);
            case "106": return misc(a, f);
            default: return fail("E9009", "خدمة غير معروفة " + f[0]);
        }
    }

    private String deviceKey(String[] f) {
        if (at(f, 1).isBlank()) return fail("E7070", "مفتاح الجهاز مفقود");
        return "0000|" + issueDeviceKey();
    }

    private String register(String[] f) {   // 708|mobile|password|name|address|email|sysver
        String mobile = at(f, 1).trim();
        if (!mobile.matches("\\d{9,10}")) return "E7080|رقم الجوال غير صحيح";
        if (accounts.containsKey(mobile)) return "E7081|الحساب مسجل مسبقا";
        if (at(f, 3).isBlank()) return "E7082|اسم صاحب الحساب مطلوب";
        if (at(f, 2).isBlank()) return "E7083|كلمة المرور مطلوبة";
        account(mobile, at(f, 2), at(f, 3).trim(), 0, false);
        return "0000|تم ارسال رمز التحقق برسالة قصيرة الى الرقم " + mobile;
    }

    private String confirm(String[] f) {    // 709|mobile|code|syskey
        Account t = accounts.get(at(f, 1).trim());
        if (t == null) return "E7090|الحساب غير موجود";
        if (!t.activated && !t.code.equals(at(f, 2).trim())) return "E7091|رمز التحقق غير صحيح";
        t.activated = true;
        return "0000|تم التحقق من الحساب " + t.number;
    }

    private String changePassword(Account a, String[] f) {   // 71|new|old
        if (!a.password.equals(at(f, 2))) return fail("E7101", "كلمة المرور القديمة غير صحيحة");
        if (at(f, 1).length() < 4) return fail("E7102", "كلمة المرور الجديدة قصيرة");
        a.password = at(f, 1);
        return "00|تم تغيير كلمة المرور بنجاح";
    }

    private String transfer(Account a, String[] f) {   // 21|account|amount|0
        double amt = amount(at(f, 2));
        Account t = accounts.get(at(f, 1));
        if (amt <= 0) return fail("E2101", "المبلغ غير صحيح");
        if (t == null) return fail("E2102", "الحساب المحول اليه غير موجود");
        if (t == a) return fail("E2103", "لا يمكن التحويل الى نفس الحساب");
        if (amt > a.balance) return fail("E0002", "رصيدك لا يسمح بإجراء هذه العملية");
        a.balance -= amt;
        t.balance += amt;
        logTx(a.number, "21", t.number, amt, a.balance, "الى " + t.name);
        logTx(t.number, "21+", a.number, amt, t.balance, "من " + a.name);
        return "0000|تم تحويل " + num(amt) + " الى " + t.name + " " + t.number + "|" + num(a.balance);
    }

    private String subscriberQuery(String[] f) {   // 314|number|2222|0
        Subscriber s = subscribers.get(at(f, 1));
        if (s == null) return fail("E3100", "الرقم غير موجود");
        return "00|" + (s.postpaid ? 1 : 0) + "|" + num(s.balance);
    }

    private String mobilePay(Account a, String[] f) {   // 31|number|amount|network
        double amt = amount(at(f, 2));
        Subscriber s = subscribers.get(at(f, 1));
        if (amt <= 0) return fail("E3101", "المبلغ غير صحيح");
        if (s == null) return fail("E3100", "الرقم غير موجود");
        if (amt > a.balance) return fail("E0002", "رصيدك لا يسمح بإجراء هذه العملية");
        a.balance -= amt;
        double loanPaid = Math.min(s.loan, amt);
        s.loan -= loanPaid;
        s.balance += amt - loanPaid;
        logTx(a.number, "31", at(f, 1), amt, a.balance, loanPaid > 0 ? "منها سداد سلفة " + num(loanPaid) : "");
        return "00|تم تسديد " + num(amt) + " للرقم " + at(f, 1) + "|" + num(a.balance);
    }

    private String packageList(String[] f) {   // 310|number|viewtype|postpaid
        Subscriber s = subscribers.get(at(f, 1));
        int vtype = (int) amount(at(f, 2));
        boolean header = ("-1".equals(at(f, 3)) && vtype < 2) || vtype == 3;
        if (s == null) return fail("E3100", "الرقم غير موجود");
        int type = header || vtype > 1 ? (s.postpaid ? 1 : 0) : vtype;
        StringBuilder sb = new StringBuilder("00");
        if (header) sb.append('|').append(s.postpaid ? 1 : 0).append('|').append(num(s.balance));
        for (Pkg p : catalogue) {
            if (p.type == 2 || p.type == type) sb.append('|').append(offer(p, s.packages.contains(p.id)));
        }
        return sb.toString();
    }

    private static String offer(Pkg p, boolean onLine) {   // status#name#id#fee#-#-#group
        return (onLine ? 0 : 1) + "#" + p.name + "#" + p.id + "#" + num(p.fee) + "#-#-#" + p.group;
    }

    private String packageOp(Account a, String[] f) {   // 311|number|op|offer id|flag|0
        Subscriber s = subscribers.get(at(f, 1));
        Pkg p = catalogue.stream().filter(k -> k.id.equals(at(f, 3))).findFirst().orElse(null);
        if (s == null) return fail("E3100", "الرقم غير موجود");
        if (p == null) return fail("E3111", "الباقة غير موجودة");
        if (p.type != 2 && p.type != (s.postpaid ? 1 : 0)) return fail("E3112", "الباقة غير متاحة لهذا النوع من الخطوط");
        boolean on = s.packages.contains(p.id);
        String op = at(f, 2);
        if (op.equals("1") && on) return fail("E3113", "الباقة مضافة مسبقا");
        if ((op.equals("2") || op.equals("3")) && !on) return fail("E3114", "الباقة غير مضافة للرقم");
        if (!op.equals("1") && !op.equals("2") && !op.equals("3")) return fail("E3119", "عملية غير معروفة");
        if (!op.equals("3")) {
            if (s.balance < p.fee) return "E3116|رصيد الرقم غير كاف|المطلوب " + num(p.fee) + " والمتوفر " + num(s.balance);
            s.balance -= p.fee;
            s.packages.add(p.id);
        } else {
            s.packages.remove(p.id);
        }
        String what = op.equals("1") ? "اضافة " : op.equals("2") ? "تجديد " : "الغاء ";
        logTx(a.number, "311", at(f, 1), op.equals("3") ? 0 : p.fee, a.balance, what + p.name);
        return "00|تم " + what + p.name + " ورصيد الرقم " + num(s.balance);
    }

    private String lineQuery(String[] f) {   // 510|number|0|51
        String svc = f[0].substring(0, 2);
        Line l = lines.get(svc + ":" + at(f, 1));
        if (l == null) return fail("E" + f[0], "الرقم غير موجود");
        if (svc.equals("52")) return "00|" + num(l.monthly) + "|" + num(l.balance) + "|" + DAY.format(l.expiry);
        if (svc.equals("56")) return "00|" + num(l.monthly) + "|" + l.name + "|" + DAY.format(l.expiry);
        return "00|" + num(l.balance) + "|" + l.name;
    }

    private String linePay(Account a, String[] f) {   // 51|number|amount|0
        String svc = f[0], number = at(f, 1);
        Line l = lines.get(svc + ":" + number);
        double amt = amount(at(f, 2));
        if (l == null) return fail("E" + svc + "00", "الرقم غير موجود");
        if (paidToday(svc, number)) return fail("5551", "يسمح بالتسديد لمرة واحدة يوميا");
        if (amt <= 0) return fail("E" + svc + "01", "المبلغ غير صحيح");
        if (svc.equals("52") && Arrays.stream(ADSL_PACKAGES).noneMatch(p -> p == amt))
            return fail("E5202", "المبلغ لا يطابق اي باقة ADSL");
        if (svc.equals("56") && amt != l.monthly) return fail("E5602", "المبلغ يجب ان يساوي سعر الباقة " + num(l.monthly));
        if (amt > a.balance) return fail("E0002", "رصيدك لا يسمح بإجراء هذه العملية");
        a.balance -= amt;
        if (svc.equals("51")) {
            l.balance -= amt;
        } else {
            if (svc.equals("52")) l.monthly = amt;
            l.expiry = (l.expiry.isAfter(LocalDate.now()) ? l.expiry : LocalDate.now()).plusDays(30);
        }
        logTx(a.number, svc, number, amt, a.balance, l.name);
        return "00|تم تسديد " + num(amt) + " للرقم " + number + "|" + num(a.balance);
    }

    private String billQuery(String[] f) {   // 540|provider|account
        Double due = bills.get(f[0].substring(0, 2) + ":" + at(f, 1) + ":" + at(f, 2));
        if (due == null) return fail("E" + f[0], "رقم الاشتراك غير موجود لدى الجهة المختارة");
        return "0000|" + num(due);
    }

    private String billPay(Account a, String[] f) {   // 54|account|amount|provider
        String svc = f[0], number = at(f, 3) + "/" + at(f, 1), key = svc + ":" + at(f, 3) + ":" + at(f, 1);
        double amt = amount(at(f, 2));
        if (!bills.containsKey(key)) return fail("E" + svc + "00", "رقم الاشتراك غير موجود لدى الجهة المختارة");
        if (paidToday(svc, number)) return fail("5551", "يسمح بالتسديد لمرة واحدة يوميا");
        if (amt <= 0) return fail("E" + svc + "01", "المبلغ غير صحيح");
        if (amt > a.balance) return fail("E0002", "رصيدك لا يسمح بإجراء هذه العملية");
        a.balance -= amt;
        bills.put(key, bills.get(key) - amt);
        logTx(a.number, svc, number, amt, a.balance, "");
        return "00|تم تسديد " + num(amt) + " للاشتراك " + at(f, 1) + "|" + num(a.balance);
    }

    private String misc(Account a, String[] f) {
        switch (at(f, 1)) {
            case "909": {   // 106|909|70|text
                String q = at(f, 3).trim();
                StringBuilder sb = new StringBuilder();
                int n = 0;
                for (Account s : accounts.values()) {
                    if (s.commission >= 0 && (q.isEmpty() || s.number.contains(q) || s.name.contains(q))) {
                        sb.append(s.number).append('#').append(s.name).append("#-#").append(num(s.commission)).append('|');
                        n++;
                    }
                }
                return sb + "00|" + n + "|0|0";
            }
            case "71": {    // 106|71|number|202
                Subscriber s = subscribers.get(at(f, 2));
                if (s == null) return fail("E3100", "الرقم غير موجود");
                return s.loan > 0 ? "0001|الرقم متسلف|" + num(s.loan) : "00|الرقم غير متسلف|0";
            }
            case "50": {    // 106|50|ADSL|0 (or a mobile network code)
                StringBuilder sb = new StringBuilder();
                for (double d : at(f, 2).equals("ADSL") ? ADSL_PACKAGES : MOBILE_AMOUNTS) sb.append(num(d)).append('|');
                return sb + "|0|0|0";
            }
            case "70": {    // 106|70|y|ispost|
                StringBuilder sb = new StringBuilder("00");
                for (Pkg p : catalogue) sb.append('|').append(offer(p, false));
                return sb.toString();
            }
            case "51": case "52": case "53": return report(a, at(f, 1), at(f, 2), at(f, 3));
            default: return fail("E9009", "خدمة غير معروفة 106/" + at(f, 1));
        }
    }

    // ------------------------------------------------------------------ reports (HTML, no double quotes)

    private String report(Account a, String type, String from, String to) {
        LocalDate d1 = date(from), d2 = date(to);
        String title = type.equals("51") ? "كشف حساب" : type.equals("52") ? "اجمالي التسديدات" : "كشف تفصيلي للتسديدات";
        StringBuilder h = new StringBuilder("<html><body dir='rtl'><h2>").append(title).append("</h2><p>")
                .append(a.name).append(" - ").append(a.number).append("</p>");
        if (d1 == null || d2 == null || d2.isBefore(d1)) return h + "<p>الفترة غير صحيحة</p></body></html>";
        h.append("<p>من ").append(from).append(" الى ").append(to).append("</p>");
        List<Tx> rows = new ArrayList<>();
        for (Tx t : log) {
            LocalDate d = t.time.toLocalDate();
            boolean kind = type.equals("51") || PAYMENTS.contains(t.kind) || (type.equals("52") && t.kind.equals("21"));
            if (t.account.equals(a.number) && kind && !d.isBefore(d1) && !d.isAfter(d2)) rows.add(t);
        }
        if (rows.isEmpty()) return h + "<p>لا توجد عمليات في هذه الفترة</p></body></html>";
        h.append("<table border='1' cellpadding='4' style='border-collapse:collapse;width:100%'>");
        if (type.equals("52")) {
            Map<String, double[]> sums = new TreeMap<>();
            double total = 0;
            for (Tx t : rows) {
                double[] s = sums.computeIfAbsent(t.kind, k -> new double[2]);
                s[0]++;
                s[1] += t.amount;
                total += t.amount;
            }
            h.append("<tr><th>العملية</th><th>العدد</th><th>المبلغ</th></tr>");
            sums.forEach((k, s) -> h.append("<tr><td>").append(LABELS.get(k)).append("</td><td>")
                    .append(num(s[0])).append("</td><td>").append(num(s[1])).append("</td></tr>"));
            h.append("<tr><th>الاجمالي</th><th>").append(rows.size()).append("</th><th>").append(num(total)).append("</th></tr>");
        } else {
            h.append("<tr><th>التاريخ</th><th>العملية</th><th>الرقم</th><th>المبلغ</th>")
                    .append(type.equals("51") ? "<th>الرصيد</th>" : "").append("<th>البيان</th></tr>");
            for (Tx t : rows) {
                h.append("<tr><td>").append(STAMP.format(t.time)).append("</td><td>").append(LABELS.get(t.kind))
                        .append("</td><td>").append(t.number).append("</td><td>").append(num(t.amount)).append("</td>");
                if (type.equals("51")) h.append("<td>").append(num(t.balanceAfter)).append("</td>");
                h.append("<td>").append(t.note).append("</td></tr>");
            }
        }
        return h.append("</table><p>عدد العمليات ").append(rows.size()).append("</p></body></html>").toString();
    }

    private static LocalDate date(String s) {   // as setDate writes it: 2026/1/7
        try {
            String[] p = s.trim().split("/");
            return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ helpers

    private void logTx(String account, String kind, String number, double amount, double after, String note) {
        log.add(new Tx(LocalDateTime.now(), account, kind, number, amount, after, note.replace('|', ' ')));
    }

    private boolean paidToday(String kind, String number) {
        return log.stream().anyMatch(t -> t.kind.equals(kind) && t.number.equals(number)
                && t.time.toLocalDate().equals(LocalDate.now()));
    }

    /** A failure every caller can read: code in [0], text in [1] and [2]. */
    private static String fail(String code, String text) {
        return code + "|" + text + "|" + text;
    }

    private static String at(String[] f, int i) {
        return i < f.length ? f[i] : "";
    }

    private static double amount(String s) {
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isFinite(d) ? d : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    static String num(double d) {
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** The app's getHashKey: SHA-1 over UTF-8, lowercase hex, characters 1..9. */
    static String hashKey(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(UTF_8))) sb.append(String.format("%02x", x));
        return sb.substring(1, 10);
    }

    /** AesCrypt's scheme; accepts Base64 with line breaks, '#' for line breaks, or none. */
    private String decrypt(String b64) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, aesKey, aesIv);
        return new String(c.doFinal(Base64.getDecoder().decode(b64.replaceAll("[^A-Za-z0-9+/=]", ""))), UTF_8);
    }

    /** The body is a JSON string; undoes the quotes and escapes such as \n, \/ and \u002B. */
    private static String unjson(String body) {
        String s = body.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != '\\' || i + 1 >= s.length()) {
                sb.append(ch);
                continue;
            }
            char e = s.charAt(++i);
            if (e == 'u' && i + 4 < s.length()) {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                sb.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e);
            }
        }
        return sb.toString();
    }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }
}
