/*
 * Runs the app as a phone would: the manifest's launcher activity first, then each step from the
 * taps property, each followed by a screen report. follow() keeps a stack of activity controllers
 * and drives their lifecycles as the app starts or finishes activities. settle() advances time,
 * draws frames, loads pages into WebViews and runs downloads. The Engine shadow and loadPages
 * together act as the web engine: page text and title are fetched over the network, and
 * javascript: URLs are recorded instead of run. find, tap and followLink act on the top window, a
 * showing dialog or the current activity.
 */
package com.talvoro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubserver.ApiServer;

/**
 * The start command (the host's part): starts the launcher activity that the manifest names, as a phone would,
 * performs the steps given in -Dtaps (space separated: tap:ID, tap:ID@FRACTION of its width, text:WORDS (taps the
 * shown text), link:WORDS (follows the shown page's link), type:ID=TEXT (a search field submits), back,
 * wait:SECONDS), and after each step prints the texts the screen shows, the toasts and the web pages, and saves it
 * as target/screens/NN.png. It plays the system's part too: the activities' lives, the display's frames, the
 * download service and the web engine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = StartApp.Engine.class)
public class StartApp {

    /**
     * Top is the current activity, bottom the launcher; follow() pushes and removes entries.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final SystemDownloads downloads = new SystemDownloads();
    /**
     * The last URL loaded into each WebView, so a page is fetched once per URL change. Weak keys
     * let WebViews that are gone drop out.
     */
    private final Map<WebView, String> pages = new WeakHashMap<>();
    /**
     * Messages gathered during a step, printed with the next screen and then cleared.
     */
    private final List<String> notes = new ArrayList<>();
    /**
     * How many of the application's toasts are already printed, so each toast is printed once.
     */
    private int toasts;
    /**
     * One bitmap reused for every frame, made again only when a window outgrows it.
     */
    private Bitmap frame;

    @Test
    public void start() throws Exception {
        ApiServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a phone's storage is mounted
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher is looked up by class name and built with the launch intent itself, so it
        // sees the same action and categories a phone would send.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        stack.push(Robolectric.buildActivity(cls, launch).setup());
        List<String> steps = new ArrayList<>();
        // A first wait of three seconds lets start-up requests answer; it becomes screen 01.
        steps.add("wait:3");
        // An empty property splits to a single empty string, which is skipped, leaving only the
        // first wait.
        for (String s : System.getProperty("taps", "").trim().split("\\s+")) {
            if (!s.isEmpty()) steps.add(s);
        }
        int n = 0;
        // Picks up activities the launcher started during setup before any step runs.
        follow();
        for (String step : steps) {
            perform(step);
            show(++n, step);
        }
    }

    private void perform(String step) throws Exception {
        // arg is the text after the first colon; "back" gets an empty arg.
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        if (step.startsWith("tap:")) {
            String[] at = arg.split("@");
            View v = find(idView(at[0]));
            if (v == null) throw new AssertionError("no view " + at[0] + " shown");
            if (at.length > 1) touch(v, Float.parseFloat(at[1])); else tap(v);
        } else if (step.startsWith("text:")) {
            View v = find(t -> t instanceof TextView && words(((TextView) t).getText()).equals(arg));
            if (v == null) throw new AssertionError("no text " + arg + " shown");
            tap(v);
        } else if (step.startsWith("link:")) {
            followLink(arg);
        } else if (step.startsWith("type:")) {
            View v = find(idView(arg.substring(0, arg.indexOf('='))));
            String text = arg.substring(arg.indexOf('=') + 1);
            // A SearchView gets its query submitted as if the user pressed search; anything else
            // is treated as an EditText and only receives the text.
            if (v instanceof SearchView) ((SearchView) v).setQuery(text, true); else ((EditText) v).setText(text);
        } else if (step.equals("back")) {
            current().onBackPressed();
        }
        // wait steps settle for their own seconds and every other step for one second. An unknown
        // step does nothing but settle.
        settle(step.startsWith("wait:") ? Double.parseDouble(arg) : 1);
        follow();
    }

    /** A tap is delivered once: to the view when it takes clicks, else to its list row, else to the window. */
    private void tap(View v) {
        if (!v.isEnabled()) {
            notes.add("not enabled: the tap does nothing");
        } else if (v.isClickable()) {
            v.performClick();
        } else if (!tapRow(v)) {
            touchWindow(v);
        }
    }

    /** A finger's tap at the given fraction of the view's width, halfway down. */
    private static void touch(View v, float fx) {
        long t = SystemClock.uptimeMillis();
        // A view 300 px wide touched at 0.25 gets x = 75, halfway down its height.
        float x = v.getWidth() * fx, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is stamped 50 ms after the down, within the platform's tap timeout.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A tap on a view that handles no clicks itself reaches the list row it sits in, as a finger's does. */
    private static boolean tapRow(View v) {
        // Climbs from the view towards the root until it reaches a view whose parent is a list.
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
            // A RecyclerView row takes the tap only if its performClick handles it; otherwise the
            // climb goes on.
            if (row.getParent() instanceof RecyclerView && row.performClick()) return true;
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                // The row's position and adapter id are passed, so the list's OnItemClickListener
                // sees what a real tap would.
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
        // Window coordinates of the view's centre, so the root dispatches the touch to whatever is
        // on top there.
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Starts the activities the app asked for, as the system would: the one covered is paused and stopped. One
     * that finishes is paused, stopped and destroyed, and the one beneath it is restarted and resumed.
     */
    private void follow() throws Exception {
        Intent next;
        // Drains every intent the app started, including ones started by the newly built activity
        // while it settles.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            ComponentName c = next.resolveActivity(current().getPackageManager());
            // Intents that resolve to nothing, or to another package, are only noted; the stack is
            // left as it was.
            if (c == null || !c.getPackageName().equals(current().getPackageName())) {
                notes.add("started outside the app: " + next);
                continue;
            }
            ActivityController<? extends Activity> covered = stack.peek();
            // The covered activity is paused before the new one is created and stopped after, the
            // order the platform uses.
            covered.pause();
            stack.push(Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), next).setup());
            covered.stop();
            settle(1);
        }
        // Iterates over a copy because entries are removed during the loop. Once one entry is left
        // it is never removed, even if finishing.
        for (ActivityController<? extends Activity> a : new ArrayList<>(stack)) {
            if (stack.size() == 1 || !a.get().isFinishing()) continue;
            // Only a finishing top activity brings the one beneath back through restart and
            // resume; one lower in the stack is simply destroyed.
            boolean top = a == stack.peek();
            stack.remove(a);
            if (top) {
                a.pause();
                stack.peek().restart().resume();
                a.stop();
            }
            a.destroy();
        }
    }

    /** Lets the main looper, the network threads and the system's downloads run, drawing frames as a display. */
    private void settle(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Both the current activity's window and the top window are drawn and have their pages
            // loaded; when no dialog shows they are the same view.
            View activity = current().getWindow().getDecorView(), top = root();
            draw(activity);
            loadPages(activity);
            if (top != activity) {
                draw(top);
                loadPages(top);
            }
            // Each round passes the current activity to downloads.startNew.
            downloads.startNew(current());
        } while (System.currentTimeMillis() < end);
    }

    private void draw(View window) {
        // A window not yet measured has nothing to draw.
        if (window.getWidth() == 0 || window.getHeight() == 0) return;
        // The frame is made again only when too small, so a bigger earlier frame is reused for
        // smaller windows.
        if (frame == null || frame.getWidth() < window.getWidth() || frame.getHeight() < window.getHeight()) {
            frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        }
        window.draw(new Canvas(frame));
    }

    private Activity current() {
        return stack.peek().get();
    }

    /** The top window: the current activity's last dialog still showing, or the activity. */
    private View root() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            // Only a showing dialog whose context unwraps to the current activity counts; dialogs
            // of covered activities are passed over.
            if (d.isShowing() && owner(d.getContext()) == current()) return d.getWindow().getDecorView();
        }
        return current().getWindow().getDecorView();
    }

    private static Activity owner(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    private Predicate<View> idView(String idName) {
        int id = current().getResources().getIdentifier(idName, "id", current().getPackageName());
        if (id == 0) id = current().getResources().getIdentifier(idName, "id", "android"); // a dialog's button1, button2
        // A final copy of the id for the lambda. An id of 0 means the name is unknown, and then no
        // view matches.
        int found = id;
        return v -> found != 0 && v.getId() == found;
    }

    /** The first shown view of the top window that matches: one on the screen, else one scrolled away. */
    private View find(Predicate<View> which) {
        // A view on screen wins over one scrolled out of sight; the second pass drops the
        // on-screen condition.
        View v = find(root(), which, true);
        return v != null ? v : find(root(), which, false);
    }

    private static View find(View v, Predicate<View> which, boolean onScreen) {
        // A view that isn't shown cuts off its whole subtree. In the on-screen pass, so does one
        // with no visible area. The parent is tested before its children.
        if (!v.isShown() || onScreen && !v.getGlobalVisibleRect(new Rect())) return null;
        if (which.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), which, onScreen);
            if (found != null) return found;
        }
        return null;
    }

    /** Text as a step names it: with its spaces left out. */
    private static String words(CharSequence text) {
        return text.toString().replaceAll("\\s+", "");
    }

    // ------------------------------------------------------------ the web engine

    /** Robolectric's WebView loads nothing: the engine's part, with the page's title and javascript: URLs. */
    @Implements(WebView.class)
    public static class Engine extends ShadowWebView {
        /**
         * Static, so it collects scripts from every WebView; show() prints and clears it after
         * each step.
         */
        static final List<String> scripts = new ArrayList<>();
        /**
         * Set by loadPages: the fetched page text and its title.
         */
        String page, title;

        @Implementation
        @Override
        protected void loadUrl(String url, Map<String, String> headers) {
            // A javascript: URL is recorded and not passed on, so the last loaded URL stays the
            // page's and loadPages does not fetch the script.
            if (url.startsWith("javascript:")) scripts.add(url); else super.loadUrl(url, headers);
        }

        @Implementation
        @Override
        protected String getTitle() {
            // The title parsed from the page when there is one, else the shadow's own.
            return title != null ? title : super.getTitle();
        }
    }

    /** Fetches the page of each shown WebView whose URL changed and tells its client, as the engine would. */
    private void loadPages(View window) {
        for (View v : all(window, new ArrayList<>())) {
            if (!(v instanceof WebView) || !v.isShown()) continue;
            WebView web = (WebView) v;
            Engine engine = Shadow.extract(web);
            String url = engine.getLastLoadedUrl();
            // Skips WebViews with nothing loaded and ones whose URL was already handled.
            if (url == null || url.equals(pages.get(web))) continue;
            pages.put(web, url);
            // A plain WebViewClient stands in when the app set none, so the callbacks can always
            // be made.
            WebViewClient client = engine.getWebViewClient() != null ? engine.getWebViewClient() : new WebViewClient();
            client.onPageStarted(web, url, null);
            // Cleared first, so a failed fetch leaves no text or title from the last page.
            engine.page = "";
            engine.title = null;
            try (InputStream in = new URL(url).openStream()) {
                engine.page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Takes the first title on a single line; the pattern has no DOTALL, so a title
                // broken over lines isn't found.
                Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(engine.page);
                if (title.find()) engine.title = title.group(1);
            } catch (Exception e) {
                // The failure is kept as the page text, so the screen report shows why the page is
                // empty.
                engine.page = "(" + e + ")";
            }
            // onPageFinished is called even when the fetch failed, as the engine also finishes
            // pages with errors.
            client.onPageFinished(web, url);
        }
    }

    /** Follows the link with those words on the shown page, as a tap would. */
    private void followLink(String words) {
        for (View v : all(root(), new ArrayList<>())) {
            if (!(v instanceof WebView) || !v.isShown()) continue;
            WebView web = (WebView) v;
            Engine engine = Shadow.extract(web);
            for (String[] link : links(engine.page)) {
                if (!words(link[1]).equals(words)) continue;
                // Relative hrefs resolve against the page URL, so "terms.html" on
                // …/home/invitation.html becomes …/home/terms.html.
                String url = URI.create(engine.getLastLoadedUrl()).resolve(link[0]).toString();
                WebViewClient client = engine.getWebViewClient();
                // The client first gets the chance to take the URL; only when it declines does the
                // WebView load it.
                if (client == null || !client.shouldOverrideUrlLoading(web, url)) web.loadUrl(url);
                return;
            }
        }
        throw new AssertionError("no link " + words + " shown");
    }

    private static List<String[]> links(String page) {
        List<String[]> links = new ArrayList<>();
        // Matches only double-quoted hrefs. DOTALL lets link text span lines, and the link text
        // has inner tags stripped.
        Matcher m = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL).matcher(page == null ? "" : page);
        while (m.find()) links.add(new String[] {m.group(1), m.group(2).replaceAll("<[^>]*>", "")});
        return links;
    }

    private static List<View> all(View v, List<View> views) {
        views.add(v);
        // Adds views in pre-order: each view before its children.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), views);
        return views;
    }

    // ------------------------------------------------------------ what the screen shows

    private void show(int n, String step) throws Exception {
        View root = root();
        System.out.println("=== screen " + n + " after " + step + " (" + current().getClass().getSimpleName() + ")");
        printTexts(root);
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Carries on from the count already printed, so each toast shows once across screens.
        for (; toasts < shown.size(); toasts++) {
            // The toast's text is read by reflection from its shadow's "text" field.
            System.out.println("  [toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text") + "]");
        }
        for (String note : notes) System.out.println("  [" + note + "]");
        notes.clear();
        for (String download : downloads.ended) System.out.println("  [download ended: " + download + "]");
        downloads.ended.clear();
        for (String script : Engine.scripts) System.out.println("  [page script, not run: " + script + "]");
        Engine.scripts.clear();
        // At least 1×1, since a bitmap can't be created with a zero side.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // Screen 3 is saved as 03.png; past 99 the name grows to three digits.
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d.png", n)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void printTexts(View v) {
        View area = v instanceof WebView ? (View) v.getParent() : v; // Robolectric's WebView has no size of its own
        if (!v.isShown() || !area.getGlobalVisibleRect(new Rect())) return; // what is on the screen
        String state = (v instanceof Checkable ? (((Checkable) v).isChecked() ? " [on]" : " [off]") : "")
                + (v.isEnabled() || !(v instanceof Checkable || v.isClickable()) ? "" : " [not enabled]");
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText() + state);
        } else if (!state.isEmpty() && v.getId() != View.NO_ID) {
            System.out.println("  [" + v.getResources().getResourceEntryName(v.getId()) + state + "]");
        }
        // Lists print their adapter's row count, which includes rows not on screen.
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            System.out.println("  [" + v.getClass().getSimpleName() + ": " + ((AdapterView<?>) v).getAdapter().getCount() + " rows]");
        }
        if (v instanceof WebView && ((Engine) Shadow.extract(v)).page != null) {
            Engine engine = Shadow.extract(v);
            System.out.println("  [page " + engine.getLastLoadedUrl() + "]");
            // Drops script, style and title blocks and starts a new line before block tags. Then
            // it strips the remaining tags, leaving one printed line per paragraph, heading or
            // list item.
            String text = engine.page.replaceAll("(?s)<(script|style|title)>.*?</\\1>", "")
                    .replaceAll("<(p|h\\d|div|br|li|button)\\b", "\n$0").replaceAll("<[^>]*>", "");
            for (String line : text.split("\n")) if (!line.isBlank()) System.out.println("    " + line.trim());
            for (String[] link : links(engine.page)) System.out.println("    [link " + link[1] + " -> " + link[0] + "]");
        }
        if (v instanceof ViewGroup) {
            // Children are printed after their parent, in drawing order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
