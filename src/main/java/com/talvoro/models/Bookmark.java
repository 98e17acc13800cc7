/*
 * Maps a t_bookmark row onto the viewer's Bookmark interface. The page index and page id pass
 * straight through, and getText always returns null because the row has no text column.
 */
package com.talvoro.models;

/**
 * A row of t_bookmark: a bookmark of a book, or with last set, the page last read.
 */
public class Bookmark implements jp.velvaro.mdbooks.viewer.model.Bookmark {

    public Integer _id;
    public String mddc_id;
    public Long page_index;
    public String page_id;
    public Boolean last;
    public String created_at;

    @Override
    public Long getPageIndex() {
        return page_index;
    }

    @Override
    public String getPageId() {
        return page_id;
    }

    @Override
    public String getText() {
        return null;
    }
}
