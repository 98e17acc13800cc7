package com.talvoro.models;

import java.util.ArrayList;

/**
 * 無料作品の一覧（公開中と終了）
 */
public class FreeBookTitleList {
    public ArrayList<Item> titles;
    public ArrayList<Item> closed_titles;

    public class Item {
        public String title;
        public String author_name;
        public String key;
    }
}
