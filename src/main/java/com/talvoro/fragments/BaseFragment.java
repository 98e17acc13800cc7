/*
 * Base for the app's fragments. It gives two navigation helpers that replace the content of
 * R.id.fragment_container with a new fragment and push that step onto the back stack, plus access
 * to the application's ServerTimeManager. The helpers differ only in animation direction.
 */
package com.talvoro.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.talvoro.MangaBANGApplication;
import com.talvoro.R;
import com.talvoro.utils.ServerTimeManager;

public class BaseFragment extends Fragment {

    /* pages navigation. */
    public void navigateForward(Fragment newFragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Because the step is on the back stack, pressing back undoes the replace and plays the
        // pop animations.
        transaction.addToBackStack(null);

        // setup transition.
        transaction.setCustomAnimations(R.anim.mbopen_slide_left, R.anim.mbclose_slide_left_half,
                R.anim.mbopen_slide_right_half, R.anim.mbclose_slide_right);

        transaction.replace(R.id.fragment_container, newFragment);
        transaction.commit();
    }

    /* pages navigation. */
    public void navigateBackward(Fragment newFragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.addToBackStack(null);

        // setup transition.
        transaction.setCustomAnimations(R.anim.mbopen_slide_right_half, R.anim.mbclose_slide_right,
                R.anim.mbopen_slide_left, R.anim.mbclose_slide_left_half);

        transaction.replace(R.id.fragment_container, newFragment);
        transaction.commit();
    }

    protected ServerTimeManager getServerTimeManager() {
        // Needs the fragment to be attached so that getActivity is not null, and casts the
        // application to the app's own application class.
        MangaBANGApplication application = (MangaBANGApplication) getActivity().getApplication();
        return application.getServerTimeManager();
    }

}
