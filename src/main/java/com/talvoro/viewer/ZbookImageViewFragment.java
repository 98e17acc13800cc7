/*
 * Shows one image decoded from a named entry inside a file, as a page of a viewer. newInstance
 * stores the file path and entry name in the arguments, and onCreate reads them back.
 * onViewCreated routes touches to a gesture detector and starts loadBitmap on a background
 * scheduler. The decoded image comes back through the shared bitmap field rather than through the
 * stream, and onCompleted puts it into the image view on the main thread. The gesture detector is
 * created in onAttach, and touches that arrive before it exists are dropped.
 */
package com.talvoro.viewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvoro.R;

import java.io.File;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ZbookImageViewFragment extends MBAbstractViewerPageFragment {
    private static final String TAG = ZbookImageViewFragment.class.getSimpleName();

    /**
     * The path is stored as a plain string under "FILE", and onCreate rebuilds a File from it. A
     * null file throws a NullPointerException here at getAbsolutePath.
     */
    public static ZbookImageViewFragment newInstance(File file, String entryName) {
        ZbookImageViewFragment fragment = new ZbookImageViewFragment();

        Bundle args = new Bundle();
        args.putString("FILE", file.getAbsolutePath());
        args.putString("ENTRY_NAME", entryName);

        fragment.setArguments(args);
        return fragment;
    }

    protected File file;
    protected String entryName;

    protected ImageView imageView;
    protected Bitmap bitmap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments, file and entryName stay null and are passed to the decoder unchanged.
        if (getArguments() != null) {
            this.file = new File(getArguments().getString("FILE"));
            this.entryName = getArguments().getString("ENTRY_NAME");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zbook_image_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageView = (ImageView)view.findViewById(R.id.imageView);
        // The listener returns true for every event, so the image view consumes all touches
        // whether or not the gesture detector exists yet.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector != null)  {
                    gestureDetector.onTouchEvent(event);
                }
                return true;
            }
        });

        // Decoding runs on the io scheduler, and the observer runs on the main thread, where
        // setImageBitmap must be called.
        loadBitmap()
            .compose(bindToLifecycle())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
                @Override
                public void onCompleted() {
                    // If decoding left bitmap null, the image view keeps its previous content.
                    if (ZbookImageViewFragment.this.bitmap != null) {
                        imageView.setImageBitmap(ZbookImageViewFragment.this.bitmap);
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
     * The stream emits no items. The result is written to the bitmap field and completion only
     * signals that it is ready, and each subscription decodes the entry again.
     */
    public Observable<String> loadBitmap() {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                ZbookDecorder zbookDecorder = new ZbookDecorder(getActivity());
                bitmap = zbookDecorder.decodeBitmap(file, entryName);

                subscriber.onCompleted();
            }
        });
    }

    private GestureDetector gestureDetector;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This needs a Context, which is why it is built here. onSingleTapConfirmed fires only
        // after a double tap has been ruled out, so single and double taps reach separate
        // handlers.
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                ZbookImageViewFragment.this.onSingleTap(ZbookImageViewFragment.this.imageView, e);
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                ZbookImageViewFragment.this.onDoubleTap2(ZbookImageViewFragment.this.imageView, e);
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling is only logged, and returning false leaves it unhandled.
                Log.d(TAG, "onFling " + velocityX);
                return false;
            }
        });
    }
}
