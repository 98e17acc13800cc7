/*
 * Pairs a serial id with the date its episode becomes free.
 */
package com.talvoro.models;

import java.util.Date;

/**
 * 近日無料公開の連載エピソード
 */
public class ComingSoonEpisode {
    public int serial_id;
    public Date free_from;
}
