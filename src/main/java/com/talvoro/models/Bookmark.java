package com.talvoro.models;

/**
 * t_bookmark の1行
 */
public class Bookmark {
    public Integer _id;
    public String mddc_id;
    public Long page_index;
    public String page_id;
    public Boolean last;
    public String created_at;
}
