/*
 * Shows two pages side by side, each decoded through ZbookDecorder from a named entry of one file.
 * The file path and both entry names travel in the arguments and are read in onCreate.
 * onViewCreated then starts a load on the io scheduler that fills leftBitmap and rightBitmap, and
 * once the load completes it sets them into the two image views on the main thread. Touches on the
 * root layout go to a GestureDetector built in onAttach, which forwards confirmed single taps to
 * onSingleTap and double taps to onDoubleTap2.
 */
package com.talvoro.viewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talvoro.R;

import java.io.File;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DoubleSidedZbookImageViewFragment extends MBAbstractViewerPageFragment {

    private static final String TAG = DoubleSidedZbookImageViewFragment.class.getSimpleName();

    private ImageView rightImageView;
    private ImageView leftImageView;
    private File imageFile;
    private String leftEntryName;
    private String rightEntryName;
    private Bitmap leftBitmap;
    private Bitmap rightBitmap;
    private GestureDetector gestureDetector;
    private FrameLayout container;

    public static DoubleSidedZbookImageViewFragment newInstance(File file, String entryNameLeft, String entryNameRight) {
        DoubleSidedZbookImageViewFragment fragment = new DoubleSidedZbookImageViewFragment();
        Bundle args = new Bundle();
        // Only the absolute path is stored; onCreate rebuilds the File from it.
        args.putString("FILE", file.getAbsolutePath());
        args.putString("LEFT_ENTRY_NAME", entryNameLeft);
        args.putString("RIGHT_ENTRY_NAME", entryNameRight);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imageFile = new File(getArguments().getString("FILE"));
            leftEntryName = getArguments().getString("LEFT_ENTRY_NAME");
            rightEntryName = getArguments().getString("RIGHT_ENTRY_NAME");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_double_sided_zbook_image_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root of the inflated layout must be a FrameLayout, or this cast throws.
        container = ((FrameLayout) view);
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector != null) {
                    gestureDetector.onTouchEvent(event);
                }
                // Returning true consumes the down event, so the detector keeps receiving the rest
                // of the gesture, including the up event it needs to confirm taps.
                return true;
            }
        });

        leftImageView = ((ImageView) view.findViewById(R.id.leftImageView));
        rightImageView = ((ImageView) view.findViewById(R.id.rightImageView));

        // Decoding runs on an io thread, and the views are updated only in onCompleted, which is
        // observed on the main thread.
        loadBitmaps().compose(bindToLifecycle()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
            @Override
            public void onCompleted() {
                // Either bitmap is null when its entry name was null or empty, and that view then
                // keeps whatever it already showed.
                if (leftBitmap != null) {
                    leftImageView.setImageBitmap(leftBitmap);
                }
                if (rightBitmap != null) {
                    rightImageView.setImageBitmap(rightBitmap);
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object o) {

            }
        });
    }

    /**
     * Emits no items, only completion, so results are handed over through the leftBitmap and
     * rightBitmap fields rather than through onNext.
     */
    public Observable<String> loadBitmaps() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // A decoder is created for each load, using the fragment's current activity.
                ZbookDecorder decorder = new ZbookDecorder(getActivity());
                // Example: a set left name and an empty right name decode only leftBitmap, so
                // rightImageView is left unchanged.
                if (leftEntryName != null && leftEntryName.length() > 0) {
                    leftBitmap = decorder.decodeBitmap(imageFile, leftEntryName);
                }
                if (rightEntryName != null && rightEntryName.length() > 0) {
                    rightBitmap = decorder.decodeBitmap(imageFile, rightEntryName);
                }
                subscriber.onCompleted();
            }
        });
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // Built when the fragment attaches, before the views exist; the callbacks read container
        // only when a gesture fires, by which time onViewCreated has set it.
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                onSingleTap(container, event);
                // SimpleOnGestureListener's default result, false, is returned after the tap is
                // forwarded.
                return super.onSingleTapConfirmed(event);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                onDoubleTap2(container, e);
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Returning false leaves flings unhandled by this listener.
                return false;
            }
        });

    }
}
