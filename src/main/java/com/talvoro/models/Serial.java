package com.talvoro.models;

import java.util.List;

/**
 * 連載作品とそのエピソード
 */
public class Serial {

    public class BookTitle {
        public int id;
        public String key;
        public String title;
        public String header_url;
        public String author_name;
        public String publisher_name;
        public String description;
        public String store_url_scheme;
        public String detail_view_ad_banner_url;
        public String detail_view_ad_banner_link_url;
        public boolean for_android;
        public boolean has_detail_view_ad_banner;
        public boolean purchasable;
        public int total_episode_num;
        public List<Episode> episodes;
        public List<Store.Book> store_books;

        public class Episode {
            public int id;
            public String cover_url;
            public String title;
            public String short_title;
            public String free_from;
            public String free_to;
            public String opens_at;
            public String closes_at;
            public int coin_count;
            public boolean read;
        }
    }
}
