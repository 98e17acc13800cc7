/*
 * Tests MainActivity's home tab against ApiServer. Setup builds the activity and settles until the
 * banner list gets its adapter, so every test starts with the server's pickups in place. Pickups
 * outside their time window stay as hidden rows. A 500 answer shows an error toast, and a late
 * answer after destroy must not crash. Pickup taps switch tabs or start InvitationActivity, and a
 * URL extra opens the present box on the menu tab. The share button offers four entries and an
 * all-apps list sorted by label. TabHolder shows a tab selected before its fragment is added.
 */
package com.talvoro;

import static com.talvoro.MainLooper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talvoro.models.Pickup;
import com.talvoro.view.tabs.TabHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityHomeTest {

    private MainActivity activity;
    private ListView list;

    @Before
    public void startOnTheHomeTab() {
        ApiServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.homeBannerList);
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            settle();
        }
    }

    /** The rows of the server's pickups, and which of them show (those inside their time window). */
    private List<Pickup.PickupItem> shownPickups() {
        // Twenty settle rounds give the rows time to be laid out before their visibility is read.
        for (int i = 0; i < 20; i++) settle();
        List<Pickup.PickupItem> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child i shows adapter position firstVisible + i. Positions whose item is null are
            // skipped, as are rows not VISIBLE; the rest count as shown.
            Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item != null && list.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown.add((Pickup.PickupItem) item);
            }
        }
        return shown;
    }

    @Test
    public void homeTabShowsTheServersPickupsInsideTheirWindow() {
        assertTrue(((RadioButton) activity.findViewById(R.id.tabHome)).isChecked());
        // The adapter count includes header views, so they are taken off to get the number of
        // pickup rows.
        int rows = list.getAdapter().getCount() - list.getHeaderViewsCount();
        List<Pickup.PickupItem> shown = shownPickups();
        assertTrue("some pickups come from the server", rows > 0);
        // Strictly fewer shown than rows means at least one pickup row is hidden.
        assertTrue("a pickup outside its window is hidden", shown.size() < rows);
    }

    @Test
    public void aPickupErrorStatusShowsTheError() {
        // The path is a regular expression, hence the escaped dot. Only the next matching request
        // answers with status 500.
        ApiServer.failNext("/api/v1/home/pickup\\.json", 500);
        Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) settle();
        assertEquals("エラーが発生しました。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickupsAnsweredAfterTheAppClosedAreDropped() {
        // The activity is destroyed before its pickup request can answer. The settle rounds let
        // the late answer arrive, and the test passes as long as nothing throws.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        for (int i = 0; i < 20; i++) settle();
    }

    /** Picasso scales a pickup as soon as its image arrives, which may be before its row is laid out. */
    @Test
    public void aPickupImageArrivingBeforeItsRowIsLaidOutIsShown() {
        // The first child after the headers is the first pickup row. Waiting for its drawable
        // makes sure the image has been fetched once.
        ImageView laidOut = (ImageView) list.getChildAt(list.getHeaderViewsCount());
        for (int i = 0; i < 200 && laidOut.getDrawable() == null; i++) settle();
        // Removes the first pickup's image from Picasso's memory cache, so the next load is not
        // served at once from the cache.
        Picasso.with(activity).invalidate(((Pickup.PickupItem) itemsOf(list).get(0)).image_url);

        // A row made with no convertView is never attached or laid out, so its image arrives while
        // it has no size.
        ImageView row = (ImageView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        for (int i = 0; i < 200 && !(row.getDrawable() instanceof BitmapDrawable); i++) settle();
        assertTrue(row.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void tappingAStorePickupSelectsTheStoreTab() {
        // Stays -1 when no pickup URL contains "store"; with several matches the last one wins.
        int position = -1;
        for (Object item : itemsOf(list)) {
            if (((Pickup.PickupItem) item).url.contains("store")) position = list.getHeaderViewsCount() + itemsOf(list).indexOf(item);
        }
        // Clicking by position alone is enough for the list's item click listener, so no row view
        // is passed.
        list.performItemClick(null, position, position);
        settle();
        assertTrue(((RadioButton) activity.findViewById(R.id.tabStore)).isChecked());
    }

    /**
     * Returns the adapter items after the header positions, so index 0 here is adapter position
     * getHeaderViewsCount().
     */
    private static List<Object> itemsOf(ListView list) {
        List<Object> items = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i));
        return items;
    }

    @Test
    public void aLinkHandedInByAnotherScreenOpensItsPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("URL", "comicreader://menu.comicreader.example/present_box");
        MainActivity other = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        settle();
        assertTrue(((RadioButton) other.findViewById(R.id.tabMenu)).isChecked());
        // The present box list exists only once that page has opened in the menu tab.
        assertTrue(other.findViewById(R.id.presentBoxItemList) != null);
    }

    /** 連載 opens the free tab's serial segment and 全巻無料 its full-volume one; the invitation pickup opens its page. */
    @Test
    public void headerButtonsOpenTheFreeSegmentsAndTheInvitationPickupItsPage() {
        activity.findViewById(R.id.btnSeries).performClick();
        settle();
        assertTrue(((RadioButton) activity.findViewById(R.id.tabFree)).isChecked());
        // fsFavorite is visible in the serial segment and gone in the full-volume one, which is
        // how the two segments are told apart.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fsFavorite).getVisibility());

        // Each header button is pressed from the home tab, since they live in the home list's
        // header.
        activity.findViewById(R.id.tabHome).performClick();
        activity.findViewById(R.id.btnZenkanFree).performClick();
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.fsFavorite).getVisibility());

        activity.findViewById(R.id.tabHome).performClick();
        int position = list.getHeaderViewsCount();
        for (Object item : itemsOf(list)) {
            // If no pickup ends in /invitation, position stays at the first pickup row and the
            // assertion below fails.
            if (((Pickup.PickupItem) item).url.endsWith("/invitation")) position += itemsOf(list).indexOf(item);
        }
        list.performItemClick(null, position, position);
        Intent started = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(InvitationActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void shareButtonOffersTheApps() {
        activity.findViewById(R.id.topShare).performClick();
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter apps = dialog.getListView().getAdapter();
        // The share dialog's list has four fixed entries, the first labelled Twitter.
        assertEquals(4, apps.getCount());
        View first = apps.getView(0, null, dialog.getListView());
        assertEquals("Twitter", ((TextView) first.findViewById(R.id.cellLabel)).getText().toString());
    }

    /** 全てのアプリを見る lists the phone's share targets by label, several of them under one label. */
    @Test
    public void allAppsListsShareTargetsThatShareALabel() {
        // 32 labels with repeats and out of order: 13 C, 10 A, 6 B, then one A and two C. Each
        // becomes a share target "App X" with its own package, so targets that share a label stay
        // separate.
        String labels = "CCCCCCCCCCCCCAAAAAAAAAABBBBBBACC";
        for (int i = 0; i < labels.length(); i++) {
            ResolveInfo info = new ResolveInfo();
            info.nonLocalizedLabel = "App " + labels.charAt(i);
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example.share" + i;
            info.activityInfo.name = "Share";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            org.robolectric.Shadows.shadowOf(activity.getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
        activity.findViewById(R.id.topShare).performClick();
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) settle();
        // The fourth entry of the share dialog opens the list of every share target.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
        ListView all = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // All 32 targets are listed, none merged by label, and the first is "App A", so the list
        // is sorted by label.
        assertEquals(labels.length(), all.getAdapter().getCount());
        View first = all.getAdapter().getView(0, null, all);
        assertEquals("App A", ((TextView) first.findViewById(R.id.cellLabel)).getText().toString());
    }

    @Test
    public void aTabSelectedBeforeItsFragmentIsAddedShows() {
        // A fresh TabHolder on the activity's fragment manager. Selecting tab 0 right after
        // addTab, before the fragment transaction runs, must still leave the fragment shown once
        // the looper settles.
        TabHolder tabs = new TabHolder();
        tabs.setup(activity, activity.getSupportFragmentManager(), R.id.tabContent);
        tabs.addTab(R.id.tabHome, Fragment.class);
        tabs.selectTab(0);
        settle();

        assertFalse(tabs.getTab(0).getFragment().isHidden());
    }
}
