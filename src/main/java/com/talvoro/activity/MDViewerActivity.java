/*
 * Puts the MD viewer fragment for a book into the whole content area and reacts to its two
 * callbacks. Reaching the end opens the end dialog; an error shows its message and closes the
 * screen.
 */
package com.talvoro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.talvoro.dialog.EndViewerDialogFragment;
import com.talvoro.utils.MDViewingBookImpl;

import jp.velvaro.mdbooks.viewer.fragment.ViewerConfig;
import jp.velvaro.mdbooks.viewer.fragment.ViewerFragment;
import jp.velvaro.mdbooks.viewer.fragment.ViewerListener;

/**
 * Shows a store book or sample in the MD viewer.
 */
public class MDViewerActivity extends AppCompatActivity implements ViewerListener {

    /**
     * Keys shared by createIntent and by the reads in onCreate and onReachEnd.
     */
    private static final String EXTRA_BOOK = "book";
    private static final String EXTRA_NEW_LAUNCH = "isNewLaunch";
    private static final String EXTRA_JSON = "json";

    /**
     * @param isNewLaunch true when the book was just downloaded
     * @param json        the store book as JSON, or null
     */
    public static Intent createIntent(Context context, MDViewingBookImpl book, boolean isNewLaunch, String json) {
        Intent intent = new Intent(context, MDViewerActivity.class);
        intent.putExtra(EXTRA_BOOK, book);
        intent.putExtra(EXTRA_NEW_LAUNCH, isNewLaunch);
        intent.putExtra(EXTRA_JSON, json);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager brings the viewer back itself.
        if (savedInstanceState == null) {
            // The book travels as a Serializable extra and is handed to the viewer with a default
            // ViewerConfig.
            MDViewingBookImpl book = (MDViewingBookImpl) getIntent().getSerializableExtra(EXTRA_BOOK);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, ViewerFragment.newInstance(book, new ViewerConfig()))
                    .commit();
        }
    }

    /**
     * The JSON extra goes to the dialog as stored, so it is null when createIntent was given null.
     */
    @Override
    public void onReachEnd() {
        // At the last page the reader chooses to go back (to the bookshelf when opened from there)
        // or to keep reading.
        EndViewerDialogFragment.newInstance(getIntent().getStringExtra(EXTRA_JSON))
                .show(getSupportFragmentManager(), "EndViewer");
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
        // String.valueOf turns a missing message into the text null.
        Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
        // Any viewer error ends the screen; nothing is retried.
        finish();
    }
}
