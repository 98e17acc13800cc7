// Stand-in for the Siren library: it fetches the version JSON at the URL it is given and tells its
// listener whether the installed version needs an update. The JSON maps the package name to
// {"minVersionName": "1.2.3"} and/or {"minVersionCode": 12}. An update of alert type FORCE or SKIP
// is announced in a plain dialog (FORCE: update only; SKIP: update, later, skip this version)
// whose answer goes to the listener; update opens the store page.
package com.eggheadgames.siren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Siren {
    private static Siren instance;

    private final Context context;
    private ISirenListener listener;
    // By the part of the version that differs: major, minor, patch, revision, version code.
    private final SirenAlertType[] alertTypes = {
            SirenAlertType.FORCE, SirenAlertType.FORCE, SirenAlertType.FORCE, SirenAlertType.FORCE, SirenAlertType.FORCE
    };

    private Siren(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Siren a(Context context) {
        if (instance == null) {
            instance = new Siren(context);
        }
        return instance;
    }

    public void a(ISirenListener listener) {
        this.listener = listener;
    }

    /** The language of the update texts; this stand-in's texts are Japanese. */
    public void a(SirenSupportedLocales locale) {
    }

    public void a(SirenAlertType type) {
        alertTypes[0] = type;
    }

    public void b(SirenAlertType type) {
        alertTypes[1] = type;
    }

    public void c(SirenAlertType type) {
        alertTypes[2] = type;
    }

    public void d(SirenAlertType type) {
        alertTypes[3] = type;
    }

    public void e(SirenAlertType type) {
        alertTypes[4] = type;
    }

    /** Fetches the JSON on a worker thread and answers the listener on the main thread. */
    public void a(final Activity activity, SirenVersionCheckType checkType, final String versionUrl) {
        // checkType is ignored, so every call checks at once; the Siren library can also defer a
        // check to a daily or weekly schedule.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String json = fetch(versionUrl);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                check(activity, json);
                            } catch (Exception e) {
                                fail(e);
                            }
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fail(e);
                        }
                    });
                }
            }
        }).start();
    }

    private static String fetch(String versionUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(versionUrl).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode() + " for " + versionUrl);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private void check(Activity activity, String json) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        JSONObject required = new JSONObject(json).getJSONObject(context.getPackageName());

        String minVersionName = required.optString("minVersionName", null);
        if (minVersionName != null) {
            int part = newerPart(minVersionName, info.versionName == null ? "" : info.versionName);
            if (part >= 0) {
                announce(activity, alertTypes[Math.min(part, 3)], minVersionName);
                return;
            }
        }
        if (required.has("minVersionCode") && required.getInt("minVersionCode") > info.versionCode) {
            announce(activity, alertTypes[4], String.valueOf(required.getInt("minVersionCode")));
        }
    }

    /** The index of the first dotted part where required is higher than installed, or -1. */
    private static int newerPart(String required, String installed) {
        String[] req = required.split("\\.");
        String[] ins = installed.split("\\.");
        for (int i = 0; i < req.length; i++) {
            int r = number(req[i]);
            int n = i < ins.length ? number(ins[i]) : 0;
            if (r != n) {
                return r > n ? i : -1;
            }
        }
        return -1;
    }

    private static int number(String part) {
        String digits = part.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private void announce(final Activity activity, SirenAlertType type, final String version) {
        final android.content.SharedPreferences skipped = context.getSharedPreferences("siren", Context.MODE_PRIVATE);
        if (listener == null || (type == SirenAlertType.SKIP && version.equals(skipped.getString("skippedVersion", null)))) {
            return;
        }
        if (type == SirenAlertType.NONE) {
            listener.a("Version " + version + " is available");
            return;
        }
        listener.a();
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle("アップデート")
                .setMessage("新しいバージョン " + version + " があります。").setCancelable(false)
                .setPositiveButton("アップデート", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        listener.b();
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                });
        if (type == SirenAlertType.SKIP) {
            dialog.setNeutralButton("後で", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    listener.d();
                }
            }).setNegativeButton("スキップ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    skipped.edit().putString("skippedVersion", version).apply();
                    listener.c();
                }
            });
        }
        dialog.show();
    }

    private void fail(Exception e) {
        if (listener != null) {
            listener.a(e);
        }
    }
}
