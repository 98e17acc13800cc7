/*
 * Holds one tab's id, a tag taken from its fragment class name, and a lazily created
 * TabRootFragment that hosts an instance of that class. Selection changes are forwarded to the
 * hosted root fragment when it implements TabSelectionListener.
 */
package com.talvoro.view.tabs;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.talvoro.fragments.BaseFragment;

public class Tab {

    private final int id;
    private final String tag;
    private TabRootFragment fragment;
    private Class<?> fragmentClass;
    private boolean selected;

    private Bundle arguments;

    public Tab(int id, Class<?> fragmentClass) {
        this.id = id;
        this.fragmentClass = fragmentClass;
        // Tags are class names, so two tabs built with the same fragment class share one tag.
        this.tag = fragmentClass.getName();
    }

    public String getTag() {
        return tag;
    }

    public TabRootFragment getFragment() {
        if (fragment == null) {
            // Created on first call and reused, so every later call returns the same instance.
            fragment = TabRootFragment.createInstance(fragmentClass, arguments);
        }
        return fragment;
    }

    public int getId() {
        return id;
    }

    @Nullable
    public BaseFragment getContentFragment() {
        // Null until the TabRootFragment has committed its child under the ROOT_FRAGMENT tag.
        return getFragment().getRootFragment();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;

        if (getContentFragment() instanceof TabSelectionListener) {
            TabSelectionListener selectionListener = (TabSelectionListener) getContentFragment();
            if (selected) {
                selectionListener.onSelected();
            } else {
                selectionListener.onDeselected();
            }
        }
    }

    public interface TabSelectionListener {
        void onSelected();
        void onDeselected();
    }
}
