/*
 * Persists the reading position as a 0-based page index through the abstract load and save
 * methods, while savedPage holds a plain in-memory value with accessors.
 */
package com.talvoro.viewer;

import android.content.Context;

public abstract class MBViewerDataStore {

    protected int savedPage;

    public abstract int loadSavedPage(Context applicationContext);

    /**
     * @param page is 0-origin index
     */
    public abstract void saveSavedPage(Context applicationContext, int page);

    public int getSavedPage() {
        return savedPage;
    }

    public void setSavedPage(int savedPage) {
        this.savedPage = savedPage;
    }
}
