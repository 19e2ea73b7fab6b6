/*
 * Holds what is known of one forum module: its address, its raw config, its session and its cached
 * forum lists. isSignedIn needs a user id, not just a session. Each config flag counts only when
 * its value is exactly the string "1"; a missing config reads as false.
 */
package model;

import java.util.HashMap;
import java.util.List;

/**
 * What the client knows of one forum module: its address, config, session and forum tree.
 */
public class ForumRepository {
    public String url;
    public HashMap forumConfig;
    public SessionInfo sessionInfo;
    public List<ForumInfo> forums;
    public List<ForumInfo> subscribedForums;

    public static class SessionInfo {
        public String sessionId;
        public String userId;
        public String userName;
    }

    public boolean isSignedIn() {
        return sessionInfo != null && sessionInfo.userId != null;
    }

    public boolean isGuestSearchEnabled() {
        return forumConfig != null && "1".equals(forumConfig.get("guest_search"));
    }

    public boolean supportsUnreadMarking() {
        return forumConfig != null && "1".equals(forumConfig.get("mark_read"));
    }
}
