/*
 * Shows a downloaded paid book in the shared pager viewer, reading it from a zip file on external
 * storage. onCreate reads the book from the arguments and sets the data store. The first onStart
 * with storage available builds the data source from the zip's entry names and sends a view-count
 * request; if storage is unavailable, it shows a dialog that closes the activity. Page changes
 * switch the toolbars, and reaching the end of a locked book inside FreetimeViewerActivity opens
 * that activity's last-page dialog.
 */
package com.talvoro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.view.View;

import com.google.gson.JsonObject;
import com.talvoro.activity.FreetimeViewerActivity;
import com.talvoro.item.BookItem;
import com.talvoro.utils.ApiService;
import com.talvoro.utils.RecoverySchedule;
import com.talvoro.utils.Utility;
import com.talvoro.viewer.MBViewPagerFragment;
import com.talvoro.viewer.MBViewerDataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 有料viewer画面です。
 */
public class ViewerFragment extends MBViewPagerFragment {
    public static final String TAG = ViewerFragment.class.getSimpleName();
    protected BookItem book;
    protected View rootView;

    /**
     * Set once the data source is in place, so later starts skip the storage check and the network
     * call. It stays false while storage is unavailable, so every start retries.
     */
    private boolean dataLoaded;

    public static ViewerFragment newInstance(BookItem book) {
        ViewerFragment fragment = new ViewerFragment();
        Bundle args = new Bundle();
        args.putParcelable("BookItem", book);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean gotoFirstIfOnCreate = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            book = getArguments().getParcelable("BookItem");
        }
        if (savedInstanceState != null) {
            gotoFirstIfOnCreate = savedInstanceState.getBoolean("GOTO_FIRST_IF_ON_CREATE");
        }

        // The data store is set here, before onStart sets the data source.
        setDataStore(new FreetimeViewerDataStore(book));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("GOTO_FIRST_IF_ON_CREATE", gotoFirstIfOnCreate);
    }



    @Override
    public void onStart() {
        super.onStart();
        if (!dataLoaded) {
            String state = Environment.getExternalStorageState();

            // SDカードチェック
            if (!Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // ダイアログ表示
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("SDカード読み込みエラー");
                builder.setMessage("ファイルが読み込めませんでした。SDカードをご確認下さい。");

                /** アイコンセット */
                builder.setIcon(android.R.drawable.ic_dialog_alert);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getActivity().finish();
                    }
                });

                // The dialog cannot be cancelled, so OK, which finishes the activity, is the only
                // way out.
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                setDataSource(createDataSource());
                incrementViewCount();
                dataLoaded = true;
            }
        }
    }


    @NonNull
    protected MBViewerDataSource createDataSource() {
        // The file path comes from Utility, using the book's title key and book id.
        String path = Utility.getBookFilePath(getActivity(), book.titleKey, book.bookId,
                1);
        File file = new File(path);
        return new FreetimeViewerDataSource(book, file, listZipEntries(file));
    }

    /**
     * Returns entry names in zip order, skipping directories and any entry whose last path segment
     * starts with a dot: "img/.hidden" is dropped, while "img/001.jpg" is kept. On an IOException
     * it returns whatever was gathered, which is empty if the file fails to open.
     */
    protected List<String> listZipEntries(File file) {
        List<String> entries = new ArrayList<String>();
        try {
            ZipFile zipFile = new ZipFile(file);

            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry ze = e.nextElement();

                if (ze.isDirectory() || new File(ze.getName()).getName().startsWith(".")) {
                    continue;
                }
                entries.add(ze.getName());
            }

            zipFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return entries;
    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Viewer/Paid/" + book.title);
    }

    protected void trackScreen(String name) {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.trackScreen(name);
    }

    @Override
    protected boolean isOutOfRange(int page) {
        // With 10 pages, page 9 and beyond count as out of range, so the last page shows the top
        // toolbar and hides the bottom one.
        return page >= getDataSource().getCount() - 1;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Both callbacks are empty, so the result of the count request never changes the screen.
     */
    private void incrementViewCount() {
        ApiService api = new Retrofit.Builder()
                .baseUrl("https://api.comic-app.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
        api.incrementViewCount(book.titleKey, "Bar").enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    @Override
    protected void onPageChanged(int oldPage, int newPage) {
        super.onPageChanged(oldPage, newPage);

        if (isOutOfRange(newPage)) {
            showToolbar();
            getBottomToolbar().setVisibility(View.GONE);
        } else {
            hideToolbar();
        }
    }

    @Override
    protected void onReachEnd() {
        super.onReachEnd();
        // Both conditions must hold; an unlocked book, or any other host, gets only the base
        // behaviour.
        if (book.locked && getActivity() instanceof FreetimeViewerActivity) {
            ((FreetimeViewerActivity) getActivity()).showLastPageDialog();
        }
    }

    /**
     * Returns null, so callers get no recovery dialog listener from this class.
     */
    public RecoverySchedule.RecoveryDialogListener getRecoveryDialogListener() {
        return null;
    }
}
