/*
 * RedditStandin: a small stand-in for reddit's OAuth2 sign-in and API, used by this project's tests
 * and its start command because reddit cannot be reached from here. It is NOT reddit: it serves the
 * wire protocol the JRAW replacement (stubs/jraw) speaks, from in-memory state loaded from a seed
 * file (stubs/reddit-standin/seed.json). Every endpoint works on that state: the modqueue is
 * computed from the items' reports/approved/removed/ignored fields, actions change them, comment
 * trees are built from the stored comments, wiki edits add revisions, and messages, bans and
 * flair are stored.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Serves reddit's OAuth sign-in and API paths over HTTP on the loopback address, with all state
 * held in the maps and lists below. Each request is parsed into a normalized path plus merged
 * query and form parameters, then routed while holding the instance lock, which the public test
 * accessors also take, so neither side sees the state change mid-call. Handlers throw HttpError
 * for status answers. Many POST handlers instead answer 200 with a json.errors array. Codes and
 * tokens are random hex strings that exist only in memory.
 */
public final class RedditStandin {
    private static final ObjectMapper M = new ObjectMapper();
    private static final SecureRandom RNG = new SecureRandom();
    private static final Comparator<ObjectNode> NEWEST = Comparator
            .comparingLong((ObjectNode t) -> t.path("created_utc").asLong())
            .thenComparing(t -> t.path("name").asText()).reversed();

    private final HttpServer server;
    private final ExecutorService pool;
    private String me;
    private final Map<String, ObjectNode> users = new LinkedHashMap<>();   // lower-case name -> user
    private final Map<String, Sub> subs = new LinkedHashMap<>();           // lower-case name -> subreddit
    private final Map<String, ObjectNode> things = new LinkedHashMap<>();  // fullname -> data node
    private final List<ObjectNode> messages = new ArrayList<>();
    private final Map<String, Grant> codes = new HashMap<>(), access = new HashMap<>(), refresh = new HashMap<>();
    private long nextId = Long.parseLong("n00000", 36);

    /** One subreddit: moderators, flair templates, wiki pages (revisions oldest first) and bans. */
    private static final class Sub {
        String name, id;
        final List<String> mods = new ArrayList<>();
        final List<JsonNode> flair = new ArrayList<>();
        final Map<String, List<ObjectNode>> wiki = new LinkedHashMap<>();
        final List<ObjectNode> bans = new ArrayList<>();
    }

    /** An authorization code, access token or refresh token and what it grants. */
    private static final class Grant {
        String scope = "", redirect, refreshToken;
        long expiresAt = Long.MAX_VALUE;
    }

    /** An HTTP error answer: status plus JSON body. */
    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status; final JsonNode body;
        HttpError(int status, JsonNode body) { super(null, null, false, false); this.status = status; this.body = body; }
    }

    private record Resp(int status, String type, byte[] body) {}

    /** A parsed request: normalized path and query + form parameters. */
    private static final class Req {
        String method, path;
        final Map<String, String> params = new LinkedHashMap<>();
        HttpExchange ex;
        String p(String k) { return params.get(k); }
        String p(String k, String def) { String v = params.get(k); return v == null ? def : v; }
        int i(String k, int def) {
            try { String v = params.get(k); return v == null || v.isBlank() ? def : Integer.parseInt(v.trim()); }
            catch (NumberFormatException e) { throw error(400); }
        }
        String header(String k) { return ex.getRequestHeaders().getFirst(k); }
    }

    // ------------------------------------------------------------------ lifecycle

    private RedditStandin(int port, JsonNode seed) throws IOException {
        load(seed);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1:port (0 = a free port) with the state of the seed file. */
    public static RedditStandin start(int port, Path seedFile) throws IOException {
        return new RedditStandin(port, M.readTree(Files.readAllBytes(seedFile)));
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        try { pool.awaitTermination(5, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** args: port (0 = free), seed file path. Prints the base URL and keeps serving. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path seed = Path.of(args.length > 1 ? args[1] : "stubs/reddit-standin/seed.json");
        RedditStandin s = start(port, seed);
        System.out.println(s.url());
        System.out.flush();
    }

    // ------------------------------------------------------------------ read-only accessors for tests

    /** Current data node (a copy) of a t1/t3 thing, or null. */
    public synchronized JsonNode thing(String fullname) {
        ObjectNode t = things.get(fullname);
        return t == null ? null : render(t);
    }

    /** Sent messages in order; each has to, subject, text, from_sr, author. */
    public synchronized List<JsonNode> messages() { return copies(messages); }

    /** Bans of a subreddit in order; each has name, note, ban_message, ban_reason, duration. */
    public synchronized List<JsonNode> bans(String subreddit) {
        Sub s = subs.get(lower(subreddit));
        return s == null ? List.of() : copies(s.bans);
    }

    /** Latest revision of a wiki page as the API's data node (content_md, revision_date, revision_by...), or null. */
    public synchronized JsonNode wikiPage(String subreddit, String page) {
        List<ObjectNode> revs = revisions(subs.get(lower(subreddit)), page);
        return revs == null ? null : wikiData(subs.get(lower(subreddit)), revs.get(revs.size() - 1));
    }

    public synchronized int wikiRevisionCount(String subreddit, String page) {
        List<ObjectNode> revs = revisions(subs.get(lower(subreddit)), page);
        return revs == null ? 0 : revs.size();
    }

    /** Direct replies to a thing (t1_ or t3_ fullname), in creation order, as data nodes. */
    public synchronized List<JsonNode> replies(String parentFullname) {
        return things.values().stream().filter(t -> parentFullname.equals(t.path("parent_id").asText(null)))
                .map(this::render).collect(Collectors.toList());
    }

    private static List<JsonNode> copies(List<ObjectNode> l) {
        return l.stream().map(ObjectNode::deepCopy).collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ seed

    private void load(JsonNode seed) {
        long now = nowSec();
        me = seed.path("me").asText();
        for (JsonNode u : seed.path("users")) {
            users.put(lower(u.path("name").asText()), obj("name", u.path("name").asText(), "id", u.path("id").asText(),
                    "created_utc", time(u, now)));
        }
        if (!users.containsKey(lower(me))) users.put(lower(me), obj("name", me, "id", "1" + lower(me), "created_utc", now));
        for (JsonNode sn : seed.path("subreddits")) {
            Sub s = new Sub();
            s.name = sn.path("name").asText();
            s.id = sn.path("id").asText();
            sn.path("moderators").forEach(m -> s.mods.add(m.asText()));
            sn.path("flair_templates").forEach(s.flair::add);
            sn.path("wiki").properties().forEach(e -> {
                List<ObjectNode> revs = new ArrayList<>();
                for (JsonNode r : e.getValue()) {
                    revs.add(obj("id", r.path("id").asText(UUID.randomUUID().toString()), "page", lower(e.getKey()),
                            "content_md", r.path("content_md").asText(""), "timestamp", time(r, now),
                            "author", r.path("author").asText(me), "reason", r.path("reason").asText(null)));
                }
                revs.sort(Comparator.comparingLong(r -> r.get("timestamp").asLong()));
                if (!revs.isEmpty()) s.wiki.put(lower(e.getKey()), revs);
            });
            subs.put(lower(s.name), s);
        }
        for (JsonNode n : seed.path("submissions")) {
            ObjectNode d = ((ObjectNode) n).deepCopy();
            Sub s = sub(d.path("subreddit").asText());
            String id = d.path("id").asText();
            d.remove("age_seconds");
            d.put("name", "t3_" + id).put("subreddit", s.name).put("subreddit_id", s.id).put("created_utc", time(n, now));
            d.put("permalink", "/r/" + s.name + "/comments/" + id + "/" + slug(d.path("title").asText()) + "/");
            boolean self = !d.hasNonNull("url");
            d.put("is_self", self);
            if (self) d.put("url", "https://www.reddit.com" + d.get("permalink").asText()).put("domain", "self." + s.name);
            else if (!d.has("domain")) d.put("domain", URI.create(d.get("url").asText()).getHost());
            def(d, "selftext", ""); def(d, "over_18", false);
            if (d.hasNonNull("link_flair_template_id")) {
                JsonNode tpl = template(s, d.get("link_flair_template_id").asText());
                if (tpl != null) { def(d, "link_flair_text", tpl.path("text").asText()); def(d, "link_flair_css_class", tpl.path("css_class").asText()); }
            }
            def(d, "link_flair_text", null); def(d, "link_flair_template_id", null); def(d, "link_flair_css_class", null);
            common(d);
            things.put(d.get("name").asText(), d);
        }
        for (JsonNode n : seed.path("comments")) {
            ObjectNode d = ((ObjectNode) n).deepCopy();
            ObjectNode link = things.get(d.path("link_id").asText());
            if (link == null) throw new IllegalArgumentException("seed comment with unknown link_id: " + n);
            d.remove("age_seconds");
            d.put("name", "t1_" + d.path("id").asText()).put("created_utc", time(n, now));
            linkFields(d, link);
            common(d);
            things.put(d.get("name").asText(), d);
        }
    }

    private static long time(JsonNode n, long now) {
        return now - n.path("age_seconds").asLong(0);
    }

    /** Fields every comment gets from its submission. */
    private void linkFields(ObjectNode c, ObjectNode link) {
        c.put("link_id", link.get("name").asText()).put("link_title", link.get("title").asText())
                .put("link_author", link.get("author").asText()).put("subreddit", link.get("subreddit").asText())
                .put("subreddit_id", link.get("subreddit_id").asText())
                .put("permalink", link.get("permalink").asText() + c.get("id").asText() + "/");
        def(c, "body", "");
    }

    /** Fields shared by submissions and comments (moderation state etc). */
    private static void common(ObjectNode d) {
        def(d, "score", 1); def(d, "stickied", false); def(d, "distinguished", null);
        def(d, "user_reports", M.createArrayNode()); def(d, "mod_reports", M.createArrayNode());
        if (!d.has("num_reports")) {
            int n = d.get("mod_reports").size();
            for (JsonNode r : d.get("user_reports")) n += r.path(1).asInt(1);
            d.put("num_reports", n);
        }
        def(d, "approved_by", null); def(d, "approved", d.hasNonNull("approved_by"));
        def(d, "banned_by", null); def(d, "removed", false); def(d, "spam", false); def(d, "ignore_reports", false);
    }

    private static void def(ObjectNode d, String k, Object v) { if (!d.has(k)) d.set(k, M.valueToTree(v)); }

    private static String slug(String title) {
        String s = title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        return s.length() > 50 ? s.substring(0, 50).replaceAll("_+$", "") : s;
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private void handle(HttpExchange ex) {
        Resp resp;
        try {
            Req r = parse(ex);
            synchronized (this) { resp = route(r); }
        } catch (HttpError e) {
            resp = json(e.status, e.body);
        } catch (Exception e) {
            e.printStackTrace();
            resp = json(500, obj("message", "Internal Server Error", "error", 500));
        }
        try (ex) {
            ex.getResponseHeaders().set("Content-Type", resp.type);
            if (resp.body.length == 0) { ex.sendResponseHeaders(resp.status, -1); return; }
            ex.sendResponseHeaders(resp.status, resp.body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(resp.body); }
        } catch (IOException ignored) {
            // client went away
        }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String p = ("/" + ex.getRequestURI().getPath()).replaceAll("/{2,}", "/");
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        if (p.endsWith(".json")) p = p.substring(0, p.length() - 5);
        r.path = p;
        form(ex.getRequestURI().getRawQuery(), r.params);
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (!body.isEmpty() && !ct.contains("json")) form(body, r.params);
        }
        return r;
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static Resp json(int status, Object body) {
        try { return new Resp(status, "application/json; charset=UTF-8", M.writeValueAsBytes(body)); }
        catch (IOException e) { throw new IllegalStateException(e); }
    }

    private static Resp ok(Object body) { return json(200, body); }

    private static HttpError error(int status) {
        String msg = switch (status) {
            case 400 -> "Bad Request"; case 401 -> "Unauthorized"; case 403 -> "Forbidden";
            case 404 -> "Not Found"; default -> "Error";
        };
        return new HttpError(status, obj("message", msg, "error", status));
    }

    private static final Pattern SUB_PREFIX = Pattern.compile("/r/([^/]+)(/api/.*)");
    private static final Pattern COMMENTS = Pattern.compile("(?:/r/([^/]+))?/comments/([a-z0-9]+)(?:/[^/]*(?:/([a-z0-9]+))?)?");
    private static final Pattern MOD_ACTION = Pattern.compile("/api/(approve|remove|ignore_reports|marknsfw|unmarknsfw)");
    private static final Pattern WIKI_REVS = Pattern.compile("/r/([^/]+)/wiki/revisions/(.+)");
    private static final Pattern WIKI = Pattern.compile("/r/([^/]+)/wiki/(.+)");

    private Resp route(Req r) {
        String p = r.path;
        boolean get = r.method.equals("GET"), post = r.method.equals("POST");
        if (get && p.matches("/api/v1/authorize(\\.compact)?")) return authorize(r);
        if (post && p.equals("/api/v1/access_token")) return token(r);
        if (post && p.equals("/api/v1/revoke_token")) return revoke(r);
        requireBearer(r);
        String pathSub = null;
        Matcher m = SUB_PREFIX.matcher(p);
        if (m.matches()) { pathSub = m.group(1); p = m.group(2); }
        if (get && p.equals("/api/v1/me")) return ok(users.get(lower(me)).deepCopy());
        if (get && p.equals("/r/mod/about/modqueue")) return modqueue(r);
        if (get && p.equals("/api/info")) return info(r);
        if (get && (m = COMMENTS.matcher(p)).matches()) return commentPage(r, m.group(1), m.group(2), m.group(3));
        if (get && (m = WIKI_REVS.matcher(p)).matches()) return wikiRevisions(r, m.group(1), m.group(2));
        if (get && (m = WIKI.matcher(p)).matches()) return wikiGet(m.group(1), m.group(2));
        if (post && (m = MOD_ACTION.matcher(p)).matches()) return modAction(r, m.group(1));
        if (post && p.equals("/api/comment")) return comment(r);
        if (post && p.equals("/api/distinguish")) return distinguish(r);
        if (post && p.equals("/api/compose")) return compose(r);
        if (post && p.equals("/api/friend")) return friend(r);
        if (post && p.equals("/api/flairselector")) return flairSelector(r, pathSub);
        if (post && p.equals("/api/flair")) return flair(r);
        if (post && p.equals("/api/wiki/edit")) return wikiEdit(r, pathSub);
        throw error(404);
    }

    // ------------------------------------------------------------------ sign-in

    private Resp authorize(Req r) {
        // Builds the allow/deny page for the seed's user at once, with no log-in step and no check
        // of client_id or of redirect_uri against a registered app, unlike reddit, which makes the
        // visitor sign in and rejects a redirect URI the app did not register.
        String redirect = r.p("redirect_uri"), state = r.p("state", "");
        Grant g = new Grant();
        g.scope = r.p("scope", "").replace(',', ' ').trim();
        g.redirect = redirect;
        String code = randomToken();
        codes.put(code, g);
        String sep = redirect.contains("?") ? "&" : "?", st = enc(state);
        String allow = redirect + sep + "state=" + st + "&code=" + code;
        String deny = redirect + sep + "state=" + st + "&error=access_denied";
        return new Resp(200, "text/html; charset=UTF-8", page("Authorize application",
                "<p>An application (client id <code>" + html(r.p("client_id")) + "</code>) wants to act as <b>" + html(me)
                        + "</b> with scope <code>" + html(g.scope) + "</code>.</p>\n"
                        + "<p><a id=\"allow\" href=\"" + html(allow) + "\">Allow</a></p>\n"
                        + "<p><a id=\"deny\" href=\"" + html(deny) + "\">Deny</a></p>"));
    }

    private static byte[] page(String title, String body) {
        return ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + " (reddit stand-in)</title></head>\n"
                + "<body><h1>" + title + "</h1>\n" + body + "\n<p><small>Local stand-in for reddit sign-in; not reddit.</small></p></body></html>\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    private Resp token(Req r) {
        String auth = r.header("Authorization");
        // Only the "Basic " prefix is checked here; the credentials are never decoded or compared,
        // unlike reddit, which rejects an unknown client id or a wrong secret.
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) throw error(401);
        String type = r.p("grant_type", "");
        Grant g;
        if (type.equals("authorization_code")) {
            g = codes.remove(r.p("code", ""));
            if (g == null || (r.p("redirect_uri") != null && !r.p("redirect_uri").equals(g.redirect))) return json(400, obj("error", "invalid_grant"));
            g.refreshToken = randomToken();
            refresh.put(g.refreshToken, g);
        } else {
            g = refresh.get(r.p("refresh_token", ""));
            if (g == null) return json(400, obj("error", "invalid_grant"));
        }
        Grant a = new Grant();
        a.scope = g.scope; a.refreshToken = g.refreshToken; a.expiresAt = System.currentTimeMillis() + 3600_000L;
        String at = randomToken();
        access.put(at, a);
        ObjectNode out = obj("access_token", at, "token_type", "bearer", "expires_in", 3600, "scope", g.scope);
        if (type.equals("authorization_code") && g.refreshToken != null) out.put("refresh_token", g.refreshToken);
        return ok(out);
    }

    private Resp revoke(Req r) {
        String t = r.p("token", "");
        access.remove(t);
        if (refresh.remove(t) != null) access.values().removeIf(g -> t.equals(g.refreshToken));
        return new Resp(204, "application/json; charset=UTF-8", new byte[0]);
    }

    private void requireBearer(Req r) {
        String auth = r.header("Authorization");
        // Only the token's existence and expiry are checked; the granted scope is never compared
        // with the endpoint, unlike reddit, which refuses an endpoint outside the token's scope
        // with 403.
        if (auth == null || !auth.regionMatches(true, 0, "bearer ", 0, 7)) throw error(401);
        Grant g = access.get(auth.substring(7).trim());
        if (g == null || g.expiresAt < System.currentTimeMillis()) throw error(401);
    }

    private static String randomToken() {
        byte[] b = new byte[18];
        RNG.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ------------------------------------------------------------------ listings, info, comment trees

    /** /r/mod: every subreddit the user moderates. */
    private Resp modqueue(Req r) {
        List<ObjectNode> q = things.values().stream()
                .filter(t -> isMod(subs.get(lower(t.get("subreddit").asText()))) && inModqueue(t))
                .sorted(NEWEST).collect(Collectors.toList());
        int limit = Math.max(1, Math.min(100, r.i("limit", 25))), start = 0;
        String after = r.p("after");
        if (after != null && !after.isBlank()) {
            ObjectNode a = things.get(after);
            start = a == null ? q.size() : (int) q.stream().filter(t -> NEWEST.compare(t, a) <= 0).count();
        }
        int end = Math.min(q.size(), start + limit);
        List<ObjectNode> page = q.subList(start, end);
        return ok(listing(page.stream().map(this::wrap).collect(Collectors.toList()),
                end < q.size() ? page.get(page.size() - 1).get("name").asText() : null));
    }

    private static boolean inModqueue(ObjectNode t) {
        boolean reported = t.path("num_reports").asInt() > 0 || t.path("user_reports").size() > 0 || t.path("mod_reports").size() > 0;
        return reported && t.path("approved_by").isNull() && !t.path("removed").asBoolean() && !t.path("ignore_reports").asBoolean();
    }

    private Resp info(Req r) {
        List<JsonNode> out = new ArrayList<>();
        for (String id : r.p("id", "").split(",")) {
            ObjectNode t = things.get(id.trim());
            if (t != null) out.add(wrap(t));
        }
        return ok(listing(out, null));
    }

    private Resp commentPage(Req r, String sub, String linkId, String pathFocus) {
        ObjectNode link = things.get("t3_" + linkId);
        if (link == null || (sub != null && !sub.equalsIgnoreCase(link.get("subreddit").asText()))) throw error(404);
        // A sort parameter is never read, so replies always come in the order children() gives,
        // unlike reddit, which honours sort values such as new, old or controversial.
        int depth = Math.max(1, r.i("depth", Integer.MAX_VALUE)), limit = Math.max(1, r.i("limit", Integer.MAX_VALUE));
        int context = Math.max(0, r.i("context", 0));
        String focusId = r.p("comment", pathFocus);
        List<JsonNode> tree = new ArrayList<>();
        if (focusId != null && !focusId.isBlank()) {
            ObjectNode focus = things.get(focusId.startsWith("t1_") ? focusId : "t1_" + focusId);
            if (focus == null || !link.get("name").asText().equals(focus.path("link_id").asText())) throw error(404);
            List<ObjectNode> chain = new ArrayList<>();  // ancestors shown, nearest first
            ObjectNode cur = focus;
            while (chain.size() < context && cur.get("parent_id").asText().startsWith("t1_")) {
                cur = things.get(cur.get("parent_id").asText());
                if (cur == null) break;
                chain.add(cur);
            }
            JsonNode node = subtree(focus, 1, depth);
            for (int i = 0; i < chain.size(); i++) {
                ObjectNode d = render(chain.get(i));
                d.set("replies", listing(List.of(node), null));
                node = obj("kind", "t1", "data", d);
            }
            tree.add(node);
        } else {
            List<ObjectNode> top = children(link.get("name").asText());
            for (ObjectNode c : top.subList(0, Math.min(limit, top.size()))) tree.add(subtree(c, 1, depth));
            if (top.size() > limit) tree.add(more(top.subList(limit, top.size())));
        }
        return ok(M.createArrayNode().add(listing(List.of(wrap(link)), null)).add(listing(tree, null)));
    }

    /** Renders comment c at tree level {@code level} (1-based) with its replies down to maxDepth levels. */
    private JsonNode subtree(ObjectNode c, int level, int maxDepth) {
        ObjectNode d = render(c);
        List<ObjectNode> kids = children(c.get("name").asText());
        if (kids.isEmpty()) d.put("replies", "");
        else if (level >= maxDepth) d.set("replies", listing(List.of(more(kids)), null));
        else d.set("replies", listing(kids.stream().map(k -> subtree(k, level + 1, maxDepth))
                .collect(Collectors.toList()), null));
        return obj("kind", "t1", "data", d);
    }

    private static JsonNode more(List<ObjectNode> hidden) {
        return obj("kind", "more", "data", obj("children", hidden.stream().map(h -> h.get("id").asText()).collect(Collectors.toList())));
    }

    /** Direct replies, stickied first, then by score (the order of sort=top and the default), then oldest first. */
    private List<ObjectNode> children(String parent) {
        Comparator<ObjectNode> byScore = Comparator.comparingInt((ObjectNode t) -> t.path("score").asInt()).reversed();
        Comparator<ObjectNode> old = Comparator.comparingLong(t -> t.path("created_utc").asLong());
        Comparator<ObjectNode> stickyFirst = Comparator.comparing((ObjectNode t) -> !t.path("stickied").asBoolean());
        return things.values().stream().filter(t -> !isLink(t) && parent.equals(t.path("parent_id").asText()))
                .sorted(stickyFirst.thenComparing(byScore).thenComparing(old)).collect(Collectors.toList());
    }

    /** Copy of a thing's data as the API shows it (num_comments computed; comments get replies ""). */
    private ObjectNode render(ObjectNode t) {
        ObjectNode d = t.deepCopy();
        if (isLink(t)) {
            String name = t.get("name").asText();
            d.put("num_comments", things.values().stream().filter(c -> name.equals(c.path("link_id").asText())).count());
        } else {
            d.put("replies", "");
        }
        return d;
    }

    private JsonNode wrap(ObjectNode t) { return obj("kind", isLink(t) ? "t3" : "t1", "data", render(t)); }

    private static ObjectNode listing(List<? extends JsonNode> children, String after) {
        ArrayNode a = M.createArrayNode();
        children.forEach(a::add);
        return obj("kind", "Listing", "data", obj("after", after, "before", null, "dist", children.size(), "children", a));
    }

    private static boolean isLink(JsonNode t) { return t.path("name").asText().startsWith("t3_"); }

    // ------------------------------------------------------------------ moderation actions

    private ObjectNode modThing(String id) {
        ObjectNode t = things.get(id == null ? "" : id.trim());
        if (t == null) throw error(400);
        if (!isMod(sub(t.get("subreddit").asText()))) throw error(403);
        return t;
    }

    private Resp modAction(Req r, String action) {
        ObjectNode t = modThing(r.p("id"));
        switch (action) {
            case "approve" -> t.put("approved_by", me).put("approved", true).put("removed", false).put("spam", false).putNull("banned_by");
            case "remove" -> t.put("removed", true).put("spam", Boolean.parseBoolean(r.p("spam", "false"))).put("banned_by", me)
                    .put("approved", false).putNull("approved_by");
            case "ignore_reports" -> t.put("ignore_reports", true);
            default -> {
                if (!isLink(t)) throw error(400);
                t.put("over_18", action.equals("marknsfw"));
            }
        }
        return ok(M.createObjectNode());
    }

    private Resp comment(Req r) {
        String text = r.p("text", ""), parentId = r.p("thing_id", "");
        ObjectNode parent = things.get(parentId);
        if (parentId.isBlank()) return ok(errors("NO_THING_ID", "no thing id", "thing_id"));
        if (parent == null) return ok(errors("INVALID_THING_ID", "that thing doesn't exist", "thing_id"));
        if (text.isBlank()) return ok(errors("NO_TEXT", "we need something here", "text"));
        ObjectNode link = isLink(parent) ? parent : things.get(parent.get("link_id").asText());
        String id = newId("t1_");
        ObjectNode c = obj("id", id, "name", "t1_" + id, "parent_id", parentId, "author", me, "body", text,
                "created_utc", nowSec(), "score", 1);
        linkFields(c, link);
        common(c);
        things.put(c.get("name").asText(), c);
        ObjectNode out = errors();
        ((ObjectNode) out.get("json")).set("data", obj("things", List.of(wrap(c))));
        return ok(out);
    }

    private Resp distinguish(Req r) {
        ObjectNode t = things.get(r.p("id", ""));
        if (t == null) return ok(errors("INVALID_THING_ID", "that thing doesn't exist", "id"));
        if (!isMod(sub(t.get("subreddit").asText()))) return ok(errors("MOD_REQUIRED", "you must be a moderator", "id"));
        if (!me.equalsIgnoreCase(t.path("author").asText())) return ok(errors("NOT_AUTHOR", "you can only distinguish your own posts", "id"));
        // The request's how parameter is ignored and the thing is always marked "moderator",
        // unlike reddit, where how can also clear the mark or choose admin or special.
        t.put("distinguished", "moderator");
        ObjectNode out = errors();
        ((ObjectNode) out.get("json")).set("data", obj("things", List.of(wrap(t))));
        return ok(out);
    }

    private Resp compose(Req r) {
        String to = r.p("to", "").trim(), subject = r.p("subject", ""), text = r.p("text", ""), fromSr = r.p("from_sr", "").trim();
        ObjectNode u = users.get(lower(to));
        if (u == null) return ok(errors("USER_DOESNT_EXIST", "that user doesn't exist", "to"));
        String recipient = u.get("name").asText();
        if (subject.isBlank()) return ok(errors("NO_SUBJECT", "please enter a subject", "subject"));
        if (subject.length() > 100) return ok(errors("TOO_LONG", "this is too long (max: 100)", "subject"));
        if (text.isBlank()) return ok(errors("NO_TEXT", "we need something here", "text"));
        String from = null;
        if (!fromSr.isEmpty()) {
            Sub s = subs.get(lower(fromSr));
            if (s == null || !isMod(s)) return ok(errors("SUBREDDIT_NOTALLOWED", "you aren't allowed to send as that subreddit", "from_sr"));
            from = s.name;
        }
        messages.add(obj("id", "t4_" + newId("t4_"), "to", recipient, "subject", subject, "text", text,
                "from_sr", from, "author", me, "created_utc", nowSec()));
        return ok(errors());
    }

    private Resp friend(Req r) {
        // The type parameter is never read, so every call records a ban, unlike reddit's
        // /api/friend, where type also adds moderators, approved users and other relationships.
        Sub s = subs.get(lower(r.p("r")));
        if (s == null) return ok(errors("SUBREDDIT_NOEXIST", "that subreddit doesn't exist", "r"));
        if (!isMod(s)) return ok(errors("MOD_REQUIRED", "you must be a moderator of that subreddit", "r"));
        ObjectNode u = users.get(lower(r.p("name", "").trim()));
        if (u == null) return ok(errors("USER_DOESNT_EXIST", "that user doesn't exist", "name"));
        String name = u.get("name").asText();
        if (s.mods.stream().anyMatch(name::equalsIgnoreCase)) return ok(errors("CANT_RESTRICT_MODERATOR", "You can't do that to a moderator", "name"));
        Integer duration = null;
        String ds = r.p("duration", "").trim();
        if (!ds.isEmpty()) {
            try { duration = Integer.parseInt(ds); } catch (NumberFormatException e) { duration = -1; }
            if (duration < 1 || duration > 999) return ok(errors("BAD_NUMBER", "that number isn't in the right range (1 to 999)", "duration"));
        }
        s.bans.removeIf(b -> b.get("name").asText().equalsIgnoreCase(name));
        s.bans.add(obj("name", name, "note", r.p("note", ""), "ban_message", r.p("ban_message", ""), "ban_reason", r.p("ban_reason", ""),
                "duration", duration, "date", nowSec(), "by", me));
        return ok(errors());
    }

    private Resp flairSelector(Req r, String pathSub) {
        Sub s = sub(pathSub);
        ObjectNode link = things.get(r.p("link", ""));
        if (link == null || !isLink(link) || !link.get("subreddit").asText().equals(s.name)) throw error(404);
        if (!isMod(s) && !me.equalsIgnoreCase(link.path("author").asText())) throw error(403);
        ArrayNode choices = M.createArrayNode();
        for (JsonNode tpl : s.flair) {
            choices.add(obj("flair_css_class", tpl.path("css_class").asText(""), "flair_template_id", tpl.path("id").asText(),
                    "flair_text", tpl.path("text").asText("")));
        }
        return ok(obj("choices", choices));
    }

    private Resp flair(Req r) {
        // Only link flair is supported: a name parameter for user flair is ignored, unlike reddit,
        // which sets a user's flair when name is given instead of link.
        ObjectNode link = things.get(r.p("link", ""));
        if (link == null || !isLink(link)) return ok(errors("BAD_FLAIR_TARGET", "not a valid flair target", "link"));
        Sub s = sub(link.get("subreddit").asText());
        if (!isMod(s)) return ok(errors("MOD_REQUIRED", "you must be a moderator of that subreddit", "r"));
        String text = r.p("text", ""), tid = r.p("flair_template_id", "").trim();
        if (tid.isEmpty()) {
            link.put("link_flair_text", text.isEmpty() ? null : text).put("link_flair_css_class", "").putNull("link_flair_template_id");
        } else {
            JsonNode tpl = template(s, tid);
            if (tpl == null) return ok(errors("BAD_FLAIR_TEMPLATE_ID", "that flair template doesn't exist", "flair_template_id"));
            link.put("link_flair_text", text.isEmpty() ? tpl.path("text").asText() : text)
                    .put("link_flair_css_class", tpl.path("css_class").asText("")).put("link_flair_template_id", tid);
        }
        return ok(errors());
    }

    // ------------------------------------------------------------------ wiki

    private Resp wikiGet(String subName, String page) {
        Sub s = sub(subName);
        List<ObjectNode> revs = revisions(s, page);
        if (revs == null) throw error(404);
        return ok(obj("kind", "wikipage", "data", wikiData(s, revs.get(revs.size() - 1))));
    }

    private ObjectNode wikiData(Sub s, ObjectNode rev) {
        return obj("content_md", rev.get("content_md"), "revision_date", rev.get("timestamp"), "revision_id", rev.get("id"),
                "revision_by", obj("kind", "t2", "data", obj("name", rev.get("author"))), "revision_reason", rev.get("reason"),
                "may_revise", isMod(s));
    }

    private Resp wikiRevisions(Req r, String subName, String page) {
        Sub s = sub(subName);
        List<ObjectNode> revs = revisions(s, page);
        if (revs == null) throw error(404);
        int limit = Math.max(1, Math.min(100, r.i("limit", 25)));
        List<JsonNode> out = new ArrayList<>();
        for (int i = revs.size() - 1; i >= 0 && out.size() < limit; i--) {
            ObjectNode v = revs.get(i);
            out.add(obj("timestamp", v.get("timestamp"), "id", v.get("id"), "page", v.get("page"), "reason", v.get("reason"),
                    "revision_hidden", false, "author", obj("kind", "t2", "data", obj("name", v.get("author")))));
        }
        return ok(listing(out, null));
    }

    private Resp wikiEdit(Req r, String subName) {
        Sub s = sub(subName);
        if (!isMod(s)) throw error(403);
        // A previous revision id is not read and every edit is appended, unlike reddit, which uses
        // previous to detect edit conflicts.
        String page = lower(r.p("page", "").trim()), content = r.p("content");
        List<ObjectNode> revs = s.wiki.computeIfAbsent(page, k -> new ArrayList<>());
        long ts = nowSec();
        if (!revs.isEmpty()) ts = Math.max(ts, revs.get(revs.size() - 1).get("timestamp").asLong() + 1);
        revs.add(obj("id", UUID.randomUUID().toString(), "page", page, "content_md", content, "timestamp", ts,
                "author", me, "reason", r.p("reason")));
        return ok(M.createObjectNode());
    }

    private static List<ObjectNode> revisions(Sub s, String page) {
        if (s == null || page == null) return null;
        List<ObjectNode> revs = s.wiki.get(lower(page));
        return revs == null || revs.isEmpty() ? null : revs;
    }

    // ------------------------------------------------------------------ small helpers

    private Sub sub(String name) {
        Sub s = subs.get(lower(name));
        if (s == null) throw error(404);
        return s;
    }

    private boolean isMod(Sub s) { return s != null && s.mods.stream().anyMatch(me::equalsIgnoreCase); }

    private static JsonNode template(Sub s, String id) {
        return s.flair.stream().filter(t -> t.path("id").asText().equals(id)).findFirst().orElse(null);
    }

    private String newId(String prefix) {
        String id;
        do { id = Long.toString(nextId++, 36); } while (things.containsKey(prefix + id));
        return id;
    }

    /** {"json":{"errors":[[code, message, field]]}} (no arguments: no errors). */
    private static ObjectNode errors(String... codeMessageField) {
        ArrayNode errs = M.createArrayNode();
        if (codeMessageField.length > 0) errs.add(M.valueToTree(codeMessageField));
        return obj("json", obj("errors", errs));
    }

    private static ObjectNode obj(Object... kv) {
        ObjectNode o = M.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], M.valueToTree(kv[i + 1]));
        return o;
    }

    private static long nowSec() { return System.currentTimeMillis() / 1000; }

    private static String lower(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }

    private static String enc(String s) { return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

}
