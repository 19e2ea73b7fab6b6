/*
 * Shared constants: the modes a topic list can show, and the screens reported to analytics.
 */
package com.appyet.context;

public class AppEnums {
    public enum ForumDisplayMode { Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search }

    public enum TrackingScreen { FeedArticleView }
}
