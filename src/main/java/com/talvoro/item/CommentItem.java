/*
 * Plain holder for one comment row; the constructor copies its four values into public fields that
 * stay mutable afterwards.
 */
package com.talvoro.item;

/**
 * One comment row of a title: its star rating, message and date.
 */
public class CommentItem {
    public int id;
    public int rating;
    public String message;
    public String date;

    public CommentItem(int id, int rating, String message, String date) {
        this.id = id;
        this.rating = rating;
        this.message = message;
        this.date = date;
    }
}
