package com.talvoro.models;

/**
 * プレゼントボックスのアイテム
 */
public class PresentBox {
    public String raw_hash_key_value;
    public String raw_range_key_value;
    public String title;
    public String description;
    public String item_type;
    public String time_ago;
    public String key;
    public String created_at;
    public boolean used;
}
