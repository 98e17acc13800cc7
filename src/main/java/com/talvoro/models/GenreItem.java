/*
 * Pairs a genre's shown title with its name string.
 */
package com.talvoro.models;

/**
 * ジャンル（表示名 title、URL に使う name）
 */
public class GenreItem {
    public String title;
    public String name;
}
