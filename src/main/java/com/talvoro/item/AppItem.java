/*
 * Plain holder for one list row's label, icon and subtitle; every field is public and mutable.
 */
package com.talvoro.item;

import android.graphics.drawable.Drawable;

public class AppItem {
    public String label;
    public Drawable icon;
    public String subtitle;

    public AppItem(String label, Drawable icon, String subtitle) {
        this.label = label;
        this.icon = icon;
        this.subtitle = subtitle;
    }
}
