/*
 * Prepares each test's application before its real setup runs. It initializes Retrofit's Platform
 * class under a temporary VM name, then drains work that an earlier test left on the main looper,
 * and only then calls super.onCreate.
 */
package com.talvoro;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, for each test's new application: Retrofit picks Android's main-thread callbacks
 * only on a VM named Dalvik, so the Robolectric host names itself so while Retrofit decides, as a
 * phone would; and what an earlier test's requests answer late is dropped, as the end of that
 * test's process would drop it.
 */
public class TestMangaBANGApplication extends MangaBANGApplication {

    @Override
    public void onCreate() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // Loading with initialize set to true runs the class's static setup now, while the
            // property holds the temporary name; the finally block puts the old name back even on
            // failure.
            Class.forName("retrofit2.Platform", true, getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        dropLateAnswers();
        super.onCreate();
    }

    private void dropLateAnswers() {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && requestsInFlight()) {
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        // A failing task aborts idle, so idling is retried up to 100 times; the first idle that
        // finishes returns.
        for (int i = 0; i < 100; i++) {
            try {
                shadowOf(getMainLooper()).idle();
                return;
            } catch (RuntimeException lateAnswerOfAnEarlierTest) {
                // its fragment is gone: dropped
            }
        }
    }

    private static boolean requestsInFlight() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("OkHttp http")) return true;
        }
        return false;
    }
}
