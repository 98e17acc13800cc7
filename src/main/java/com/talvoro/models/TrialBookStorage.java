/*
 * Inherits everything from BookStorage for the given book id and overrides only isMarkable, which
 * it makes return false.
 */
package com.talvoro.models;

/**
 * The viewer's storage of a trial (sample) book: the page last read is kept, bookmarks are not
 * offered.
 */
public class TrialBookStorage extends BookStorage {

    public TrialBookStorage(String bookId) {
        super(bookId);
    }

    @Override
    public boolean isMarkable() {
        return false;
    }
}
