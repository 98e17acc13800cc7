package com.talvoro.models;

/**
 * t_bookfile の1行（ストアで購入した本のファイル）
 */
public class Bookfile {
    public Integer _id;
    public String mddc_id;
    public String user_id;
    public String version;
    public String key;
    public String reading_limit;
    public String title_name;
    public String author_name;
    public String publisher_name;
    public String magazine_name;
    public Integer volume;
    public Integer price;
    public String download_url;
    public Long file_size;
    public String file_fullpath;
    public Long downloadmanager_reference_id;
    public String cancel_flag;
    public Long downloaded_filesize;
    public Integer downloaded_status;
    public String image_url;
    public String image_path;
    public String created_at;
    public String updated_at;
    public String enqueued_at;
    public String display_flag;
    public Boolean rental;
    public String rental_limit_date;
}
