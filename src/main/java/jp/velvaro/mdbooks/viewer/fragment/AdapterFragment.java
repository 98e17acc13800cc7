/*
 * Forwards every activity result to its parent fragment. It must be added as a child fragment,
 * because otherwise getParentFragment returns null and the call fails.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * Headless target of NavigationFragment's tabs: passes their results up to NavigationFragment.
 */
public class AdapterFragment extends Fragment {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getParentFragment().onActivityResult(requestCode, resultCode, data);
    }
}
