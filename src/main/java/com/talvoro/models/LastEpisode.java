package com.talvoro.models;

import java.util.Date;

/**
 * 連載ごとの最新エピソード
 */
public class LastEpisode {
    public int serial_id;
    public int id;
    public int episode_id;
    public int for_ios;
    public int for_android;
    public String short_title;
    public String episode_title;
    public Date free_from;
    public Date free_to;
    public Date opens_at;
    public Date closes_at;
}
