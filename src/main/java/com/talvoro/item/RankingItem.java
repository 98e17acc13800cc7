/*
 * One entry of a ranking list: either a section header holding only a title, or a book row with
 * title, author, key and rank.
 */
package com.talvoro.item;

public class RankingItem {
    private boolean header;

    private String key;
    private String title;
    private String author;

    private int ranking;

    public RankingItem(String title, String author, String key, int ranking) {
        this.title = title;
        this.author = author;
        this.key = key;
        this.ranking = ranking;
    }

    /**
     * Passes -1 to mark an unranked book row.
     */
    public RankingItem(String title, String author, String key) {
        this(title, author, key, -1);
    }

    /**
     * Header rows leave key and author null and ranking at 0.
     */
    public RankingItem(String title) {
        this.title = title;
        this.header = true;
    }

    public boolean isHeader() {
        return header;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public int getRanking() {
        return ranking;
    }

    /**
     * Both -1 and the default 0 count as unranked; only values of 1 and above are ranks.
     */
    public boolean isRanked() {
        return ranking > 0;
    }
}
