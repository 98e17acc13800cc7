/*
 * Maps one downloaded store book row and answers questions about it: download state from
 * downloaded_status, whether its file is still on disk, its decrypted content key, rental expiry
 * and download progress. reserveDownload and deleteFile change the row through DBHelper and close
 * the helper when done. The file itself lives at the storage path Utility gives for the mddc_id.
 */
package com.talvoro.models;

import com.talvoro.utils.Constants;
import com.talvoro.utils.DBHelper;
import com.talvoro.utils.LicenseDecrypter;
import com.talvoro.utils.Utility;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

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

    /** A t_bookfile row for the purchase, left NOTYET so that the bookshelf downloads it. */
    public static Bookfile reserveDownload(User.PurchaseHistory purchaseHistory) {
        DBHelper dbHelper = new DBHelper();
        Bookfile bookfile = dbHelper.getBookfileByMddcId(purchaseHistory.mddc_id);
        // A first purchase gets a new row; an existing row is reset to NOTYET with an empty
        // enqueue time so it is downloaded again.
        if (bookfile == null) {
            bookfile = dbHelper.insertBookfileFromPurchase(purchaseHistory);
        } else {
            bookfile.downloaded_status = Constants.DownloadStatus.NOTYET.getValue();
            bookfile.enqueued_at = "";
            dbHelper.updateBookfile(bookfile);
        }
        dbHelper.close();
        return bookfile;
    }

    public boolean isDownloaded() {
        return hasStatus(Constants.DownloadStatus.SUCCESSFUL);
    }

    /** Downloaded once, but its file is gone. */
    public boolean isDeleted() {
        // A row whose status is not successful is never reported as deleted, even without a file.
        return isDownloaded() && !doesFileExist();
    }

    public boolean isRunningDownload() {
        return hasStatus(Constants.DownloadStatus.RUNNING);
    }

    public boolean isPendingDownload() {
        return hasStatus(Constants.DownloadStatus.PENDING);
    }

    private boolean hasStatus(Constants.DownloadStatus status) {
        // A null status matches no state, so such a row counts as neither downloaded, running nor
        // pending.
        return downloaded_status != null && downloaded_status == status.getValue();
    }

    public boolean hasLicenseKey() {
        return !Utility.isBlank(key);
    }

    /** The book's content key: the licence key decrypted with the book's mddc_id; null without one. */
    public byte[] getDecodedLicenseKey() {
        if (!hasLicenseKey()) {
            return null;
        }
        String decoded = LicenseDecrypter.decrypt(key, mddc_id);
        // An empty decryption result is treated the same as having no key.
        return decoded.isEmpty() ? null : decoded.getBytes();
    }

    /** The file is where the download puts it: the app's storage folder, named by mddc_id. */
    public boolean doesFileExist() {
        return Utility.getStorageFile(mddc_id).exists();
    }

    /** Deletes the downloaded file and the row. */
    public void deleteFile() {
        File file = Utility.getStorageFile(mddc_id);
        // A missing file is not an error; the row is removed either way.
        if (file.exists()) {
            file.delete();
        }
        DBHelper dbHelper = new DBHelper();
        dbHelper.deleteRealFile(this);
        dbHelper.close();
    }

    /** A rental expires from the day after rental_limit_date, as User.PurchaseHistory judges it. */
    public boolean isRentalAndExpired(Date currentTime) {
        if (rental == null || !rental || currentTime == null || rental_limit_date == null) {
            return false;
        }
        try {
            Calendar calendar = Calendar.getInstance();
            // The date is parsed in the default time zone. For limit day D, expiry starts at the
            // midnight that begins D plus one, and a time exactly at that midnight already counts
            // as expired.
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(rental_limit_date));
            calendar.add(Calendar.DATE, 1);
            return currentTime.compareTo(calendar.getTime()) >= 0;
        } catch (ParseException e) {
            // An unparsable limit date is treated as not expired.
            return false;
        }
    }

    /** Downloaded bytes in percent of the file size; 0 while the size is unknown. */
    public int getDownloadProgress() {
        if (file_size == null || file_size <= 0 || downloaded_filesize == null) {
            return 0;
        }
        // Computed in long, so large sizes do not overflow. 250 of 1000 bytes gives 25, and more
        // bytes than file_size is capped at 100.
        return (int) Math.min(100, downloaded_filesize * 100 / file_size);
    }
}
