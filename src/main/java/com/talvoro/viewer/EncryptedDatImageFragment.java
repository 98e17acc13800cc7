/*
 * Shows one viewer page as an image fetched from a URL and decrypted before decoding. Each
 * onStart, and each tap on the reload button, runs loadImage: it shows the progress bar, issues an
 * asynchronous OkHttp GET and hands the body stream to the inner BitmapDecryptUtil. The result
 * arrives on OkHttp's callback thread and is posted to the UI thread. A bitmap goes into the image
 * view, while a failure or a null bitmap shows the reload row. Touches on the image feed a gesture
 * detector built in onAttach, which passes single and double taps up through the base class to the
 * parent fragment.
 */
package com.talvoro.viewer;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.talvoro.MangaBANGApplication;
import com.talvoro.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class EncryptedDatImageFragment extends MBAbstractViewerPageFragment {
    public static final String TAG = EncryptedDatImageFragment.class.getSimpleName();

    /**
     * Bundle key under which newInstance stores the page URL and onCreate reads it back, so the
     * URL survives when the framework re-creates the fragment.
     */
    private static final String ARG_URL = "URL";

    private String url;

    private ImageView imageView;
    private LinearLayout reloadLayout;
    private ImageButton reloadButton;
    private ProgressBar progressBar;
    /**
     * Set in onAttach; the touch listener checks it for null before forwarding events.
     */
    private GestureDetector gestureDetector;


    public EncryptedDatImageFragment() {
    }

    /**
     * Use this instead of the constructor: the URL travels in the arguments bundle, which the
     * framework keeps across re-creation, while a field set directly would be lost.
     */
    public static EncryptedDatImageFragment newInstance(String url) {
        EncryptedDatImageFragment fragment = new EncryptedDatImageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments url stays null, so the fragment relies on being created through
        // newInstance.
        if (getArguments() != null) {
            url = getArguments().getString(ARG_URL);
            assert url != null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_encrypted_dat_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageView = (ImageView) view.findViewById(R.id.imageView);
        // Returning true claims every touch on the image, so the detector sees each gesture from
        // down through up and the view runs no default click handling.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector != null) {
                    gestureDetector.onTouchEvent(event);
                }
                return true;
            }
        });

        reloadLayout = (LinearLayout) view.findViewById(R.id.layoutReloadPage);
        reloadButton = (ImageButton) view.findViewById(R.id.buttonReload);
        // Retry path: the reload row appears after a failure, and tapping it runs the whole load
        // again with a new call.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImage();
            }
        });

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading starts here rather than in onViewCreated, so each return to the started state
        // fetches and decrypts the page again; super.onStart, which binds the tap listener, runs
        // first.
        loadImage();
    }

    /**
     * Must run while attached, since it reads the application and the activity manager through
     * getActivity; each call builds a fresh client, request and decrypt helper.
     */
    private void loadImage() {
        OkHttpClient okHttpClient = ((MangaBANGApplication) getActivity().getApplication()).getOkHttpClient();
        Request request = new Request.Builder() //
                .url(url) //
                .get() //
                .build();

        // newBuilder derives a client from the shared one, keeping its connection pool and other
        // settings but with 2-second connect and read timeouts; a server that stalls longer ends
        // in onFailure and the reload row.
        OkHttpClient client = okHttpClient.newBuilder() //
                .readTimeout(2, TimeUnit.SECONDS) //
                .connectTimeout(2, TimeUnit.SECONDS) //
                .build();

        // Resets to the loading state before the call, which also hides a reload row left by an
        // earlier failure.
        progressBar.setVisibility(View.VISIBLE);
        reloadLayout.setVisibility(View.GONE);

        // Built here on the calling thread because it needs the activity's ActivityManager; the
        // callback uses only the captured instance.
        final BitmapDecryptUtil bitmapDecryptUtil = new BitmapDecryptUtil((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE));
        client.newCall(request).enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // The callback runs off the UI thread and possibly after the fragment has
                        // detached; getActivity then returns null and the UI update is skipped.
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    reloadLayout.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Decryption and decoding run here, on the callback thread. A null bitmap
                        // (empty body, cipher setup failure or undecodable data) shows the reload
                        // row, the same as a network failure; so does an error reading the body.
                        final Bitmap bitmap;
                        try {
                            bitmap = bitmapDecryptUtil.decrypt(response.body().byteStream());
                        } catch (IOException e) {
                            // Routes a body read error through onFailure, so it ends in the same
                            // reload-row state as a network error.
                            onFailure(call, e);
                            return;
                        }

                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            if (bitmap != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        imageView.setImageBitmap(bitmap);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        reloadLayout.setVisibility(View.VISIBLE);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    }
                }
        );
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The tap callbacks read imageView when a gesture fires, by which time onViewCreated has
        // set it; each attach replaces the detector.
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent ev) {
                onSingleTap(imageView, ev);
                return super.onSingleTapConfirmed(ev);
            }

            @Override
            public boolean onDoubleTap(MotionEvent ev) {
                // Calls onDoubleTap2 because the name onDoubleTap here belongs to the gesture
                // listener itself.
                onDoubleTap2(imageView, ev);
                return super.onDoubleTap(ev);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    /**
     * Holds the ActivityManager needed to size the decode; decrypt consumes the encrypted stream
     * and returns the decoded bitmap or null.
     */
    private class BitmapDecryptUtil {
        private final ActivityManager activityManager;

        public BitmapDecryptUtil(ActivityManager activityManager) {
            this.activityManager = activityManager;
        }

        /**
         * The plaintext is never held as a separate byte array: BitmapFactory reads straight from
         * a CipherInputStream that decrypts on the fly. Cipher setup errors are logged and give
         * null, while IOExceptions from reading the IV propagate to the caller.
         */
        private Bitmap decrypt(InputStream inputStream) throws IOException {
            Bitmap bitmap = null;
            CipherInputStream cipherInputStream = null;

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 decodes at half width and half height, a quarter of the
                // pixels; a 2000x3000 image becomes 1000x1500.
                options.inSampleSize = 2;

                // full resolution only on devices with more than 600 MB of memory
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(mi);
                // totalMem needs API 16, hence the version check first. Integer division by
                // 1048576 gives whole megabytes: 3,221,225,472 bytes reads as 3072 and keeps full
                // size, while 629,145,600 bytes reads as exactly 600 and stays halved.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && mi.totalMem / 1048576L > 600L) {
                    options.inSampleSize = 1;
                }

                // the first 16 bytes of the stream are the IV
                byte[] iv = new byte[16];
                // read returns -1 only at end of stream, so an empty body returns null before any
                // cipher is set up.
                int len = inputStream.read(iv);
                if (len <= -1)
                    return bitmap;

                final String secretKeyText = "YOUR_AES_KEY_16B";

                // getBytes turns the key text into raw key bytes using the platform default
                // charset, and their count selects the AES key size.
                SecretKeySpec secretKeySpec = new SecretKeySpec(secretKeyText.getBytes(), "AES");
                Cipher decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // init throws InvalidKeyException for a key length AES does not accept; that and
                // the other setup exceptions are caught below and leave bitmap null.
                decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));

                cipherInputStream = new CipherInputStream(inputStream, decryptCipher);
                // decodeStream returns null, with no exception, when the decrypted bytes are not a
                // decodable image, as with a wrong key or a truncated download.
                bitmap = BitmapFactory.decodeStream(cipherInputStream, null, options);
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | InvalidKeyException | NoSuchPaddingException e) {
                e.printStackTrace();
            } finally {
                // Closing the CipherInputStream also closes the response body stream beneath it.
                if (cipherInputStream != null) {
                    try {
                        cipherInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return bitmap;
        }
    }
}
