package com.talvoro;

/**
 * The host's part: Retrofit picks Android's main-thread callbacks only on a VM named Dalvik, so the
 * Robolectric host names itself so while Retrofit decides, as a phone would.
 */
public class TestMangaBANGApplication extends MangaBANGApplication {

    @Override
    public void onCreate() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
        super.onCreate();
    }
}
