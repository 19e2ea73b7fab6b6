package model;

import java.util.List;

public class ConversationPage {
    public int total;
    public List<ConversationItem> conversations;
}
