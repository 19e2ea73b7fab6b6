/*
 * One forum or category of the tree, filled by ForumManager.forums.
 */
package model;

public class ForumInfo {
    public String forumId;
    /** "-1" on the top level. */
    public String parentId;
    public String name;
    public String description;
    public String iconUrl;
    public boolean isCategory;
    public boolean hasNewPosts;
}
