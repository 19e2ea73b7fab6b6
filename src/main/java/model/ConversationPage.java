/*
 * One page of conversations, as getConversations fills it.
 */
package model;

import java.util.List;

public class ConversationPage {
    public List<ConversationItem> conversations;
}
