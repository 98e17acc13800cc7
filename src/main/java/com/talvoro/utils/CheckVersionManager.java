/*
 * Holds one app-wide flag telling whether the last Siren version check found the installed build
 * current. checkVersion registers a listener: its no-argument a() callback clears the flag, and
 * b(), c() and d() set it. It then configures Japanese text and an alert type per level, and
 * starts an immediate check against a version JSON URL carrying tracking parameters. isUpToDate
 * only reads the flag.
 */
package com.talvoro.utils;

import android.app.Activity;

import com.eggheadgames.siren.ISirenListener;
import com.eggheadgames.siren.Siren;
import com.eggheadgames.siren.SirenAlertType;
import com.eggheadgames.siren.SirenSupportedLocales;
import com.eggheadgames.siren.SirenVersionCheckType;

public class CheckVersionManager {
    private static CheckVersionManager instance = new CheckVersionManager();
    /**
     * Starts true, so isUpToDate reports current until a check calls back otherwise.
     */
    private boolean upToDate = true;

    public static CheckVersionManager getInstance() {
        return instance;
    }

    public void checkVersion(Activity activity) {
        Siren siren = Siren.a(activity);
        siren.a(new ISirenListener() {
            @Override
            public void a(String message) {}

            @Override
            public void a() {
                upToDate = false;
            }

            @Override
            public void b() {
                upToDate = true;
            }

            @Override
            public void c() {
                upToDate = true;
            }

            @Override
            public void d() {
                upToDate = true;
            }

            @Override
            public void a(Exception exception) {
                exception.printStackTrace();
            }
        });
        siren.a(SirenSupportedLocales.JA);
        siren.a(SirenAlertType.FORCE);
        siren.b(SirenAlertType.FORCE);
        siren.c(SirenAlertType.SKIP);
        siren.d(SirenAlertType.NONE);
        siren.e(SirenAlertType.NONE);

        siren.a(activity, SirenVersionCheckType.IMMEDIATELY, getVersionUrl(activity));
    }

    public boolean isUpToDate() {
        return upToDate;
    }

    private String getVersionUrl(Activity activity) {
        final String versionUrl = "https://static.comicapp.example/api/v1/app_version/current_version.json";
        // The tracking parameters are appended by Utility.addTrackingParams before Siren receives
        // the URL.
        return Utility.addTrackingParams(activity, versionUrl);
    }
}
