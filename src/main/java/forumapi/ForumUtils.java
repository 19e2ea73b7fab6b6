package forumapi;

import model.ForumRepository;

public class ForumUtils {
    public static class ActionResult {
        public boolean success;
        public String message;
    }

    public static class PagedResult<T> extends ActionResult {
        public T data;
    }

    /**
     * The web address of a topic, beside the mobile API's address (which ends in mobiquo/mobiquo.php).
     */
    public static String getTopicUrl(ForumRepository forum, String topicId, String title, String forumId, boolean isAnnouncement) {
        String site = forum.url.substring(0, forum.url.lastIndexOf("/mobiquo/"));
        if (isAnnouncement) {
            return site + "/announcement.php?t=" + topicId;
        }
        return site + "/viewtopic.php?f=" + forumId + "&t=" + topicId;
    }
}
