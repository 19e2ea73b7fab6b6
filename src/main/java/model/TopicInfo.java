/*
 * Fields of one topic. ForumManager.topics fills only some of them from the reply; the rest, such
 * as isSticky and the can flags, keep their defaults of false, 0 or null. A count missing from a
 * reply arrives as 0, not null.
 */
package model;

import java.util.Date;

public class TopicInfo {
    public String forumId;
    public String topicId;
    public String title;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public int replyCount;
    public boolean hasNewPosts;
    public int viewCount;
    public String authorName;
    public String postAuthorName;
    public String lastReplyAuthorName;
    public int likeCount;
    public Date lastReplyTime;
    public Date postTime;
    public String shortContent;
    public String iconUrl;
    public boolean isSubscribed;
    public boolean isApproved;
    public boolean canDelete;
    public boolean isMoved;
    public boolean canClose;
    public boolean canStick;
    public boolean canMove;
    public boolean canApprove;
    public boolean canRename;
}
