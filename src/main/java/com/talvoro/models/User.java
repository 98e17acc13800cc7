/*
 * Holds a user's purchased books and coin balances as public fields, plus inner types for a
 * purchase record, a download link and a license key. PurchaseHistory works out expiry from its
 * string fields: isDownloadExpired goes through hasDownloadLimit and then getDownloadExpireDate,
 * while isRentalExpired parses rental_limit_date itself. Any text that fails to parse counts as
 * not expired.
 */
package com.talvoro.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * 購入書籍一覧、コイン数、ボーナスコイン数
 */

public class User {

    public ArrayList<PurchaseHistory> book_purchase_histories;
    public Integer bonus_coin_count;
    public Integer coin_count;

    /**
     * Non-static inner class, so instances need an enclosing User, and any of its fields may be
     * null.
     */
    public class PurchaseHistory {
        public Integer _id;
        public Integer coin_count;
        public String created_at;
        public String date;
        public Integer dl_limit;
        public String download_end_time;
        public String download_start_time;
        public String image_url;
        public String mddc_id;
        public String permit_end;
        public Boolean rental;
        public String rental_limit_date;
        public String title;
        public String updated_at;
        public String user_id;
        public String version;

        //ダウンロード期限を過ぎているかの判定
        public boolean isDownloadExpired(Date currentTime) {
            boolean isExpired = false;

            // A null time, no limit, or an unparseable end time all give false, and reaching the
            // expiry instant exactly already counts as expired.
            if (currentTime != null) {
                if (this.hasDownloadLimit()) {
                    Date expireTime = this.getDownloadExpireDate();
                    if (expireTime != null && currentTime.compareTo(expireTime) >= 0) {
                        // 現在時刻が制限時刻を過ぎている場合
                        isExpired = true;
                    }
                }
            }

            return isExpired;
        }

        public boolean hasDownloadLimit() {
            boolean hasDownloadLimit = false;

            // A dl_limit of -1 or below, or no end time, means no limit applies.
            if (this.dl_limit != null && this.dl_limit > -1 && this.download_end_time != null) {
                hasDownloadLimit = true;
            }

            return hasDownloadLimit;
        }

        //ダウンロード期限の取得
        public Date getDownloadExpireDate() {
            Date expireDate = null;

            if (this.download_end_time != null) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
                // The formatter's zone is Asia/Tokyo rather than the device default. A
                // ParseException leaves the result null, which isDownloadExpired treats as not
                // expired.
                df.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                try {
                    expireDate = df.parse(this.download_end_time);
                } catch (ParseException ignored) {
                }
            }

            return expireDate;
        }

        //レンタル期限切れの判定
        //期限日の翌日になった時点で期限切れ
        public boolean isRentalExpired(Date currentTime) {
            boolean isExpired = false;

            if (this.isRental() && currentTime != null && this.rental_limit_date != null) {
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date limitDate = df.parse(this.rental_limit_date);

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(limitDate);
                    // The limit string parses to midnight in the device zone, and adding one day
                    // keeps the whole limit day valid: for limit day N, expiry starts at 00:00 of
                    // day N+1.
                    calendar.add(Calendar.DATE, 1);

                    if (currentTime.compareTo(calendar.getTime()) >= 0) {
                        isExpired = true;
                    }
                } catch (ParseException ignored) {
                }
            }
            return isExpired;
        }

        //レンタル本の場合　TRUE
        public boolean isRental() {
            return this.rental != null && this.rental;
        }
    }

    //ダウンロードリンクをもったオブジェクト
    public class DownloadBook {
        public String download_url;
    }

    //ライセンスkey
    //閲覧期限を持ったオブジェクト
    public class LicenseKey {
        public String key;
        public String reading_limit;
    }
}
