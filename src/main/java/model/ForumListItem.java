package model;

/**
 * One row of a topic list: a forum (the forum fields) or a topic (the topic fields).
 */
public class ForumListItem extends TopicInfo {
    public enum ItemType { Forum, Topic }

    public ItemType type;
    public String forumName;
    public String forumIconUrl;
    public String forumDescription;
}
