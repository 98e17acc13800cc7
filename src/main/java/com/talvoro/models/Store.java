package com.talvoro.models;

import java.util.ArrayList;
import java.util.List;

/**
 * ストアの検索結果と、ストアの本・作品・ジャンル・特集
 */
public class Store {
    public ArrayList<BookTitle> book_titles;
    public Integer next_page;

    public class Book {
        public String mddc_id;
        public String store_book_id;
        public String version;
        public String title_name;
        public String name;
        public String full_name;
        public String author_name;
        public String author_id;
        public String publisher_name;
        public String publisher_id;
        public String magazine_name;
        public String image_url;
        public String image_path;
        public String explanation;
        public String sample_book_id;
        public String book_title_id;
        public String permit_start;
        public String permit_end;
        public String volume;
        public String file_size;
        public Boolean active;
        public Integer price;
        public Integer dl_limit;
    }

    public class BookDetailOthers extends Book {
        public List<Book> books;
    }

    public class BookTitle {
        public String mddc_id;
        public String name;
        public String author_name;
        public String magazine_name;
        public String publisher_name;
        public String image_url;
    }

    public class Category {
        public String code;
        public String name;
    }

    public class Features {
        public String title;
        public List<Book> books;
    }

    public class Books {
        public List<Book> books;
    }
}
