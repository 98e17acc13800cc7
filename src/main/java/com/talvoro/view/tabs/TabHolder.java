/*
 * Keeps a list of tabs and switches which tab's TabRootFragment is visible in one container,
 * hiding the others. setup must run before addTab, because it creates the list and stores the
 * FragmentManager and container id. A click on another tab selects it, while a click on the
 * current tab pops that tab's stack to its root. Check changes only notify the matching tab and do
 * not switch fragments. Back presses pop the current tab's child stack.
 */
package com.talvoro.view.tabs;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.List;

public class TabHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private List<Tab> tabs;
    /**
     * -1 means no tab has been selected yet; selectTab then skips hiding a previous tab.
     */
    private int selectedIndex = -1;
    private Context context;
    private FragmentManager fragmentManager;
    private int containerId;

    public void setup(Context context, FragmentManager fragmentManager, int containerId) {
        tabs = new ArrayList<>();
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    public void addTab(int id, Class<?> fragmentClass) {
        Tab tab = new Tab(id, fragmentClass);
        attachTab(tab);
    }

    /**
     * Each tab's fragment is added hidden. commit() runs later, so findFragmentByTag can return
     * null right after this; selectTab therefore shows and hides the tabs' own fragments.
     */
    private void attachTab(Tab tab) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(containerId, tab.getFragment(), tab.getTag());
        transaction.hide(tab.getFragment());
        transaction.commit();
        // List position is the index that selectTab, getTab and both click handlers use.
        tabs.add(tab);
    }

    public Tab getTab(int i) {
        return tabs.get(i);
    }

    public List<Tab> getTabs() {
        return tabs;
    }

    /**
     * The index must lie within the tab list, or getTab throws; hiding the old fragment and
     * showing the new one happen in one transaction with an open transition.
     */
    public void selectTab(int newTabIndex) {
        if (selectedIndex == newTabIndex) {
            //already set
            return;
        }

        Tab tab = getTab(newTabIndex);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (selectedIndex > -1) {
            Tab previousTab = getTab(selectedIndex);
            Fragment previousFragment = previousTab.getFragment();
            if(previousFragment != null) {
                transaction.hide(previousFragment);
            }
        }

        Fragment selectedFragment = tab.getFragment();
        if (selectedFragment != null) {
            transaction.show(selectedFragment);
        }

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();

        // Set as soon as the commit is scheduled, so a repeat call with the same index returns
        // early even before the transaction runs.
        selectedIndex = newTabIndex;
    }

    /**
     * Needs a selected tab, since getTab(-1) throws. Returns true only when the tab's child stack
     * held more than one entry and one was popped.
     */
    public boolean handleBackPress() {

        Tab selectedTab = getTab(selectedIndex);
        // Looked up by tag in the manager, so this is null until the add transaction has executed.
        Fragment rootFragment = fragmentManager.findFragmentByTag(selectedTab.getTag());
        if (rootFragment != null && rootFragment instanceof TabRootFragment) {
            return ((TabRootFragment) rootFragment).popChildBackStack();
        }
        return false;
    }

    public int getTabCount() {
        return tabs.size();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Matches the button's view id to the tab id; the first match wins, so with duplicate ids
        // only the earlier tab is notified.
        for (int i = 0; i < getTabCount(); i++) {
            if (buttonView.getId() == getTab(i).getId()) {
                getTab(i).setSelected(isChecked);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < getTabCount(); i++) {
            if (v.getId() == getTab(i).getId()) {
                // Example: with tab 1 selected, a click carrying tab 1's id pops tab 1 to its
                // root, while a click carrying tab 2's id selects index 2.
                if (i == selectedIndex) {
                    Tab tab = getTab(i);
                    TabRootFragment fragment = (TabRootFragment) fragmentManager.findFragmentByTag(tab.getTag());
                    if (fragment != null) {
                        fragment.popToRoot();
                    }
                } else {
                    selectTab(i);
                }
                break;
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
}
