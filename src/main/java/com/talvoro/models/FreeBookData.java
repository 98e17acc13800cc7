package com.talvoro.models;

import java.util.ArrayList;

/**
 * 無料作品の本の一覧
 */
public class FreeBookData {
    public String hash_tag;
    public String expiration_date;
    public boolean under_suspension;
    public boolean one_shot;
    public ArrayList<Item> books;

    public class Item {
        public int id;
        public int volume;
        public int coin_count;
        public String key;
        public String title;
        public String short_title;
        public String episode_title;
        public String expiration_date;
        public String store_url_scheme;
        public boolean under_suspension;
        public boolean last_book;
        public boolean one_shot;
        public boolean free;
        public int total_page_num;
    }
}
