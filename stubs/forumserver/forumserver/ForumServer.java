// Stand-in for the forum's mobile XML-RPC API, which can't be had here: a small forum server on
// 127.0.0.1 that keeps its data in memory, seeded from a data file (forum-data.txt beside this
// folder), and answers each call by computing from that data. Sessions are kept by a cookie.
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ForumServer {
    public static final String COOKIE = "forum_session";

    public static class User {
        public String id, name, password;
        public Set<String> forums = new LinkedHashSet<>();
        public List<String> topics = new ArrayList<>();
        public long lastVisit;
    }

    public static class Forum {
        public String id, parent, name, description;
        public boolean category;
    }

    public static class Topic {
        public String id, forum, author, kind, title, content;
        public List<String> repliers = new ArrayList<>();
        public Set<String> subscribers = new HashSet<>();
        public int views;
        public long time;
        public boolean closed, deleted;
    }

    public static class Conversation {
        public String id, subject;
        public List<String> participants = new ArrayList<>();
        /** Author id, text and time of each message, oldest first. */
        public List<Object[]> messages = new ArrayList<>();
    }

    public final Map<String, String> config = new HashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<Forum> forums = new ArrayList<>();
    public final List<Topic> topics = new ArrayList<>();
    public final List<Conversation> conversations = new ArrayList<>();
    /** Session cookie to user id; "" for a guest. */
    public final Map<String, String> sessions = new HashMap<>();
    /**
     * Seeded times are counted back from this moment. lastVisit is set only from the data file and
     * no call here changes it. So topics keep their new_post and unread state however often they
     * are listed, unlike a live forum, which records each visit.
     */
    private final long now = System.currentTimeMillis();
    private HttpServer http;
    private final XmlRpcStreamServer rpc = new XmlRpcStreamServer() {};

    static class Config extends XmlRpcHttpRequestConfigImpl {
        String session;
    }

    public ForumServer(Path data) throws IOException {
        for (String line : Files.readAllLines(data)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "config": config.put(f[1], f[2]); break;
                case "user": {
                    User u = new User();
                    u.id = f[1]; u.name = f[2]; u.password = f[3];
                    if (!f[4].isEmpty()) u.forums.addAll(Arrays.asList(f[4].split(",")));
                    u.lastVisit = ago(f[5]);
                    if (!f[6].isEmpty()) u.topics.addAll(Arrays.asList(f[6].split(",")));
                    users.put(u.id, u);
                    break;
                }
                case "forum": {
                    Forum o = new Forum();
                    o.id = f[1]; o.parent = f[2]; o.name = f[3]; o.category = f[4].equals("1"); o.description = f[5];
                    forums.add(o);
                    break;
                }
                case "topic": {
                    Topic t = topic(f[1], f[2], f[3], f[9], f[10], ago(f[5]));
                    t.kind = f[4].equals("N") ? "" : f[4];
                    t.views = Integer.parseInt(f[6]);
                    if (!f[7].isEmpty()) t.repliers.addAll(Arrays.asList(f[7].split(",")));
                    t.closed = f[8].contains("c");
                    t.deleted = f[8].contains("d");
                    break;
                }
                case "topics":
                    for (int i = 1; i <= Integer.parseInt(f[2]); i++) {
                        topic(String.valueOf(100 * Integer.parseInt(f[1]) + i), f[1], f[3], f[5] + " " + i, f[5] + " " + i, ago(f[4]) - i * 60000L);
                    }
                    break;
                case "conversation": {
                    Conversation c = new Conversation();
                    c.id = f[1]; c.participants.addAll(Arrays.asList(f[2].split(","))); c.subject = f[3];
                    conversations.add(c);
                    break;
                }
                case "message":
                    conversation(f[1]).messages.add(new Object[] {f[2], f[4], ago(f[3])});
                    break;
            }
        }
        for (User u : users.values()) {
            for (String topicId : u.topics) {
                topics.stream().filter(t -> t.id.equals(topicId)).forEach(t -> t.subscribers.add(u.id));
            }
        }
        rpc.setHandlerMapping(name -> this::dispatch);
    }

    private long ago(String minutes) {
        return now - Long.parseLong(minutes) * 60000L;
    }

    private Topic topic(String id, String forum, String author, String title, String content, long time) {
        Topic t = new Topic();
        t.id = id; t.forum = forum; t.author = author; t.title = title; t.content = content; t.time = time; t.kind = "";
        topics.add(t);
        return t;
    }

    private Conversation conversation(String id) {
        return conversations.stream().filter(c -> c.id.equals(id)).findFirst().orElse(null);
    }

    /** Starts the server on 127.0.0.1 at a free port and returns the API's address. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/mobiquo/mobiquo.php";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        final Config config = new Config();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";\\s*")) {
                if (cookie.startsWith(COOKIE + "=")) config.session = cookie.substring(COOKIE.length() + 1);
            }
        }
        // A request without a known cookie opens a new guest session, and no session is ever
        // removed. So total_online and guest_online count every session since start, not the users
        // online now as a live forum reports them.
        synchronized (this) {
            if (config.session == null || !sessions.containsKey(config.session)) {
                config.session = UUID.randomUUID().toString();
                sessions.put(config.session, "");
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + config.session + "; Path=/");
            }
        }
        final byte[] request = exchange.getRequestBody().readAllBytes();
        final ByteArrayOutputStream response = new ByteArrayOutputStream();
        try {
            rpc.execute(config, new ServerStreamConnection() {
                public InputStream newInputStream() { return new ByteArrayInputStream(request); }
                public OutputStream newOutputStream() { return response; }
                public void close() { }
            });
        } catch (XmlRpcException ex) {
            throw new IOException(ex);
        }
        exchange.getResponseHeaders().add("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, response.size());
        exchange.getResponseBody().write(response.toByteArray());
        exchange.close();
    }

    // the API

    private static String text(Object o) {
        return o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : String.valueOf(o);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, Object> result(boolean success, String message) {
        Map<String, Object> m = new HashMap<>();
        m.put("result", success);
        m.put("result_text", bytes(message));
        return m;
    }

    private User userNamed(Object name) {
        return users.values().stream().filter(u -> u.name.equalsIgnoreCase(text(name).trim())).findFirst().orElse(null);
    }

    private Map<String, Object> forum(Forum o, User user) {
        Map<String, Object> m = new HashMap<>();
        m.put("forum_id", o.id);
        m.put("parent_id", o.parent);
        m.put("forum_name", bytes(o.name));
        m.put("description", bytes(o.description));
        m.put("sub_only", o.category);
        m.put("logo_url", "");
        m.put("new_post", user != null && topics.stream().anyMatch(t -> t.forum.equals(o.id) && t.time > user.lastVisit));
        return m;
    }

    private Map<String, Object> topic(Topic t, User user) {
        Map<String, Object> m = new HashMap<>();
        m.put("forum_id", t.forum);
        m.put("topic_id", t.id);
        m.put("topic_title", bytes(t.title));
        m.put("topic_author_name", bytes(users.get(t.author).name));
        m.put("short_content", bytes(t.content));
        m.put("icon_url", "");
        m.put("reply_number", t.repliers.size());
        m.put("view_number", t.views);
        m.put("last_reply_time", new Date(t.time));
        m.put("new_post", user != null && t.time > user.lastVisit);
        m.put("is_subscribed", user != null && t.subscribers.contains(user.id));
        m.put("is_closed", t.closed);
        m.put("is_deleted", t.deleted);
        return m;
    }

    /** The topics that match, newest first; from and to are indexes into that list, both included. */
    private Map<String, Object> topics(Predicate<Topic> filter, User user, int from, int to) {
        List<Topic> all = topics.stream().filter(filter).sorted(Comparator.comparingLong((Topic t) -> t.time).reversed()).collect(Collectors.toList());
        Map<String, Object> m = result(true, "");
        m.put("total_topic_num", all.size());
        m.put("topics", all.subList(Math.min(from, all.size()), Math.min(to + 1, all.size())).stream().map(t -> topic(t, user)).toArray());
        return m;
    }

    /**
     * A method not named in either switch gets a failure result here, or "Please sign in" for a
     * guest, so calls that the forum's real API answers, such as logging out or reading a thread's
     * posts, fail against this server.
     */
    private synchronized Object dispatch(XmlRpcRequest request) {
        String method = request.getMethodName();
        User user = users.get(sessions.get(((Config) request.getConfig()).session));
        int n = request.getParameterCount();
        Object[] p = new Object[n];
        for (int i = 0; i < n; i++) p[i] = request.getParameter(i);
        int from = n > 1 && p[0] instanceof Integer ? (Integer) p[0] : 0;
        int to = n > 1 && p[1] instanceof Integer ? (Integer) p[1] : Integer.MAX_VALUE - 1;

        switch (method) {
            case "get_config": return new HashMap<>(config);
            case "login": {
                User u = userNamed(p[0]);
                if (u == null || !u.password.equals(text(p[1]))) return result(false, "Wrong user name or password");
                sessions.put(((Config) request.getConfig()).session, u.id);
                Map<String, Object> m = result(true, "");
                m.put("user_id", u.id);
                m.put("username", bytes(u.name));
                return m;
            }
            // Every forum comes back in one flat array, linked only by parent_id, where the real
            // API nests subforums under a child key of their parent forum.
            case "get_forum": return forums.stream().map(o -> forum(o, user)).toArray();
            case "get_topic": return topics(t -> t.forum.equals(text(p[2])) && t.kind.equals(text(p[3])), user, from, to);
            case "get_latest_topic": return topics(t -> true, user, from, to);
            case "search_topic": {
                if (user == null && !"1".equals(config.get("guest_search"))) return result(false, "Please sign in to search");
                String q = text(p[2]).toLowerCase();
                return topics(t -> t.title.toLowerCase().contains(q) || t.content.toLowerCase().contains(q), user, from, to);
            }
            case "get_user_topic":
            case "get_user_reply_post": {
                User u = userNamed(p[0]);
                if (u == null) return result(false, "User not found");
                return topics(method.equals("get_user_topic") ? t -> t.author.equals(u.id) : t -> t.repliers.contains(u.id), user, 0, Integer.MAX_VALUE - 1);
            }
            case "get_board_stat": {
                // the forum sends the statistics that its config lists under board_stat
                Set<String> active = new HashSet<>();
                topics.forEach(t -> { active.add(t.author); active.addAll(t.repliers); });
                Map<String, Object> stats = new HashMap<>();
                stats.put("total_threads", (int) topics.stream().filter(t -> !t.deleted).count());
                stats.put("total_posts", topics.stream().filter(t -> !t.deleted).mapToInt(t -> 1 + t.repliers.size()).sum());
                stats.put("total_members", users.size());
                stats.put("active_members", active.size());
                stats.put("total_online", sessions.size());
                stats.put("guest_online", (int) sessions.values().stream().filter(String::isEmpty).count());
                Map<String, Object> m = result(true, "");
                for (String key : config.getOrDefault("board_stat", "").split(",")) {
                    if (stats.containsKey(key)) m.put(key, stats.get(key));
                }
                return m;
            }
        }
        if (user == null) return result(false, "Please sign in");

        switch (method) {
            case "get_subscribed_forum": {
                Map<String, Object> m = result(true, "");
                m.put("forums", forums.stream().filter(o -> user.forums.contains(o.id)).map(o -> forum(o, user)).toArray());
                return m;
            }
            case "get_subscribed_topic": return topics(t -> t.subscribers.contains(user.id), user, from, to);
            case "get_unread_topic": return topics(t -> t.time > user.lastVisit, user, from, to);
            case "get_participated_topic": {
                User u = userNamed(p[2]);
                if (u == null) return result(false, "User not found");
                return topics(t -> t.author.equals(u.id) || t.repliers.contains(u.id), user, from, to);
            }
            case "subscribe_topic":
            case "unsubscribe_topic": {
                Topic t = topics.stream().filter(o -> o.id.equals(text(p[0]))).findFirst().orElse(null);
                if (t == null) return result(false, "Topic not found");
                if (method.equals("subscribe_topic")) t.subscribers.add(user.id); else t.subscribers.remove(user.id);
                return result(true, "");
            }
            case "new_topic": {
                if (forums.stream().noneMatch(o -> o.id.equals(text(p[0])) && !o.category)) return result(false, "Forum not found");
                if (text(p[1]).isBlank()) return result(false, "The subject is empty");
                Topic t = topic(String.valueOf(topics.size() + 10000), text(p[0]), user.id, text(p[1]).trim(), text(p[2]), System.currentTimeMillis());
                Map<String, Object> m = result(true, "");
                m.put("topic_id", t.id);
                return m;
            }
            case "get_conversations": {
                List<Conversation> mine = conversations.stream().filter(c -> c.participants.contains(user.id))
                        .sorted(Comparator.comparingLong((Conversation c) -> -(Long) c.messages.get(c.messages.size() - 1)[2])).collect(Collectors.toList());
                Map<String, Object> m = result(true, "");
                m.put("list", mine.subList(Math.min(from, mine.size()), Math.min(to + 1, mine.size())).stream().map(c -> {
                    Object[] last = c.messages.get(c.messages.size() - 1);
                    Map<String, Object> item = new HashMap<>();
                    item.put("conv_id", c.id);
                    item.put("conv_subject", bytes(c.subject));
                    item.put("last_user_id", last[0]);
                    item.put("last_conv_time", new Date((Long) last[2]));
                    item.put("participants", participants(c));
                    return item;
                }).toArray());
                return m;
            }
            case "get_conversation": {
                Conversation c = conversation(text(p[0]));
                if (c == null || !c.participants.contains(user.id)) return result(false, "Conversation not found");
                Map<String, Object> m = result(true, "");
                m.put("conv_subject", bytes(c.subject));
                m.put("participants", participants(c));
                m.put("list", c.messages.stream().skip((Integer) p[1]).limit((Integer) p[2] - (Integer) p[1] + 1L).map(msg -> {
                    Map<String, Object> item = new HashMap<>();
                    item.put("msg_author_id", msg[0]);
                    item.put("post_content", bytes((String) msg[1]));
                    item.put("post_time", new Date((Long) msg[2]));
                    return item;
                }).toArray());
                return m;
            }
            case "new_conversation": {
                Conversation c = new Conversation();
                c.participants.add(user.id);
                for (Object name : (Object[]) p[0]) {
                    User u = userNamed(name);
                    if (u == null) return result(false, "Unknown user: " + text(name));
                    if (!c.participants.contains(u.id)) c.participants.add(u.id);
                }
                if (text(p[1]).isBlank()) return result(false, "The subject is empty");
                c.id = String.valueOf(conversations.size() + 1000);
                c.subject = text(p[1]).trim();
                c.messages.add(new Object[] {user.id, text(p[2]), System.currentTimeMillis()});
                conversations.add(c);
                Map<String, Object> m = result(true, "");
                m.put("conv_id", c.id);
                return m;
            }
        }
        return result(false, "Unknown method " + method);
    }

    private Map<String, Object> participants(Conversation c) {
        Map<String, Object> m = new HashMap<>();
        for (String id : c.participants) {
            Map<String, Object> u = new HashMap<>();
            u.put("username", bytes(users.get(id).name));
            u.put("icon_url", "");
            m.put(id, u);
        }
        return m;
    }
}
