package com.talvoro.models;

/**
 * 無料作品のジャンル
 */
public class GenreItem {
    public String title;
    public String name;
}
