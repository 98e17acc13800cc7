/*
 * Shapes of the store API responses. They cover a page of search results with next_page for the
 * following request, the store Book, and small wrappers that group Books under a title or in a
 * list.
 */
package com.talvoro.models;

import java.util.ArrayList;
import java.util.List;

/**
 * ストアの検索結果（作品一覧とページ送り）と、ストアの書籍
 */
public class Store {

    public ArrayList<BookTitle> book_titles;
    /**
     * This is a boxed Integer, so an absent next page reads as null rather than 0.
     */
    public Integer next_page;

    public class Book {
        public String mddc_id;
        public String version;
        /**
         * The numeric fields are boxed, so any field missing from the response stays null and has
         * to be checked before unboxing.
         */
        public Boolean active;
        public String permit_start;
        //yyyyMMdd
        public String permit_end;
        public String name;
        public String explanation;
        public Integer volume;
        public Integer price;
        public Integer dl_limit;
        public Long file_size;
        public String book_title_id;
        public String title_name;
        public String full_name;
        public String author_id;
        public String author_name;
        public String publisher_id;
        public String publisher_name;
        public String magazine_name;
        public String image_path;
        public String image_url;
        public String sample_book_id;
        public String store_book_id;
    }

    //書籍詳細と同じシリーズの書籍
    public class BookDetailOthers extends Book {
        /**
         * The detailed book is the object itself; books holds the other entries beside it.
         */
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

    public class Books {
        public List<Book> books;
    }

    public class Features {
        public String title;
        public List<Book> books;
    }
}
