/*
 * Plain data holder for a comment: its star rating, message and date text.
 */
package com.talvoro.models;

/**
 * 作品へのコメント
 */
public class Comment {
    public int id;
    public int star;
    public String message;
    public String date;
}
