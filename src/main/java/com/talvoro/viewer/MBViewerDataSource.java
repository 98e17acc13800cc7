/*
 * Supplies the viewer's page count and builds the fragment for one page index.
 */
package com.talvoro.viewer;

import android.support.v4.app.Fragment;

public abstract class MBViewerDataSource {
    abstract public int getCount();

    abstract public Fragment createFragment(int position, boolean isDoubleSided);
}
