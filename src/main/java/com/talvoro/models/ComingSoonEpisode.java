package com.talvoro.models;

import java.util.Date;

/**
 * これから無料になるエピソード
 */
public class ComingSoonEpisode {
    public int serial_id;
    public Date free_from;
}
