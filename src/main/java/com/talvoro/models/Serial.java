/*
 * BookTitle holds a serial's details and its episodes, and it decides from the episodes' date
 * strings whether the run is current. getStateText builds on checkPeriodSeries, which parses each
 * episode's windows through parseDate. Each Episode converts itself, together with its chain of
 * next episodes, into the EpisodeItem that the viewer takes.
 */
package com.talvoro.models;

import com.talvoro.item.EpisodeItem;

import io.realm.Realm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 連載（作品とエピソード）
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
        public boolean for_android;
        public boolean has_detail_view_ad_banner;
        public String detail_view_ad_banner_url;
        public String detail_view_ad_banner_link_url;
        public boolean purchasable;
        public int total_episode_num;
        public ArrayList<Episode> episodes;
        public List<Store.Book> store_books;

        //連載期間中の判定
        //公開中（opens_at < date < closes_at）で無料期間が終わっていない（free_to がないか date < free_to）エピソードがあれば期間中
        public boolean checkPeriodSeries(Date date) {
            // A null date or a missing episode list gives false, so getStateText then reports the
            // run as ended.
            if (date == null || episodes == null) {
                return false;
            }
            for (Episode episode : episodes) {
                Date opensAt = parseDate(episode.opens_at);
                Date closesAt = parseDate(episode.closes_at);
                // An episode whose open or close date is missing or unparsable is skipped. Both
                // bounds are strict, so a date equal to opens_at or closes_at does not count as
                // open.
                if (opensAt == null || closesAt == null
                        || opensAt.compareTo(date) >= 0 || closesAt.compareTo(date) <= 0) {
                    continue;
                }
                // A null or blank free_to counts as no end to the free period, so one open episode
                // of that kind is enough.
                if (episode.free_to == null || episode.free_to.equals("")) {
                    return true;
                }
                // A free_to that fails to parse, or that is not after the date, does not end the
                // loop; the next episode is tried. For example, a date inside the open window but
                // past free_to fails here.
                Date freeTo = parseDate(episode.free_to);
                if (freeTo != null && freeTo.compareTo(date) > 0) {
                    return true;
                }
            }
            return false;
        }

        //連載状態の表示文言（お気に入り一覧の見出しと同じ）
        public String getStateText(Date date) {
            // The for_android flag is checked before any dates. When it is false, the stopped text
            // is returned whatever checkPeriodSeries would say.
            if (!for_android) {
                return "公開停止中";
            }
            return checkPeriodSeries(date) ? "無料連載中" : "連載終了";
        }

        //日時は yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ 形式
        private Date parseDate(String text) {
            if (text == null) {
                return null;
            }
            try {
                // A new formatter is built on each call, so no SimpleDateFormat instance is shared
                // between callers. Null text or a parse failure gives null, which
                // checkPeriodSeries treats as a missing date.
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US).parse(text);
            } catch (ParseException e) {
                return null;
            }
        }

        public class Episode {
            public String cover_url;
            public String title;
            public String short_title;
            public String free_from;
            public String free_to;
            public String opens_at;
            public String closes_at;
            public int coin_count;
            public boolean read;
            public int id;
            public String key;
            public int episode_number;
            public int total_page_num;
            public boolean available;
            public String store_url_scheme;
            public boolean has_viewer_ad_banner;
            public String viewer_ad_banner_url;
            public String viewer_ad_banner_link_url;
            public Episode next_episode;

            //閲覧履歴にこのエピソードがあるか
            public boolean readingHistoryExists(Realm realm) {
                // Counts the history rows whose id equals this episode's id, and any positive
                // count means the episode was read. The Realm passed in must be open on the
                // calling thread.
                return realm.where(EpisodeReadingHistory.class).equalTo("id", id).findAll().size() > 0;
            }

            //ビューワに渡す形に変換する
            public EpisodeItem toParcelable() {
                EpisodeItem item = new EpisodeItem();
                item.id = id;
                item.key = key;
                item.title = title;
                item.shortTitle = short_title;
                item.episodeNumber = episode_number;
                item.price = coin_count;
                item.pageCount = total_page_num;
                // The dates pass on as the raw strings, without parsing.
                item.openDate = opens_at;
                item.freeStartAt = free_from;
                item.freeEndAt = free_to;
                item.storeUrl = store_url_scheme;
                item.hasBanner = has_viewer_ad_banner;
                item.bannerImageUrl = viewer_ad_banner_url;
                item.bannerLinkUrl = viewer_ad_banner_link_url;
                item.available = available;
                // Recurses along the next_episode links and builds one nested EpisodeItem per
                // link. The chain has to end in null for this method to return.
                item.nextEpisode = next_episode == null ? null : next_episode.toParcelable();
                return item;
            }
        }
    }
}
