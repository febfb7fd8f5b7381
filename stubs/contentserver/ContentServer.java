/*
 * Stand-in for the app's content server, for local runs and tests. It serves the catalogue, users
 * and files of one data folder (record format: see sample-data/catalogue.txt) over plain HTTP on
 * 127.0.0.1, using only the JDK. Users and owned publications live in memory while it runs.
 * Priced publications' files are served to their owners only: the attachment url that an owner
 * gets carries the user name and a control code; without them /files/ answers 403.
 *
 * Run:   java stubs/contentserver/ContentServer.java stubs/sample-data 8765
 * Tests: ContentServer s = ContentServer.start(dataDir, port); ... s.stop();   (port 0: any free port)
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ContentServer {

    record Category(String id, String name, String image) {}

    record Group(String id, String name, String image, List<Category> categories) {}

    record Publication(int cnid, String categoryId, boolean free, String price, boolean isNew,
                       String file, String cover, String date, String title) {}

    record User(String password, Set<Integer> owned) {}

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    private static final String PASSWORD_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
    private static final String TEXT = "text/plain; charset=utf-8", XML = "text/xml; charset=utf-8";

    private final File dataDir;
    private final List<Object> topLevel = new ArrayList<>();   // Category or Group, in catalogue order
    private final List<Publication> publications = new ArrayList<>();
    private final Map<Integer, Publication> byCnid = new HashMap<>();
    private final Set<String> servedFiles = new HashSet<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;
    private String base;

    private ContentServer(File dataDir) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        loadCatalogue(new File(this.dataDir, "catalogue.txt"));
    }

    public static ContentServer start(File dataDir, int port) throws IOException {
        ContentServer cs = new ContentServer(dataDir);
        cs.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        cs.base = "http://127.0.0.1:" + cs.server.getAddress().getPort();
        cs.executor = Executors.newCachedThreadPool();
        cs.server.setExecutor(cs.executor);
        cs.server.createContext("/", cs::handle);
        cs.server.start();
        return cs;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java ContentServer.java <data folder> [port, default 8765]");
            System.exit(2);
        }
        ContentServer cs = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("Content server stand-in listening on " + cs.base + "/ serving " + cs.dataDir);
    }

    /** The app's ServerDialer.getControlCode rule. */
    private static String controlCode(String a, String b) {
        char[] chars = new char[Math.min(a.length(), b.length())];
        for (int i = 0; i < chars.length; i++)
            chars[i] = (char) (a.charAt(i) ^ b.charAt(i));
        String s = Base64.getEncoder().encodeToString(new String(chars).getBytes(UTF_8)).replace("+", "-").replace("/", "_");
        int eq = 0;
        while (eq < s.length() && s.charAt(s.length() - 1 - eq) == '=')
            eq++;
        return s.substring(0, s.length() - eq) + eq;
    }

    // ------------------------------------------------------------------ catalogue

    private void loadCatalogue(File file) throws IOException {
        Map<String, Group> groups = new HashMap<>();
        List<String> lines = Files.readAllLines(file.toPath(), UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).strip();
            if (!line.isEmpty() && !line.startsWith("#"))
                try {
                    addRecord(line, groups);
                } catch (RuntimeException e) {
                    throw new IOException(file + ":" + (i + 1) + ": " + e.getMessage() + ": " + line, e);
                }
        }
    }

    private void addRecord(String line, Map<String, Group> groups) {
        String kind = line.substring(0, Math.max(0, line.indexOf('|')));
        int count = switch (kind) {
            case "category", "group" -> 4;
            case "groupcategory", "user" -> 5;
            case "publication" -> 10;
            default -> throw new IllegalArgumentException("unknown record type");
        };
        String[] f = line.split("\\|", count);   // the last field (a title) may hold '|'
        if (f.length != count)
            throw new IllegalArgumentException("expected " + count + " fields");
        for (int i = 0; i < count; i++)
            f[i] = f[i].strip();
        switch (kind) {
            case "category" -> topLevel.add(new Category(f[1], f[2], file(f[3], true)));
            case "group" -> {
                Group g = new Group(f[1], f[2], file(f[3], true), new ArrayList<>());
                groups.put(g.id(), g);
                topLevel.add(g);
            }
            case "groupcategory" -> Objects.requireNonNull(groups.get(f[1]), "unknown group " + f[1])
                    .categories().add(new Category(f[2], f[3], file(f[4], true)));
            case "publication" -> {
                if (!f[3].matches("free|buy"))
                    throw new IllegalArgumentException("expected free or buy, not " + f[3]);
                DATE.parse(f[8]);
                Publication p = new Publication(Integer.parseInt(f[1]), f[2], f[3].equals("free"),
                        String.format(Locale.US, "%.2f", Double.parseDouble(f[4])),
                        Boolean.parseBoolean(f[5]), file(f[6], false), file(f[7], false), f[8], f[9]);
                byCnid.put(p.cnid(), p);
                publications.add(p);
            }
            default -> {
                Set<Integer> owned = ConcurrentHashMap.newKeySet();
                for (String id : f[4].split(","))
                    if (!id.isBlank())
                        owned.add(Integer.parseInt(id.strip()));
                users.put(f[1], new User(f[2], owned));
            }
        }
    }

    /** Checks that name is a plain file of the data folder and adds it to the served files. */
    private String file(String name, boolean optional) {
        if (name.isEmpty() && optional)
            return "";
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")
                || !new File(dataDir, name).isFile())
            throw new IllegalArgumentException("no such file in the data folder: '" + name + "'");
        servedFiles.add(name);
        return name;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestMethod().equals("GET") ? ex.getRequestURI().getPath() : "";
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String user = q.get("username"), pwd = q.get("password");
            switch (path) {
                case "/login" -> send(ex, 200, TEXT, login(user, pwd) != null ? "600" : "601");
                case "/register" -> send(ex, 200, TEXT, register(q.getOrDefault("fullname", ""),
                        q.getOrDefault("email", ""), q.getOrDefault("code", "")));
                case "/categories" -> send(ex, 200, XML, categoriesXml());
                case "/publications" -> send(ex, 200, XML, publicationsXml(true, user, pwd, q.get("category")));
                case "/publications_enterprise" -> send(ex, 200, XML, publicationsXml(true, user, pwd, "all_pubs"));
                case "/free_publications" -> send(ex, 200, XML, publicationsXml(false, null, null, q.get("category")));
                case "/free_publications_enterprise" -> send(ex, 200, XML, publicationsXml(false, null, null, "all_pubs"));
                case "/add_user_publication" -> send(ex, 200, TEXT, addUserPublication(
                        q.getOrDefault("username", ""), q.getOrDefault("id", ""), q.getOrDefault("code", "")));
                default -> {
                    if (path.startsWith("/files/") && servedFiles.contains(path.substring(7)))
                        if (ownerMaySee(path.substring(7), user, q.getOrDefault("code", "")))
                            sendFile(ex, path.substring(7));
                        else
                            send(ex, 403, TEXT, "403");
                    else
                        send(ex, 404, TEXT, "404");
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            if (ex.getResponseCode() == -1)
                send(ex, 500, TEXT, "500");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty())
                // '+' is kept as itself, as in an email; the app encodes a space as %20.
                q.putIfAbsent(URLDecoder.decode((eq < 0 ? pair : pair.substring(0, eq)).replace("+", "%2B"), UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), UTF_8));
        }
        return q;
    }

    /** The user when username is registered with that password, else null. */
    private User login(String username, String password) {
        User u = username == null ? null : users.get(username);
        return u != null && u.password().equals(password) ? u : null;
    }

    private String register(String fullName, String email, String code) {
        if (!code.equals(controlCode(fullName, email)))
            return "303";
        if (!email.contains("@"))
            return "302";
        StringBuilder pwd = new StringBuilder();
        for (int i = 0; i < 8; i++)
            pwd.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
        User fresh = new User(pwd.toString(), ConcurrentHashMap.newKeySet());
        return users.putIfAbsent(email, fresh) == null ? fresh.password() : "301";
    }

    private String addUserPublication(String username, String id, String code) {
        if (!code.equals(controlCode(username, id)))
            return "101";
        User u = users.get(username);
        Publication p = id.matches("\\d{1,9}") ? byCnid.get(Integer.parseInt(id)) : null;
        if (u == null || p == null)
            return "102";
        u.owned().add(p.cnid());
        return "OK";
    }

    /** A priced publication's file only for a registered user who owns it, with the matching code. */
    private boolean ownerMaySee(String name, String username, String code) {
        User u = username == null ? null : users.get(username);
        for (Publication p : publications)
            if (!p.free() && p.file().equals(name) && (u == null || !u.owned().contains(p.cnid())
                    || !code.equals(controlCode(username, String.valueOf(p.cnid())))))
                return false;
        return true;
    }

    private String categoriesXml() {
        StringBuilder sb = new StringBuilder("<categories>");
        for (Object o : topLevel) {
            if (o instanceof Category c) {
                sb.append(tag("category", c.id(), c.name(), c.image(), "/>"));
            } else if (o instanceof Group g) {
                sb.append(tag("group", g.id(), g.name(), g.image(), ">"));
                for (Category c : g.categories())
                    sb.append(tag("category", c.id(), c.name(), c.image(), "/>"));
                sb.append("</group>");
            }
        }
        return sb.append("</categories>").toString();
    }

    private String tag(String tag, String id, String name, String image, String end) {
        return "<%s id=\"%s\" name=\"%s\" image=\"%s\"%s".formatted(tag, esc(id), esc(name), esc(url(image)), end);
    }

    /** withUser: as that user sees them (none for a wrong password), else the free ones only. */
    private String publicationsXml(boolean withUser, String username, String password, String category) {
        StringBuilder sb = new StringBuilder("<publications>");
        User u = withUser ? login(username, password) : null;
        boolean freeOnly = !withUser || "freepubs".equals(category);
        boolean every = category == null || category.equals("all_pubs") || category.equals("freepubs");
        for (Publication p : publications) {
            if ((withUser && u == null) || (freeOnly && !p.free()) || (!every && !p.categoryId().equals(category)))
                continue;
            int status = p.free() ? 4 : u != null && u.owned().contains(p.cnid()) ? 2 : 3;
            sb.append(("<publication cnid=\"%d\" status=\"%d\" new=\"%b\" price=\"%s\" category=\"%s\">"
                    + "<title>%s</title><name>%s</name><date>%s</date><version>1</version>"
                    + "<attachment type=\"%s\" url=\"%s\" length=\"%d\"/><image name=\"%s\" url=\"%s\"/></publication>")
                    .formatted(p.cnid(), status, p.isNew(), esc(p.price()), esc(p.categoryId()),
                            esc(p.title()), esc(p.file()), esc(p.date()),
                            contentType(p.file()), esc(url(p.file()) + (status != 2 ? "" : "?username="
                                    + URLEncoder.encode(username, UTF_8) + "&code=" + controlCode(username, String.valueOf(p.cnid())))),
                            new File(dataDir, p.file()).length(),
                            esc(p.cover()), esc(url(p.cover()))));
        }
        return sb.append("</publications>").toString();
    }

    private String url(String file) {
        return file.isEmpty() ? "" : base + "/files/" + file;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".pdf") ? "application/pdf" : n.endsWith(".fpk") ? "application/zip"
                : n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : "application/octet-stream";
    }

    /** Only files named in the catalogue get here, so no path leaves the data folder. */
    private void sendFile(HttpExchange ex, String name) throws IOException {
        File f = new File(dataDir, name);
        long len = f.length(), start = 0, end = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.matches("bytes=\\d{1,18}-\\d{0,18}");
        if (partial) {
            String[] r = range.substring(6).split("-", -1);
            start = Long.parseLong(r[0]);
            if (!r[1].isEmpty())
                end = Math.min(end, Long.parseLong(r[1]));
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                send(ex, 416, TEXT, "416");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
        }
        long count = end - start + 1;
        ex.getResponseHeaders().set("Content-Type", contentType(name));
        ex.sendResponseHeaders(partial ? 206 : 200, count > 0 ? count : -1);
        try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(start);
            byte[] buf = new byte[8192];
            for (int n; count > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, count))) > 0; count -= n)
                out.write(buf, 0, n);
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
