/*
 * Runs a book reading screen for the Book passed in its arguments. onCreateView inflates and wires
 * the overlays, seek bars and buttons. onActivityCreated opens Storage and a ContentReader, then
 * either reuses a "page" fragment the fragment manager restored or builds a new viewer through
 * PageViewerFactory. PageViewListener carries the viewer's callbacks back into the seek bars, page
 * labels, bookmark state, guides and timer. The shared flag pageLoaded holds back overlays, the
 * timer, guides and last-page saving until parsing ends, and a non-null textViewer switches the
 * screen into text mode.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.io.IOException;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.PageViewer;
import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.TextViewer;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.preference.TextPreferencesActivity;
import jp.velvaro.mdbooks.viewer.time.TimeConsumer;
import jp.velvaro.mdbooks.viewer.widget.ColoredStateListDrawable;
import jp.velvaro.mdbooks.viewer.widget.ToggleImageButton;

import proguard.annotation.Keep;

@Keep
public class ViewerFragment extends Fragment {
    /**
     * Set in onAttach; when the host activity does not implement ViewerListener, a DefaultListener
     * that ignores every callback is used, so callers never check for null.
     */
    private ViewerListener listener;
    private Storage storage;
    private SharedPreferences preferences;
    /**
     * Created in onCreateView and used only to post the delayed re-hide of the system UI after
     * seeking; pending callbacks are dropped on pause, on opening navigation and at the start of
     * each seek drag.
     */
    private Handler handler;
    /**
     * Opened in onActivityCreated, handed to the viewer's open call, and closed and cleared in
     * onDestroy.
     */
    private ContentReader contentReader;

    /**
     * Becomes true in onParseFinished, even when parsing failed; until then system UI changes keep
     * the overlays hidden, resumeTimer does nothing, updateGuide returns early and onPause skips
     * saving the last page.
     */
    private boolean pageLoaded;
    private PageViewerFragment pageViewer;
    /**
     * Non-null only while a viewer is being built; it is cancelled and cleared once it delivers a
     * viewer or when the view is destroyed.
     */
    private PageViewerFactory pageViewerFactory;
    /**
     * The same object as pageViewer when that viewer is a TextViewer, otherwise null; several
     * methods require it non-null and are reachable only from text-mode controls.
     */
    private TextViewer textViewer;
    private View headerOverlay;
    private View footerOverlay;
    private View verticalToolbarOverlay;
    private Toolbar floatingToolbar;
    private ToggleImageButton bookmarkButton;
    private ToggleImageButton spreadButton;
    private ImageButton backButton;
    private ImageButton textButton;
    private SeekBar seekBar;
    private SeekBar verticalSeekBar;
    private TextView pageText;
    private TextView verticalPageText;
    /**
     * Created once per onCreateView; updateGuide clears a guide's field after choosing it, so each
     * guide can be added at most once per view.
     */
    private GuideFragment universalFlickGuide;
    private GuideFragment verticalToolbarGuide;
    private GuideFragment spreadModeGuide;
    /**
     * Set by the spread button in portrait; once set, updateGuide picks the spread mode guide
     * before any other.
     */
    private boolean spreadModeRequested;

    private Toolbar headerToolbar;

    private View timeView;
    private ImageView timeIcon;
    private TextView timeLabel;
    /**
     * Last icon resource applied, so the drawable is rebuilt and tinted only when the active state
     * flips; it starts at 0, which no Android resource id uses, so the first update always sets an
     * icon.
     */
    @DrawableRes
    private int timeIconRes;
    /**
     * Null when the book supplies no consumer; the time view is then hidden and the timer helpers
     * do nothing.
     */
    private TimeConsumer timeConsumer;

    /**
     * Keeps the overlays in step with the system bars: they show only while the fullscreen flag is
     * clear and the page has loaded.
     */
    private class OnSystemUiVisibilityChangeListener implements View.OnSystemUiVisibilityChangeListener {
        @Override
        public void onSystemUiVisibilityChange(int flags) {
            setOverlaysVisible(isUiVisibleFlag(flags) && pageLoaded);
        }
    }

    /**
     * The config may be null; onCreateView then falls back to a default ViewerConfig.
     */
    @Keep
    public static Fragment newInstance(@NonNull Book book, @Nullable ViewerConfig config) {
        Bundle args = new Bundle();
        args.putSerializable("book", book);
        args.putSerializable("config", config);
        Fragment fragment = new ViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs timeView from onCreateView, so it runs only after a viewer is opened. The timer starts
     * here only if the page is already loaded, and one update is pushed at once so the label is
     * not blank until the first bus event.
     */
    public void setupTimeConsumer() {
        Book book = (Book) getArguments().getSerializable("book");
        timeConsumer = book.createTimeConsumer();
        if (timeConsumer == null) {
            timeView.setVisibility(View.GONE);
        } else {
            timeView.setVisibility(View.VISIBLE);
            resumeTimer();
            onTimeUpdate(timeConsumer);
        }
    }

    /**
     * Bus callback; ignored while this fragment holds no consumer. Example: 125 seconds remaining
     * gives "02:05", and 3600 gives "60:00", since minutes are not wrapped into hours.
     */
    @Subscribe
    public void onTimeUpdate(TimeConsumer source) {
        if (timeConsumer != null) {
            boolean active = source.isConsuming();
            int seconds = source.getRemainingTime();
            timeLabel.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
            timeLabel.setTextColor(getResources().getColor(active ? R.color.mdb_viewer_time_start : R.color.mdb_viewer_time_pause));
            int res = active ? R.drawable.mdb_viewer_ic_time_start : R.drawable.mdb_viewer_ic_time_pause;
            if (timeIconRes != res) {
                timeIconRes = res;
                // Wrapping and mutating keeps the tint from changing the shared drawable state
                // other users of this resource hold.
                Drawable wrapped = DrawableCompat.wrap(getResources().getDrawable(res)).mutate();
                DrawableCompat.setTint(wrapped, getResources().getColor(R.color.mdb_viewer_accent));
                timeIcon.setImageDrawable(wrapped);
            }
        }
    }

    /**
     * Runs after onCreateView, so the buttons it toggles for text mode already exist.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Book book = (Book) getArguments().getSerializable("book");
        assert book != null;
        storage = book.createStorage();
        try {
            contentReader = book.createContentReader();
        } catch (IOException e) {
            // On failure nothing else is set up: pageViewer stays null and no factory is started.
            listener.onError(e);
            return;
        }
        // After recreation the fragment manager restores the viewer under the tag "page", so it is
        // reused and reopened instead of built again; the text-mode setup below matches
        // PageViewerFactoryListener.
        pageViewer = (PageViewerFragment) getFragmentManager().findFragmentByTag("page");
        if (pageViewer == null) {
            pageViewerFactory = new PageViewerFactory();
            pageViewerFactory.start(contentReader, new PageViewerFactoryListener());
        } else {
            if (pageViewer instanceof TextViewer) {
                textViewer = (TextViewer) pageViewer;
                textViewer.setHighlights(storage.getHighlights());
                spreadButton.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                textButton.setVisibility(View.VISIBLE);
            }
            pageViewer.setListener(new PageViewListener());
            PageLocator pageLocator = storage.getLastPage();
            String cacheData = storage.getCacheData();
            pageViewer.open(getActivity(), contentReader, pageLocator, cacheData);
            setupTimeConsumer();
        }
    }

    /**
     * Request code 0 is the code NavigationHandler registers this fragment with as target; a
     * locator with a page index or id jumps there, otherwise its text starts a search, and popping
     * the back stack closes the navigation panel. Code 1 is returned by TextPreferencesActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            PageLocator pageLocator = (PageLocator) data.getSerializableExtra("pageLocator");
            if (pageLocator.getPageIndex() != null || pageLocator.getPageId() != null) {
                pageViewer.goToLocator(pageLocator, false);
            } else if (pageLocator.getText() != null) {
                startSearch(pageLocator.getText());
            }
            getFragmentManager().popBackStack();
        }
        if (requestCode == 1) {
            // Only the text button, visible in text mode alone, starts request 1, so textViewer is
            // set here.
            textViewer.reloadPreferences();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ViewerListener) {
            listener = (ViewerListener) context;
        } else {
            listener = new DefaultListener();
        }
    }

    /**
     * The vertical toolbar is valid only in portrait and the guide depends on orientation, so both
     * are redone; the system bars are hidden again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setVerticalToolbarVisible(false);
        applySystemUi(false);
        updateGuide();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Bundle arguments = getArguments();
        // Stored as a serializable argument by newInstance and may be null.
        ViewerConfig config = (ViewerConfig) arguments.getSerializable("config");
        if (config == null) {
            config = new ViewerConfig();
        }
        handler = new Handler();
        // Holds the vertical toolbar drag offset that VerticalToolbarHandler saves.
        preferences = activity.getSharedPreferences("MDBViewer", Context.MODE_PRIVATE);

        View view = inflater.inflate(R.layout.mdb_viewer, container, false);
        headerOverlay = view.findViewById(R.id.overlay_header);
        footerOverlay = view.findViewById(R.id.overlay_footer);
        verticalToolbarOverlay = view.findViewById(R.id.overlay_vertical_toolbar);
        // Restores the offset saved on the last drag release; 0 leaves the toolbar where the
        // layout puts it.
        verticalToolbarOverlay.setTranslationX(preferences.getInt("VerticalToolbarOffset", 0));
        headerToolbar = (Toolbar) view.findViewById(R.id.overlay_header_toolbar);
        // Making the header toolbar the action bar routes its home button to
        // onOptionsItemSelected, which finishes the activity.
        activity.setSupportActionBar(headerToolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Tints the bookmark icon through a color state list, so its checked state shows as a
        // color.
        ColoredStateListDrawable drawable = new ColoredStateListDrawable(getResources().getDrawable(R.drawable.mdb_viewer_ic_action_bookmark_selector));
        drawable.setColorStateList(getResources().getColorStateList(R.color.mdb_viewer_bookmark_selector));

        bookmarkButton = (ToggleImageButton) view.findViewById(R.id.overlay_bookmark);
        bookmarkButton.setImageDrawable(drawable);
        bookmarkButton.setOnClickListener(new BookmarkHandler());
        bookmarkButton.setVisibility(config.isHideBookmark() ? View.GONE : View.VISIBLE);

        spreadButton = (ToggleImageButton) view.findViewById(R.id.overlay_spread);
        spreadButton.setOnClickListener(new SpreadHandler());

        backButton = (ImageButton) view.findViewById(R.id.overlay_back);
        backButton.setOnClickListener(new BackHandler());

        textButton = (ImageButton) view.findViewById(R.id.overlay_text);
        textButton.setOnClickListener(new TextHandler());

        Drawable thumb = getResources().getDrawable(R.drawable.mdb_viewer_slider_thumb);
        // The tint is applied to the wrapped thumb; the vertical bar gets a new drawable from the
        // constant state so the two thumbs keep separate state.
        DrawableCompat.setTint(DrawableCompat.wrap(thumb), getResources().getColor(R.color.mdb_viewer_toolbar_accent));

        seekBar = (SeekBar) view.findViewById(R.id.overlay_seekbar);
        // Both seek bars stay disabled until onParseFinished, when page counts are known.
        seekBar.setEnabled(false);
        seekBar.setOnSeekBarChangeListener(new SeekHandler(false));
        seekBar.setThumb(thumb);

        pageText = (TextView) view.findViewById(R.id.overlay_page);

        Toolbar verticalToolbar = (Toolbar) view.findViewById(R.id.overlay_vertical_toolbar);
        verticalToolbar.setOnTouchListener(new VerticalToolbarHandler());

        verticalSeekBar = (SeekBar) view.findViewById(R.id.overlay_vertical_seekbar);
        verticalSeekBar.setEnabled(false);
        verticalSeekBar.setOnSeekBarChangeListener(new SeekHandler(true));
        verticalSeekBar.setThumb(thumb.getConstantState().newDrawable());

        verticalPageText = (TextView) view.findViewById(R.id.overlay_vertical_page);

        floatingToolbar = (Toolbar) view.findViewById(R.id.floating_toolbar);
        floatingToolbar.setOnTouchListener(new FloatingToolbarHandler());

        view.findViewById(R.id.overlay_index).setOnClickListener(new NavigationHandler());

        timeView = view.findViewById(R.id.overlay_time);
        timeIcon = (ImageView) view.findViewById(R.id.overlay_time_icon);
        timeLabel = (TextView) view.findViewById(R.id.overlay_time_label);

        universalFlickGuide = GuideFragment.create(activity, "UniversalFlick", R.layout.mdb_viewer_guide_universal_flick);
        verticalToolbarGuide = GuideFragment.create(activity, "VerticalToolbar", R.layout.mdb_viewer_guide_vertical_toolbar);
        spreadModeGuide = GuideFragment.create(activity, "SpreadMode", R.layout.mdb_viewer_guide_spread_mode);

        setHasOptionsMenu(true);
        // System bars stay visible while the book loads; onParseFinished hides them.
        applySystemUi(true);

        return view;
    }

    /**
     * The reader outlives view recreation and is closed only here; a close failure is only
     * printed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (contentReader != null) {
            try {
                contentReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            contentReader = null;
        }
    }

    /**
     * The viewer's title is stored as cache data and handed back to open on the next launch; a
     * pending factory is cancelled so it cannot deliver into a destroyed view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pageViewer != null) {
            String cacheData = pageViewer.getTitle();
            storage.setCacheData(cacheData);
        }
        if (pageViewerFactory != null) {
            pageViewerFactory.cancel();
            pageViewerFactory = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                processed = true;
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }
        return processed;
    }

    /**
     * The listener is removed first so later UI changes do not touch the overlays; the location is
     * saved only once loaded, and the timer is stopped before leaving the bus. onResume reverses
     * each step.
     */
    @Override
    public void onPause() {
        super.onPause();
        getView().setOnSystemUiVisibilityChangeListener(null);
        handler.removeCallbacksAndMessages(null);
        if (pageViewer != null && pageLoaded) {
            PageLocator locator = pageViewer.getCurrentLocator();
            storage.setLastPage(locator);
        }
        pauseTimer();
        TimeConsumer.getBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getView().setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener());
        updateGuide();
        TimeConsumer.getBus().register(this);
        resumeTimer();
    }

    /**
     * Does nothing while any back stack entry exists, such as navigation or a guide. Example on
     * KitKat or later with show false: the layout flags plus low profile, fullscreen, hide
     * navigation and immersive sticky. With show true only the layout flags remain, so content
     * keeps its full-screen layout as the bars come back.
     */
    private void applySystemUi(boolean show) {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            return;
        }
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        if (!show) {
            flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        }
        View view = getActivity().getWindow().getDecorView();
        view.setSystemUiVisibility(flags);
    }

    private boolean isUiVisibleFlag(int flags) {
        // A clear fullscreen bit means the status bar is showing.
        return (flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
    }

    /**
     * Shows at most one guide, and only for a loaded non-text viewer while resumed. Landscape
     * wants none; portrait prefers spread mode if requested, then the vertical toolbar if visible,
     * otherwise universal flick. A current guide of the same name is kept, a different one is
     * popped with no new guide added in the same call, and a guide is added only when none is
     * shown.
     */
    private void updateGuide() {
        if (!isResumed()) {
            return;
        }
        if (!pageLoaded) {
            return;
        }
        if (pageViewer == null) {
            return;
        }
        if (textViewer != null) {
            return;
        }
        GuideFragment newGuide;
        GuideFragment currentGuide = (GuideFragment) getFragmentManager().findFragmentById(R.id.guide);
        if (!isPortrait()) {
            newGuide = null;
        } else {
            if (spreadModeRequested) {
                if (currentGuide != null && currentGuide.getName().equals("SpreadMode")) {
                    newGuide = currentGuide;
                } else {
                    newGuide = spreadModeGuide;
                }
                spreadModeGuide = null;
            } else {
                if (verticalToolbarOverlay.getVisibility() == View.VISIBLE) {
                    if (currentGuide != null && currentGuide.getName().equals("VerticalToolbar")) {
                        newGuide = currentGuide;
                    } else {
                        newGuide = verticalToolbarGuide;
                    }
                    verticalToolbarGuide = null;
                } else {
                    if (currentGuide != null && currentGuide.getName().equals("UniversalFlick")) {
                        newGuide = currentGuide;
                    } else {
                        newGuide = universalFlickGuide;
                    }
                    universalFlickGuide = null;
                }
            }
        }
        if (currentGuide != null) {
            if (newGuide == null || !newGuide.getName().equals(currentGuide.getName())) {
                // Guides are added under the back stack name "Guide", so this inclusive pop
                // removes the shown guide whatever else sits above it.
                getFragmentManager().popBackStack("Guide", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } else if (newGuide != null) {
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .add(R.id.guide, newGuide)
                    .addToBackStack("Guide")
                    .commit();
        }
    }

    /**
     * Pages are 0-based and each bar's max is the page count minus one. Example: page 4 with max
     * 19 gives "5/20" and "5\n/20".
     */
    private void updatePageLabels(int page) {
        pageText.setText(String.format("%d/%d", page + 1, seekBar.getMax() + 1));
        verticalPageText.setText(String.format("%d\n/%d", page + 1, verticalSeekBar.getMax() + 1));
    }

    private void setOverlaysVisible(boolean visible) {
        setHeaderVisible(visible);
        setFooterVisible(visible);
        setVerticalToolbarVisible(visible);
    }

    private void setHeaderVisible(boolean visible) {
        fadeOverlay(headerOverlay, visible);
    }

    private boolean isSystemUiVisible() {
        Window window = getActivity().getWindow();
        int visibility = window.getDecorView().getSystemUiVisibility();
        return isUiVisibleFlag(visibility);
    }

    /**
     * Skipped for storage that cannot hold bookmarks, leaving the button as it is.
     */
    private void updateBookmarkState() {
        if (storage.isMarkable()) {
            PageLocator locator = pageViewer.getCurrentLocator();
            boolean bookmarked = storage.hasBookmark(locator);
            bookmarkButton.setChecked(bookmarked);
        }
    }

    private void setFooterVisible(boolean visible) {
        fadeOverlay(footerOverlay, visible);
    }

    private void resumeTimer() {
        // Both conditions are needed: the timer runs only once the page is loaded and the book
        // supplies a consumer.
        if (pageLoaded && timeConsumer != null) {
            timeConsumer.start();
        }
    }

    private void setVerticalToolbarVisible(boolean visible) {
        // Only shown for non-spread, non-text viewers in portrait orientation
        visible = visible && pageViewer != null && !pageViewer.hasNext() && textViewer == null
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        fadeOverlay(verticalToolbarOverlay, visible);
    }

    private void pauseTimer() {
        if (timeConsumer != null) {
            timeConsumer.stop();
        }
    }

    /**
     * Requires text mode; closing the search action mode clears the highlights this search sets.
     */
    private void startSearch(String text) {
        textViewer.search(text);
        headerToolbar.startActionMode(new SearchActionMode());
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Does nothing when already in the target state, with GONE and INVISIBLE both counted as
     * hidden. The view is made visible first so a fade out can be seen, then gone when the 200 ms
     * alpha animation ends. The vertical toolbar's new visibility decides which guide fits, so
     * updateGuide runs after it fades.
     */
    private void fadeOverlay(final View view, final boolean visible) {
        if ((view.getVisibility() == View.VISIBLE) != visible) {
            view.setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", visible ? 0f : 1f, visible ? 1f : 0f);
            animator.setDuration(200);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(visible ? View.VISIBLE : View.GONE);
                    if (view == verticalToolbarOverlay) {
                        updateGuide();
                    }
                }
            });
            animator.start();
        }
    }

    /**
     * Adds the viewer under the tag "page", which onActivityCreated looks up after recreation,
     * then opens it at the stored last page and drops the factory.
     */
    private class PageViewerFactoryListener implements PageViewerFactory.Listener {
        @Override
        public void onResult(PageViewerFragment viewer, Exception e) {
            if (e != null) {
                listener.onError(e);
            } else {
                pageViewer = viewer;
                if (viewer instanceof TextViewer) {
                    textViewer = (TextViewer) viewer;
                    textViewer.setHighlights(storage.getHighlights());
                    spreadButton.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    textButton.setVisibility(View.VISIBLE);
                }
                viewer.setListener(new PageViewListener());
                getFragmentManager().beginTransaction()
                        .add(R.id.mdb_page_viewer, viewer, "page")
                        .commit();
                setupTimeConsumer();
                PageLocator lastPage = storage.getLastPage();
                String cacheData = storage.getCacheData();
                viewer.open(getActivity(), contentReader, lastPage, cacheData);
                pageViewerFactory.cancel();
                pageViewerFactory = null;
            }
        }
    }

    /**
     * hasNext serves as the current spread state; the click asks the viewer for the opposite. In
     * portrait it also asks updateGuide to show the spread mode guide.
     */
    private class SpreadHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            boolean spread = pageViewer.hasNext();
            pageViewer.setDisplayEnabled(!spread);
            if (isPortrait()) {
                spreadModeRequested = true;
                updateGuide();
            }
        }
    }

    /**
     * Each menu icon is tinted in onCreateActionMode. onPrepareActionMode returns false since
     * nothing changes, and the items with ids left and right switch text selection on and off.
     */
    private class SearchActionMode implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.mdb_viewer_search, menu);
            for (int i = 0; i < menu.size(); i++) {
                Drawable wrappedDrawable = DrawableCompat.wrap(menu.getItem(i).getIcon()).mutate();
                DrawableCompat.setTint(wrappedDrawable, getResources().getColor(R.color.mdb_viewer_toolbar_accent));
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.left) {
                textViewer.setTextSelectable(true);
            } else if (id == R.id.right) {
                textViewer.setTextSelectable(false);
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            textViewer.clearHighlights();
        }
    }

    private class PageViewListener implements TextViewer.Listener {
        @Override
        public void onParseFinished(PageViewer.ParseResult result, Exception e) {
            // Set before the result is checked, so a failed parse also ends loading and hides the
            // progress bar.
            pageLoaded = true;
            View progressBar = getActivity().findViewById(R.id.progress);
            progressBar.setVisibility(View.GONE);
            if (result != PageViewer.ParseResult.SUCCEEDED) {
                listener.onError(e);
                return;
            }

            bookmarkButton.setEnabled(storage.isMarkable());
            // The bar is mirrored when hasPrevious is false; onTap uses the same flag to choose
            // which edge turns forward.
            seekBar.setScaleX(pageViewer.hasPrevious() ? 1f : -1f);
            seekBar.setEnabled(true);
            verticalSeekBar.setEnabled(true);
            applySystemUi(false);
            updateGuide();
            resumeTimer();
        }

        /**
         * A bar the user is pressing keeps its own position so the update does not fight the drag;
         * the long page index is cast to int.
         */
        @Override
        public void onPageChanged(long page) {
            if (!seekBar.isPressed()) {
                seekBar.setProgress((int) page);
            }
            if (!verticalSeekBar.isPressed()) {
                verticalSeekBar.setProgress((int) page);
            }
            updatePageLabels((int) page);
            updateBookmarkState();
            hideFloatingToolbar();
            resumeTimer();
        }

        @Override
        public void onUserInteraction() {
            applySystemUi(false);
            hideFloatingToolbar();
        }

        /**
         * Example: width 1080 and density 3 give halfWidth 540 and a 192 px margin, so x below 192
         * or above 888 turns the page. A right tap moves +1 when hasPrevious is true and -1 when
         * it is false.
         */
        @Override
        public void onTap(float x, float y) {
            hideFloatingToolbar();
            float density = getResources().getDisplayMetrics().density;
            int halfWidth = getView().getWidth() / 2;
            // Taps near the left or right edge turn the page; elsewhere they toggle the system UI
            boolean control = halfWidth - density * 64f < Math.abs(x - halfWidth);
            if (control) {
                boolean forward = halfWidth < x;
                int distance = forward ^ pageViewer.hasPrevious() ? -1 : 1;
                pageViewer.goToPage(pageViewer.getCurrentPage() + distance, true);
            } else {
                applySystemUi(!isSystemUiVisible());
            }
        }

        @Override
        public void onSpreadChanged(boolean spread) {
            spreadButton.setChecked(spread);
            applySystemUi(false);
        }

        @Override
        public void onReachEnd() {
            listener.onReachEnd();
        }

        /**
         * Max is total minus one so progress runs from 0 to the last page index; the current page
         * is reapplied because changing max can clamp progress.
         */
        @Override
        public void onPageCountChanged(long total, long cached) {
            int page = (int) pageViewer.getCurrentPage();
            seekBar.setMax((int) total - 1);
            seekBar.setProgress(page);
            verticalSeekBar.setMax((int) total - 1);
            verticalSeekBar.setProgress(page);
            updatePageLabels(page);
        }

        private void hideFloatingToolbar() {
            floatingToolbar.setVisibility(View.GONE);
        }
    }

    /**
     * The result arrives as request code 1, which makes the text viewer reload its preferences.
     */
    private class TextHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), TextPreferencesActivity.class);
            startActivityForResult(intent, 1);
        }
    }

    private class BackHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            textViewer.hideMenu();
        }
    }

    private class DefaultListener implements ViewerListener {
        @Override
        public void onReachEnd() {
        }

        @Override
        public void onError(Exception e) {
        }
    }

    /**
     * Cancels a pending re-hide, then adds NavigationFragment to the back stack with this fragment
     * as target under code 0; while it is open applySystemUi does nothing.
     */
    private class NavigationHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            handler.removeCallbacksAndMessages(null);
            Fragment fragment = NavigationFragment.newInstance(pageViewer.getToc(),
                    storage.getBookmarks(), storage.getHighlights(), textViewer != null, storage.isMarkable());
            fragment.setTargetFragment(ViewerFragment.this, 0);
            getFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.mdb_viewer_fadein, R.anim.mdb_viewer_fadeout,
                            R.anim.mdb_viewer_fadein, R.anim.mdb_viewer_fadeout)
                    .add(R.id.inset_frame, fragment)
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * Drags the vertical toolbar sideways: each move shifts translationX opposite to the pointer's
     * y offset from where it went down, and release snaps the offset and saves it.
     */
    private class VerticalToolbarHandler implements View.OnTouchListener {
        int lastY;
        int pointerId;

        @Override
        public boolean onTouch(View view, MotionEvent e) {
            boolean processed = false;
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    pointerId = MotionEventCompat.getPointerId(e, 0);
                    lastY = (int) e.getY();
                    processed = true;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    int index = MotionEventCompat.findPointerIndex(e, pointerId);
                    if (index >= 0) {
                        int y = (int) MotionEventCompat.getY(e, index);
                        view.setTranslationX(view.getTranslationX() - (y - lastY));
                    }
                    break;
                }

                // Example: footer width 1080 and toolbar height 600. An offset below 60 snaps to
                // -240; otherwise, being above -60, it snaps to 240. The case then falls through
                // to default, so release is also reported handled.
                case MotionEvent.ACTION_UP: {
                    int width = footerOverlay.getWidth();
                    int height = view.getHeight();
                    int offset = (int) view.getTranslationX();
                    if (offset < height - width / 2) {
                        offset = (height - width) / 2;
                    } else if (width / 2 - height < offset) {
                        offset = (width - height) / 2;
                    }
                    view.setTranslationX(offset);
                    preferences.edit().putInt("VerticalToolbarOffset", offset).apply();
                }

                default: {
                    processed = true;
                    break;
                }
            }
            return processed;
        }
    }

    /**
     * Moves the toolbar by the pointer's offset from its touch-down point in view coordinates; the
     * view moves with the finger, so that point stays fixed and is not updated.
     */
    private class FloatingToolbarHandler implements View.OnTouchListener {
        private int pointerId;
        private float startX;
        private float startY;

        @Override
        public boolean onTouch(View view, MotionEvent e) {
            boolean processed = false;
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    pointerId = MotionEventCompat.getPointerId(e, 0);
                    startX = e.getX();
                    startY = e.getY();
                    processed = true;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    int index = MotionEventCompat.findPointerIndex(e, pointerId);
                    if (index >= 0) {
                        view.setX(view.getX() + MotionEventCompat.getX(e, index) - startX);
                        view.setY(view.getY() + MotionEventCompat.getY(e, index) - startY);
                        processed = true;
                    }
                    break;
                }

                default: {
                    break;
                }
            }
            return processed;
        }
    }

    /**
     * fromVertical tells the viewer which bar made the move, and a drag hides the header and
     * whichever bar overlay is not in use.
     */
    private class SeekHandler implements SeekBar.OnSeekBarChangeListener {
        boolean fromVertical;

        SeekHandler(boolean fromVertical) {
            this.fromVertical = fromVertical;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                pageViewer.moveToPage(progress, fromVertical);
                setHeaderVisible(false);
                if (seekBar == verticalSeekBar) {
                    setFooterVisible(false);
                } else {
                    setVerticalToolbarVisible(false);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            handler.removeCallbacksAndMessages(null);
        }

        /**
         * Re-hides the system UI one second after the drag ends; a new drag in the meantime
         * cancels it.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    applySystemUi(false);
                }
            }, 1000);
        }
    }

    /**
     * Flips the bookmark for the current location in storage, then updates the button and shows a
     * short toast saying whether it was added or removed.
     */
    private class BookmarkHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            PageLocator locator = pageViewer.getCurrentLocator();
            boolean bookmarked = storage.hasBookmark(locator);
            int message;
            if (bookmarked) {
                storage.removeBookmark(locator);
                message = R.string.mdb_viewer_bookmark_remove;
            } else {
                storage.addBookmark(locator);
                message = R.string.mdb_viewer_bookmark_add;
            }
            bookmarkButton.setChecked(!bookmarked);
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
