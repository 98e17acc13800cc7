package com.talvoro.models;

/**
 * 連載作品
 */
public class Serial {

    public static class BookTitle {
        public int id;
        public String key;
        public String title;
        public String header_url;
    }
}
