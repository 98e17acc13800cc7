/*
 * Base for viewer page fragments, letting a page report taps to the fragment that hosts it.
 * onStart binds listener to the parent fragment when that parent implements
 * ViewerPageFragmentListener, and onStop clears it. As a result, the two protected helpers forward
 * taps only while the page is started and drop them otherwise.
 */
package com.talvoro.viewer;

import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.trello.rxlifecycle.components.support.RxFragment;

abstract public class MBAbstractViewerPageFragment extends RxFragment {
    public interface ViewerPageFragmentListener {
        void onSingleTap(View imageView, MotionEvent ev);
        void onDoubleTap(View imageView, MotionEvent ev);
    }

    protected ViewerPageFragmentListener listener;

    public MBAbstractViewerPageFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();

        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof ViewerPageFragmentListener) {
            this.listener = (ViewerPageFragmentListener) parentFragment;
        }
    }

    @Override
    public void onStop() {
        this.listener = null;
        super.onStop();
    }

    protected void onDoubleTap2(View imageView, MotionEvent ev) { // onDoubleTap() と衝突する
        if (listener != null) {
            listener.onDoubleTap(imageView, ev);
        }
    }

    protected void onSingleTap(View imageView, MotionEvent ev) {
        if (listener != null) {
            listener.onSingleTap(imageView, ev);
        }
    }
}
