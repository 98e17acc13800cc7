package com.talvoro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.ApiServer;

/**
 * The start command (the host's part): starts the launcher activity that the manifest names, as a phone would,
 * performs the steps given in -Dtaps (space separated: tap:ID, tap:ID@FRACTION of its width, type:ID=TEXT (a search field submits), back, wait:SECONDS), and after each step
 * prints the texts the screen shows and saves it as target/screens/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private final Deque<Activity> stack = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        ApiServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone's storage is mounted
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        stack.push(Robolectric.buildActivity(cls, launch).setup().get());
        List<String> steps = new ArrayList<>();
        steps.add("wait:3");
        for (String s : System.getProperty("taps", "").trim().split("\\s+")) {
            if (!s.isEmpty()) steps.add(s);
        }
        int n = 0;
        follow();
        for (String step : steps) {
            perform(step);
            show(++n, step);
        }
    }

    private void perform(String step) throws Exception {
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (step.startsWith("tap:")) {
            String[] at = arg.split("@");
            View v = find(at[0]);
            if (v == null) throw new AssertionError("no view " + at[0]);
            if (at.length > 1) {
                touch(v, Float.parseFloat(at[1]));
            } else if (!v.performClick() && !tapRow(v)) {
                touchWindow(v);
            }
        } else if (step.startsWith("type:")) {
            View v = find(arg.substring(0, arg.indexOf('=')));
            String text = arg.substring(arg.indexOf('=') + 1);
            if (v instanceof SearchView) ((SearchView) v).setQuery(text, true); else ((EditText) v).setText(text);
        } else if (step.equals("back")) {
            current().onBackPressed();
        }
        settle(step.startsWith("wait:") ? Double.parseDouble(arg) : 1);
        follow();
    }

    /** A finger's tap at the given fraction of the view's width, halfway down. */
    private static void touch(View v, float fx) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() * fx, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A tap on a view that handles no clicks itself reaches the list row it sits in, as a finger's does. */
    private static boolean tapRow(View v) {
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof RecyclerView && row.performClick()) return true;
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return true;
            }
        }
        return false;
    }

    /** Otherwise the tap goes to the window at the view's centre, and whatever handles it there takes it. */
    private static void touchWindow(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Starts the activities the app asked for, as the system would, and drops the finished ones. */
    private void follow() throws Exception {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ComponentName c = next.resolveActivity(current().getPackageManager());
            if (c == null || !c.getPackageName().equals(current().getPackageName())) {
                System.out.println("  [started outside the app: " + next + "]");
                continue;
            }
            stack.push(Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), next).setup().get());
            settle(1);
        }
        while (stack.size() > 1 && current().isFinishing()) stack.pop();
    }

    /** Lets the main looper and the network threads run for the given time. */
    private static void settle(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } while (System.currentTimeMillis() < end);
    }

    private Activity current() {
        return stack.peek();
    }

    private View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    private View find(String idName) {
        int id = current().getResources().getIdentifier(idName, "id", current().getPackageName());
        if (id == 0) id = current().getResources().getIdentifier(idName, "id", "android"); // a dialog's button1, button2
        return id == 0 ? null : root().findViewById(id);
    }

    private void show(int n, String step) throws Exception {
        View root = root();
        System.out.println("=== screen " + n + " after " + step + " (" + current().getClass().getSimpleName() + ")");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d.png", n)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            System.out.println("  [" + v.getClass().getSimpleName() + ": " + ((AdapterView<?>) v).getAdapter().getCount() + " rows]");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
