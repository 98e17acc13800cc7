package com.talvoro.models;

import com.talvoro.utils.Constants;
import com.talvoro.utils.DBHelper;

/**
 * t_bookfile の行（ストア書籍のダウンロードファイル）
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
    public boolean is_deletable;

    // The download finished (downloaded_status mirrors DownloadManager's status).
    public boolean isDownloaded() {
        return downloaded_status != null && downloaded_status == Constants.DownloadStatus.SUCCESSFUL.getValue();
    }

    // The row is hidden from the shelf (display_flag 0).
    public boolean isDeleted() {
        return "0".equals(display_flag);
    }

    // Adds a t_bookfile row, not yet downloaded, for a purchased book.
    public static Bookfile reserveDownload(User.PurchaseHistory history) {
        return new DBHelper().insertBookfileFromPurchase(history);
    }
}
