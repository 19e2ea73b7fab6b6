/*
 * Talks to each module's forum over XML-RPC and caches what it learns per module in a
 * ForumRepository, which is created lazily from the module's address. Every request goes through
 * call. call first makes sure a process-wide cookie manager exists, so the session cookie carries
 * across requests, and then sends the method to the module URL. callStruct, callAction and
 * toResult turn a reply's result flag into an exception or a success field. text, bytes and number
 * convert between wire values and Java values; strings go out as UTF-8 bytes. Subscribed topic
 * pages are cached here per module and page, and subscribing or unsubscribing drops that module's
 * pages.
 */
package forumapi;

import android.content.Context;

import com.appyet.context.ApplicationContext;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import data.ForumStatistics;
import model.ConversationItem;
import model.ConversationPage;
import model.ForumInfo;
import model.ForumRepository;
import model.TopicInfo;

/**
 * The forum client: calls the forum's mobile XML-RPC API at each module's address and keeps what
 * it learns in the module's ForumRepository.
 */
public class ForumManager {
    /**
     * Source of module addresses (dataManager) and of the cookie domain and cookie name
     * (sessionHelper).
     */
    public final ApplicationContext context;
    /**
     * One repository per module id. Entries are added only by getModuleData, under this object's
     * lock.
     */
    public final Map<Long, ForumRepository> repositories = new HashMap<Long, ForumRepository>();
    /** Pages of subscribed topics by module, kept until clearSubscribedTopics. */
    public final Map<Long, Map<Integer, List<TopicInfo>>> subscribedTopics = new HashMap<Long, Map<Integer, List<TopicInfo>>>();
    /**
     * Null until the first call. isSessionReady tests it, and initSession makes it the default
     * CookieHandler.
     */
    public CookieManager cookies;
    /**
     * The cookie whose value loadSessionInfo records as the session id.
     */
    public String cookieName;

    public ForumManager(Context context) {
        // The cast requires the application object to be an ApplicationContext; otherwise it
        // throws ClassCastException.
        this.context = (ApplicationContext) context.getApplicationContext();
    }

    /**
     * Synchronized, so two threads asking for the same new module share one repository. The
     * address is copied once, when the repository is created.
     */
    public synchronized ForumRepository getModuleData(long moduleId) {
        ForumRepository forum = repositories.get(moduleId);
        if (forum == null) {
            forum = new ForumRepository();
            forum.url = context.dataManager.getModule(moduleId).url;
            repositories.put(moduleId, forum);
        }
        return forum;
    }

    /**
     * Returns the raw decoded reply: a HashMap for a struct, an Object[] for an array. Each caller
     * casts to the shape its method returns.
     */
    public Object call(long moduleId, String method, Object... params) throws XmlRpcException {
        ForumRepository forum = getModuleData(moduleId);
        // every call keeps the forum's session cookie, the first one included
        synchronized (this) {
            // Checked and set up under this lock, so concurrent first calls install only one
            // cookie manager. It is built once per manager, from the domain and cookie name of
            // whichever module is called first.
            if (!isSessionReady()) {
                initSession(context.sessionHelper.getDomainName(forum), context.sessionHelper.getCookieName(forum));
            }
        }
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            // A bad module address comes out as XmlRpcException, so callers handle a single
            // exception type.
            config.setServerURL(new URL(forum.url));
        } catch (MalformedURLException ex) {
            throw new XmlRpcException(ex.getMessage(), ex);
        }
        // A new client for each call. The session lives in the default CookieHandler, not in the
        // client.
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        return client.execute(method, params);
    }

    /** Calls a method whose answer is a struct, throwing the forum's message when it refuses. */
    public HashMap callStruct(long moduleId, String method, Object... params) throws XmlRpcException {
        HashMap result = (HashMap) call(moduleId, method, params);
        // Only an explicit false counts as a refusal; a reply with no result key passes.
        // result_text may arrive as bytes, so text decodes it.
        if (Boolean.FALSE.equals(result.get("result"))) {
            throw new XmlRpcException(text(result.get("result_text")));
        }
        return result;
    }

    /**
     * Unlike callStruct, a refusal is returned as success false with the forum's message instead
     * of being thrown.
     */
    public ForumUtils.ActionResult callAction(long moduleId, String method, Object... params) throws XmlRpcException {
        return toResult((HashMap) call(moduleId, method, params), new ForumUtils.ActionResult());
    }

    /**
     * Generic, so a PagedResult comes back as its own type. Example: a reply with no result key
     * gives success true and message null.
     */
    public static <T extends ForumUtils.ActionResult> T toResult(HashMap response, T result) {
        result.success = !Boolean.FALSE.equals(response.get("result"));
        result.message = text(response.get("result_text"));
        return result;
    }

    /**
     * Byte arrays are decoded as UTF-8, null stays null, and anything else uses toString; Integer
     * 7 gives "7".
     */
    public static String text(Object value) {
        if (value instanceof byte[]) return new String((byte[]) value, StandardCharsets.UTF_8);
        return value == null ? null : value.toString();
    }

    /**
     * Null is sent as an empty byte array, never as a missing argument.
     */
    public static byte[] bytes(String value) {
        return (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Null counts as 0. Both Integer 12 and "12" give 12; a non-numeric value throws
     * NumberFormatException.
     */
    public static int number(Object value) {
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    // session

    public boolean isSessionReady() {
        // Becomes true on the first call and is never reset in this class.
        return cookies != null;
    }

    /** Keeps the forum's cookies, from its domain alone, for every later call. */
    public void initSession(final String domainName, String cookieName) {
        // The policy accepts a cookie only when the request host equals domainName exactly, so a
        // subdomain's cookies are refused. Passing null for the store gives CookieManager its
        // in-memory store.
        cookies = new CookieManager(null, (uri, cookie) -> domainName.equals(uri.getHost()));
        this.cookieName = cookieName;
        // Installed for the whole process, so every connection that consults the default
        // CookieHandler uses these cookies.
        CookieHandler.setDefault(cookies);
    }

    /**
     * Needs cookies to be set, which any earlier call ensures. If several cookies carry the name,
     * the last one listed wins; if none does, sessionId stays null.
     */
    public void loadSessionInfo(long moduleId) {
        ForumRepository.SessionInfo session = new ForumRepository.SessionInfo();
        for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
            if (cookie.getName().equals(cookieName)) session.sessionId = cookie.getValue();
        }
        getModuleData(moduleId).sessionInfo = session;
    }

    /**
     * The user name and password are sent as UTF-8 bytes. A refused sign-in leaves the earlier
     * session info untouched.
     */
    public ForumUtils.ActionResult signIn(long moduleId, String userName, String password) throws XmlRpcException {
        ForumRepository forum = getModuleData(moduleId);
        HashMap response = (HashMap) call(moduleId, "login", bytes(userName), bytes(password));
        ForumUtils.ActionResult result = toResult(response, new ForumUtils.ActionResult());
        if (result.success) {
            // loadSessionInfo replaces sessionInfo with a new object, so it must run before the
            // user id and name are stored on it.
            loadSessionInfo(moduleId);
            forum.sessionInfo.userId = text(response.get("user_id"));
            forum.sessionInfo.userName = text(response.get("username"));
        }
        return result;
    }

    public void loadForumConfig(long moduleId) throws XmlRpcException {
        // Stores the raw config map; ForumRepository reads its flags from it.
        getModuleData(moduleId).forumConfig = (HashMap) call(moduleId, "get_config");
    }

    // forums

    public List<ForumInfo> forums(Object[] list) {
        // Each element is a struct. Flags count only when the value is Boolean.TRUE, so a missing
        // flag reads as false.
        List<ForumInfo> forums = new ArrayList<ForumInfo>();
        for (Object o : list) {
            HashMap m = (HashMap) o;
            ForumInfo forum = new ForumInfo();
            forum.forumId = text(m.get("forum_id"));
            forum.parentId = text(m.get("parent_id"));
            forum.name = text(m.get("forum_name"));
            forum.description = text(m.get("description"));
            forum.iconUrl = text(m.get("logo_url"));
            forum.isCategory = Boolean.TRUE.equals(m.get("sub_only"));
            forum.hasNewPosts = Boolean.TRUE.equals(m.get("new_post"));
            forums.add(forum);
        }
        return forums;
    }

    /** The whole forum tree, loaded once per module. */
    public List<ForumInfo> getForums(long moduleId) throws XmlRpcException {
        ForumRepository forum = getModuleData(moduleId);
        // Loaded only while null. An empty list is cached too, and this class never reloads the
        // tree.
        if (forum.forums == null) {
            forum.forums = forums((Object[]) call(moduleId, "get_forum"));
        }
        return forum.forums;
    }

    public ForumInfo getForum(long moduleId, String forumId) throws XmlRpcException {
        // A linear search over the cached tree; returns null when no forum has that id.
        for (ForumInfo forum : getForums(moduleId)) {
            if (forum.forumId.equals(forumId)) return forum;
        }
        return null;
    }

    public void refreshSubscribedForums(long moduleId) throws XmlRpcException {
        // Uses callStruct, so a refusal throws and the previous list stays in place.
        HashMap response = callStruct(moduleId, "get_subscribed_forum");
        getModuleData(moduleId).subscribedForums = forums((Object[]) response.get("forums"));
    }

    public List<ForumInfo> getSubscribedForums(long moduleId) {
        // Null until refreshSubscribedForums has succeeded for this module.
        return getModuleData(moduleId).subscribedForums;
    }

    // topics

    public static List<TopicInfo> topics(Object[] list) {
        // Counts go through number, so a missing count becomes 0. last_reply_time is cast to Date
        // and stays null when missing.
        List<TopicInfo> topics = new ArrayList<TopicInfo>();
        for (Object o : list) {
            HashMap m = (HashMap) o;
            TopicInfo topic = new TopicInfo();
            topic.forumId = text(m.get("forum_id"));
            topic.topicId = text(m.get("topic_id"));
            topic.title = text(m.get("topic_title"));
            topic.authorName = text(m.get("topic_author_name"));
            topic.shortContent = text(m.get("short_content"));
            topic.iconUrl = text(m.get("icon_url"));
            topic.replyCount = number(m.get("reply_number"));
            topic.viewCount = number(m.get("view_number"));
            topic.likeCount = number(m.get("like_count"));
            topic.lastReplyTime = (Date) m.get("last_reply_time");
            topic.hasNewPosts = Boolean.TRUE.equals(m.get("new_post"));
            topic.isSubscribed = Boolean.TRUE.equals(m.get("is_subscribed"));
            topic.isClosed = Boolean.TRUE.equals(m.get("is_closed"));
            topic.isDeleted = Boolean.TRUE.equals(m.get("is_deleted"));
            topics.add(topic);
        }
        return topics;
    }

    /** A page of topics from a paged method; the first two parameters are the first and last index. */
    public List<TopicInfo> topicPage(long moduleId, String method, int page, int pageSize, Object... params) throws XmlRpcException {
        // The range is inclusive and comes first. Example: page 2 with pageSize 20 sends 40 and
        // 59, followed by the caller's parameters.
        Object[] all = new Object[params.length + 2];
        all[0] = page * pageSize;
        all[1] = page * pageSize + pageSize - 1;
        System.arraycopy(params, 0, all, 2, params.length);
        // Uses callStruct, so a refusal throws instead of returning an empty page.
        return topics((Object[]) callStruct(moduleId, method, all).get("topics"));
    }

    /** mode: "TOP" for stickies, "ANN" for announcements, "" for the other topics. */
    public List<TopicInfo> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws XmlRpcException {
        // forumId and mode follow the range in that order.
        return topicPage(moduleId, "get_topic", page, pageSize, forumId, mode);
    }

    public List<TopicInfo> getSubscribedTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
        Map<Integer, List<TopicInfo>> pages;
        // Only creating the module's page map is locked; page reads and writes happen outside the
        // lock.
        synchronized (subscribedTopics) {
            pages = subscribedTopics.get(moduleId);
            if (pages == null) subscribedTopics.put(moduleId, pages = new HashMap<Integer, List<TopicInfo>>());
        }
        List<TopicInfo> topics = pages.get(page);
        if (topics == null) {
            // The first request for a page fetches and caches it; later requests for that page
            // read the cache until it is cleared. The key is the page number alone, so every call
            // for a module must use the same pageSize.
            pages.put(page, topics = topicPage(moduleId, "get_subscribed_topic", page, pageSize));
        }
        // Returns a copy, so a caller can change the list without changing the cache.
        return new ArrayList<TopicInfo>(topics);
    }

    public void clearSubscribedTopics(long moduleId) {
        synchronized (subscribedTopics) {
            subscribedTopics.remove(moduleId);
        }
    }

    public List<TopicInfo> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws XmlRpcException {
        // The user name and id go out as bytes after the range.
        return topicPage(moduleId, "get_participated_topic", page, pageSize, bytes(userName), bytes(userId));
    }

    public List<TopicInfo> getUnreadTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
        return topicPage(moduleId, "get_unread_topic", page, pageSize);
    }

    public List<TopicInfo> getLatestTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
        return topicPage(moduleId, "get_latest_topic", page, pageSize);
    }

    public List<TopicInfo> searchTopics(long moduleId, int page, int pageSize, String query) throws XmlRpcException {
        return topicPage(moduleId, "search_topic", page, pageSize, bytes(query));
    }

    public ForumUtils.PagedResult getTopicsStartedBy(long moduleId, String userName, String userId) throws XmlRpcException {
        return userTopics(moduleId, "get_user_topic", userName, userId);
    }

    public ForumUtils.PagedResult getTopicsRepliedBy(long moduleId, String userName, String userId) throws XmlRpcException {
        return userTopics(moduleId, "get_user_reply_post", userName, userId);
    }

    /**
     * Sends no paging range. The reply's result flag decides success, and topics are parsed only
     * on success.
     */
    public ForumUtils.PagedResult<List<TopicInfo>> userTopics(long moduleId, String method, String userName, String userId) throws XmlRpcException {
        HashMap response = (HashMap) call(moduleId, method, bytes(userName), bytes(userId));
        ForumUtils.PagedResult<List<TopicInfo>> result = toResult(response, new ForumUtils.PagedResult<List<TopicInfo>>());
        if (result.success) result.data = topics((Object[]) response.get("topics"));
        return result;
    }

    public ForumUtils.ActionResult subscribeTopic(long moduleId, String topicId) throws XmlRpcException {
        // The cache is dropped before the request, so even a failed request forces the pages to be
        // fetched again.
        clearSubscribedTopics(moduleId);
        return callAction(moduleId, "subscribe_topic", topicId);
    }

    public ForumUtils.ActionResult unsubscribeTopic(long moduleId, String topicId) throws XmlRpcException {
        clearSubscribedTopics(moduleId);
        return callAction(moduleId, "unsubscribe_topic", topicId);
    }

    /**
     * forumId goes as a plain string; subject and text go as bytes.
     */
    public ForumUtils.ActionResult newTopic(long moduleId, String forumId, String subject, String text) throws XmlRpcException {
        return callAction(moduleId, "new_topic", forumId, bytes(subject), bytes(text));
    }

    // statistics and conversations

    public ForumUtils.PagedResult<ForumStatistics> getStatistics(long moduleId) throws XmlRpcException {
        HashMap response = (HashMap) call(moduleId, "get_board_stat");
        ForumUtils.PagedResult<ForumStatistics> result = toResult(response, new ForumUtils.PagedResult<ForumStatistics>());
        if (result.success) {
            result.data = new ForumStatistics();
            // Each value is cast to Integer; a statistic missing from the reply stays null.
            result.data.totalThreads = (Integer) response.get("total_threads");
            result.data.totalPosts = (Integer) response.get("total_posts");
            result.data.totalMembers = (Integer) response.get("total_members");
            result.data.activeMembers = (Integer) response.get("active_members");
            result.data.totalOnline = (Integer) response.get("total_online");
            result.data.guestOnline = (Integer) response.get("guest_online");
        }
        return result;
    }

    public ForumUtils.PagedResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws XmlRpcException {
        // The same inclusive range as topicPage: page 0 with size 20 sends 0 and 19. A refusal is
        // reported in the result, not thrown.
        HashMap response = (HashMap) call(moduleId, "get_conversations", page * pageSize, page * pageSize + pageSize - 1);
        ForumUtils.PagedResult<ConversationPage> result = toResult(response, new ForumUtils.PagedResult<ConversationPage>());
        if (result.success) {
            result.data = new ConversationPage();
            result.data.conversations = new ArrayList<ConversationItem>();
            for (Object o : (Object[]) response.get("list")) {
                HashMap m = (HashMap) o;
                ConversationItem item = new ConversationItem();
                item.id = text(m.get("conv_id"));
                item.title = text(m.get("conv_subject"));
                item.date = (Date) m.get("last_conv_time");
                // The last sender's id, which indexes the participants map kept in data.
                item.key = text(m.get("last_user_id"));
                item.data = (HashMap) m.get("participants");
                result.data.conversations.add(item);
            }
        }
        return result;
    }

    /** The messages of a conversation, each as "author: text". */
    public ForumUtils.PagedResult<List<String>> getConversation(long moduleId, String conversationId) throws XmlRpcException {
        // A fixed range of 0 to 49, so at most the first 50 messages come back.
        HashMap response = (HashMap) call(moduleId, "get_conversation", conversationId, 0, 49);
        ForumUtils.PagedResult<List<String>> result = toResult(response, new ForumUtils.PagedResult<List<String>>());
        if (result.success) {
            HashMap participants = (HashMap) response.get("participants");
            result.data = new ArrayList<String>();
            for (Object o : (Object[]) response.get("list")) {
                HashMap m = (HashMap) o;
                // Participants are keyed by user id as text, so each message's author id is
                // converted with text before the lookup.
                HashMap author = (HashMap) participants.get(text(m.get("msg_author_id")));
                // For example, "bob: Do you have tips for tomatoes?", as the test expects.
                result.data.add(text(author.get("username")) + ": " + text(m.get("post_content")));
            }
        }
        return result;
    }

    public ForumUtils.ActionResult newConversation(long moduleId, String[] userNames, String subject, String text) throws XmlRpcException {
        Object[] names = new Object[userNames.length];
        // Each name is trimmed before encoding, so " carol" is sent as "carol". The whole array
        // goes as one parameter.
        for (int i = 0; i < names.length; i++) names[i] = bytes(userNames[i].trim());
        return callAction(moduleId, "new_conversation", names, bytes(subject), bytes(text));
    }
}
