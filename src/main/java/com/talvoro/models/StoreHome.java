package com.talvoro.models;

import java.util.ArrayList;

/**
 * ストアのホーム（特集とバナー）
 */
public class StoreHome {
    public ArrayList<Feature> features;
    public ArrayList<Banner> banners;

    public class Feature {
        public String title;
        public String url;
        public String opens_at;
        public String closes_at;
        public ArrayList<Book> books;
    }

    public class Book {
        public String name;
        public String thumbnail_url;
        public String url;
    }

    public class Banner {
        public String image_url;
        public String url;
    }
}
