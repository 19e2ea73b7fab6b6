package model;

import java.util.Date;
import java.util.HashMap;

public class ConversationItem {
    public String id;
    public String title;
    public Date date;
    /** The participant shown as author, a key of data. */
    public String key;
    /** Participants by user id, each a map with username (bytes) and icon_url. */
    public HashMap data;
}
