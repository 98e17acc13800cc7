/*
 * Static helpers used across the app: share dialogs, tracking query values, date and string
 * checks, book file paths, and a preference backup that survives a local data reset.
 * showShareDialog lists three fixed packages plus a catch-all row that opens shareToResolvedApps,
 * which lists every app that accepts plain-text sends. saveBackup writes chosen preferences as
 * JSON to getBackupPath, and restoreBackup copies them back only while the local apiKey is empty.
 * resetUserData wipes preferences but keeps a few keys, then saves a backup and calls
 * clearLocalData. The daily video reward counter calls saveBackup after each increment, so the
 * count survives a reset.
 */
package com.talvoro.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.ProgressBar;

import com.talvoro.MangaBANGApplication;
import com.talvoro.R;
import com.talvoro.TimerManager;
import com.talvoro.item.AppItem;
import com.talvoro.item.AppItemAdapter;
import com.talvoro.item.BookItem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Utility {
	
    //共通シェアダイアログ
    public static void showShareDialog(final Context context, final String shareText, final String hashTagText) {
        
    	// Each row is {label, package}. The last row's empty package marks the catch-all entry;
    	// the icon loop and the click handler both depend on it being last and empty.
    	final String[][] mainAppData = {
            {"Twitter", "com.twitter.android"},
            {"LINE", "jp.naver.line.android"},
            {"Gmail", "com.google.android.gm"},
            {"全てのアプリを見る", ""}
        };
    	
        PackageManager pm = context.getPackageManager();
        
        final ArrayList<AppItem> items = new ArrayList<AppItem>();
        for (int i = 0; i < mainAppData.length; i++) {
            Drawable imgDraw = null;
            // The catch-all row gets a null icon. A fixed package that isn't installed still gets
            // a row, with the store icon; clicking it makes startActivity throw, and the store
            // page opens instead.
            if (i < (mainAppData.length-1)) {
                try {
                    imgDraw = pm.getApplicationIcon(mainAppData[i][1]);
                } catch (NameNotFoundException e) {
                    imgDraw = context.getResources().getDrawable(R.drawable.icon_google_play);
                }
            }
            AppItem item = new AppItem(mainAppData[i][0], imgDraw, mainAppData[i][1]);
            items.add(item);
        }
        
        final AppItemAdapter adapter = new AppItemAdapter(context, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("アプリの選択");
        builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The handler reads subtitle as the package name, so the empty package of
                        // the last row selects the catch-all branch below.
                        String packName = items.get(which).subtitle;
                        
                        if (packName.length() > 0) {
                            try {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setPackage(packName);
                                intent.setType("text/plain");
                                // The hashtag is added only when "twitter" occurs after index 0.
                                // For "com.twitter.android" indexOf returns 4, so that row sends
                                // shareText+hashTagText and the others send shareText alone.
                                if (packName.indexOf("twitter") > 0) {
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText+hashTagText);    
                                } else {
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);    
                                }
                                
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                // アプリがない場合はストアを開く
                                Uri uri = Uri.parse("market://details?id=" + packName);
                                Intent i = new Intent("android.intent.action.VIEW", uri);
                                context.startActivity(i);
                            }
                        } else {
                            //その他を選択
                            shareToResolvedApps(context, shareText, hashTagText);
                        }
                        
                        // Dismissal runs after every branch, including after the catch-all dialog
                        // has already been shown.
                        dialog.dismiss();
                    }
                });
        
        AlertDialog alert = builder.create();
        alert.show();
    }
    
	//解決されたIntentからアプリを列挙しつつ、リストで表示
    private static void shareToResolvedApps(final Context context, final String shareText, final String hashTagText) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);    
    
        //対象アプリを照会し、リスト表示。
        List<ResolveInfo> resolveList = pm.queryIntentActivities(intent, 0);
        final ArrayList<AppItem> items = new ArrayList<AppItem>();
        if (resolveList != null) {
            for (ResolveInfo info : resolveList) {
                String label = (String) info.loadLabel(pm);
                Drawable imgDraw = info.loadIcon(pm);
                String packName = info.activityInfo.packageName;
                AppItem item = new AppItem(label, imgDraw, packName);
                items.add(item);
            }
        }
        // String.compareTo orders labels by UTF-16 code unit, case-sensitively, so uppercase
        // labels sort before lowercase ones.
        Collections.sort(items, new Comparator<AppItem>(){
            public int compare(AppItem left, AppItem right)
            {
                return left.label.compareTo(right.label);
            }
         });
    
        final AppItemAdapter adapter = new AppItemAdapter(context, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("アプリの選択");
        builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String packName = items.get(which).subtitle;
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setPackage(packName);
                        intent.setType("text/plain");
                        
                        // Uses the same hashtag rule as showShareDialog. A package found by the
                        // query is expected to be installed, so there is no store fallback here.
                        if (packName.indexOf("twitter") > 0) {
                            intent.putExtra(Intent.EXTRA_TEXT, shareText+hashTagText);    
                        } else {
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);   
                        }
                        context.startActivity(intent);
                        dialog.dismiss();
                    }
                });
    
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /*
     *   トラッキングパラメータを付加したURLを返す
     */
    public static String addTrackingParams(Context context, String url) {
    	Date date = new Date();
    	// Minute precision in the device's default time zone; a new formatter is built per call.
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");    

        // A '?' anywhere after the first character means a query already exists, so "&t=" is
        // appended. The t parameter is always added first, which keeps the later "&" parameters
        // valid, e.g. "page?id=5" becomes
        // "page?id=5&t=<minutes>&app=android&dev=<size>&ver=<version>".
        if (url.indexOf("?") > 0) {
            //パラメータが既にある場合
            url += "&t=" + formatter.format(date);
        } else {
        	url += "?t=" + formatter.format(date);
        }
        url += "&app=android";

        // Small, normal and undefined screen-size buckets count as phone; large and xlarge count
        // as tablet.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
        	url += "&dev=phone";
        }else{
        	url += "&dev=tablet";
        }
        url += "&ver=" + getAppVersionName(context);
        return url;
    }
    
    @SuppressLint("SimpleDateFormat")
	public static Map<String,String> getTrackingParams(Context context) {
        // Holds the same four values addTrackingParams appends, as unencoded map entries, with the
        // same phone/tablet rule.
        Map<String,String> m = new HashMap<String,String>();
    	Date date = new Date();
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");    

        String dev = "tablet";
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
        	dev = "phone";
        }
        
        m.put("t", formatter.format(date));
        m.put("app", "android");
        m.put("dev", dev);
        m.put("ver", getAppVersionName(context));
        return m;
    }
    
	/*
	 * ＊＊ アプリのバージョン名を取得 ＊＊ Return
	 * バージョン名
	 */
    public static String getAppVersionName(Context context) {
        
        PackageManager pm = context.getPackageManager();        
        
        // Stays "" when the package lookup fails, so callers get an empty version and no
        // exception.
        String versionName = "";
        
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }        
    
        return versionName;
    }
    
    /**
     * A parse failure returns the current time instead of null. Callers never get null but cannot
     * tell a failure from a real value.
     */
    public static Date parseDate(String datetimeFormat, String dateStr){
		// The format is built with the device's default locale and time zone.
		SimpleDateFormat fmt = new SimpleDateFormat(datetimeFormat);
		Date date;
		try{
			date = fmt.parse(dateStr);
		}catch (ParseException e){
			e.printStackTrace();
			date = new Date();
		}
		return date;
    }

    
  //与えられた日時を過ぎたの？---------------------------------------------
    public static boolean isPastDateTime(String dateTime) {
        
        // Keeps only the first 19 characters, the "yyyy-MM-ddTHH:mm:ss" part, dropping any
        // fraction or zone suffix. The rest is parsed in the device time zone, so a dropped offset
        // is not applied. Input shorter than 19 characters throws StringIndexOutOfBoundsException.
        String dtStr = dateTime.substring(0, 19);    //タイムゾーンを削除
        
        if (Utility.parseDate("yyyy-MM-dd'T'HH:mm:ss", dtStr).before(new Date())) {
            //過ぎている場合
            return true;
        } else {
            return false;
        }
    }
    
    /*
     * 文字列がnullや""やスペースかを判定する
     */
	public static boolean isBlank(String str) {
		if (str == null) {
			return true;
		}
		if (str.trim().replaceAll("^　|　$", "").isEmpty()) {
			// 空文字の場合
			return true;
		}
		return false;
	}
    
    public static String getBookFilePath(Context context, String bookCode, int volume, int savePlace) {
        
        // Default path under internal files, e.g. bookCode "abc", volume 3 gives
        // <filesDir>/abc/3.zbook. The external path has the same shape under the external files
        // dir.
        String localPath = context.getFilesDir() + "/" + bookCode + "/" + volume + ".zbook";
        String sdcardPath = context.getExternalFilesDir(null) + "/" + bookCode + "/" + volume + ".zbook";
        
        //ＳＤカードが使用できない場合は常に内部のパス
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // 0 follows the "useSDcard" preference (default false, meaning internal), 1 forces
            // internal, 2 forces external, and any other value yields "".
            switch (savePlace) {
            case 0:
                //設定でＳＤカードを使う場合
                SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                
                boolean isChecked = appSharedPrefs.getBoolean("useSDcard", false);
                
                if (isChecked) {
                    localPath = sdcardPath;
                }
                break;
            case 1:
                break;
            case 2:
                localPath = sdcardPath;
                break;
            default:
                localPath = "";
                break;
            }
        }
        return localPath;
    }
    
    /**
     * The dialog is returned unshown, with a bare spinner, a transparent background and no
     * dimming. Callers must check for null, because any RuntimeException during setup gives null.
     */
    public static Dialog createProgressDialog(Context context) { 
        Dialog progressDialog = null;
        try {
        	ProgressBar prog = new ProgressBar(context);
        	progressDialog = new Dialog(context);
        	// requestFeature must come before setContentView, since Android rejects window
        	// features requested after content is set.
        	progressDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE); // タイトルを消す
        	progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        	progressDialog.getWindow().setDimAmount(0.0f); //画面を暗くしない
        	progressDialog.setContentView(prog);	
        } catch (RuntimeException e) {
            progressDialog = null;
        }
         
        return progressDialog; 
    } 
    
    public static void resetUserData(Context context) { 
        
        //メッセージを表示
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("ユーザーデータが見つかりません");
        builder.setMessage("データ引き継ぎが行われた可能性があります。この端末のデータを初期化します。");
        builder.setPositiveButton("OK", null);
        builder.create().show();
            
        // The timer calls bracket the wipe: remaining time is loaded before clear() and saved
        // after the edit is applied.
        TimerManager timerManager = TimerManager.getInstance();
        
        //もとに戻すために残り時間をロード
        timerManager.loadRemainingTime(context);
        
        
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Only the keys read here survive clear(); everything else, including apiKey, is removed.
        String invitationCode = appSharedPrefs.getString("INVITATION_CODE", null);
        boolean medalgivenFlag = appSharedPrefs.getBoolean("welcomeMedalGivenFlag", false);
        String videoRewardDate = appSharedPrefs.getString("VideoRewardDate", null);
        int videoRewardCount = appSharedPrefs.getInt("VideoRewardCount", 0);
        
        SharedPreferences.Editor prefEdit = appSharedPrefs.edit();
        // Editor.clear() is applied before the other edits in the same commit, whatever the call
        // order, so the puts below are kept.
        prefEdit.clear();  //##################　全プリファレンスをクリア　##################
        prefEdit.putBoolean("firstLaunch", false);
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");  
        // Today's date in yyyy/MM/dd, in the device time zone.
        prefEdit.putString("bonusStarDate", sdf.format(new Date()));
        
        if (invitationCode != null) prefEdit.putString("INVITATION_CODE", invitationCode);
        if (medalgivenFlag) prefEdit.putBoolean("welcomeMedalGivenFlag", true);
        // The reward count is restored only together with its date, so a count is never kept
        // without the day it belongs to.
        if (videoRewardDate != null) {
            prefEdit.putString("VideoRewardDate", videoRewardDate);
            prefEdit.putInt("VideoRewardCount", videoRewardCount);
        }
        // apply() updates the in-memory preferences at once, so saveBackup below reads the reset
        // values, including the now-empty apiKey.
        prefEdit.apply();
        
        
        timerManager.saveRemainingTime(context);

        
        //バックアップを保存する
        saveBackup(context);
        
        Utility.clearLocalData(context);
        
      
    } 
    
    public static void clearLocalData(Context context) {
        // Empties four tables, then deletes the app storage tree and both files directories
        // themselves, not just their contents.
        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.openDatabase();
        db.execSQL("DELETE FROM filelist");
        db.execSQL("DELETE FROM t_purchase_history");
        db.execSQL("DELETE FROM t_bookfile");
        db.execSQL("DELETE FROM t_bookmark");
        db.close();
        deleteRecursively(new File(ExStorageUtils.getAppStorageDir()));
        String internalPath = context.getFilesDir() + "/";
        String externalPath = context.getExternalFilesDir(null) + "/";
        deleteRecursively(new File(internalPath));
        deleteRecursively(new File(externalPath));
    }
    
    /**
     * Depth-first: children are deleted before their directory, because File.delete fails on a
     * non-empty directory. Results of delete are ignored.
     */
    private static void deleteRecursively(File f) { 
         if (f.exists()) { 
              if (f.isFile()) { 
                   //ファイルの場合は削除する 
                   f.delete(); 
              } else if (f.isDirectory()) { 
                   //ディレクトリの場合は、中身も削除する 
                   File[] list = f.listFiles(); 
                   for (int i = 0; i < list.length; i++) { 
                        deleteRecursively(list[i]); 
                   } 
                   //ディレクトリも削除する 
                   f.delete(); 
              } 
         } 
    }
    
    //重要な設定をアプリ専用の領域にバックアップ
    
    public static void saveBackup(Context context) {
        
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                
        try {
            
            String recoveryPath = getBackupPath();
            File recoveryFile = new File(recoveryPath);
            // Creates the backup directory if it is missing, before writeFile opens the file.
            recoveryFile.getParentFile().mkdirs();
            
            //ここに保存
            String apiKey = appSharedPrefs.getString("apiKey", "");
            boolean isTweetRecovery = appSharedPrefs.getBoolean("tweetRecovery", false);
            long recoverTimestamp = appSharedPrefs.getLong("recoveryTime", -1);
            int bonusStar = appSharedPrefs.getInt("bonusStar", 0);
            String bonusStarDate = appSharedPrefs.getString("bonusStarDate", "1970/01/01");
            String installDate = appSharedPrefs.getString("installDate", "");
            
            
            // With no stored install date, the first-install time from the package manager is
            // formatted and stored, so later backups reuse the stored value.
            if (installDate.equals("")) {
                //インストール日を取得してみる
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");   
                    installDate = sdf.format(new Date(packageInfo.firstInstallTime));
                    
                    SharedPreferences.Editor prefEdit = appSharedPrefs.edit();
                    prefEdit.putString("installDate", installDate);
                    prefEdit.apply();
                    
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                }
                
            }
            
            // When invitationCode is null, JSONObject.put with a null value removes the key, so
            // the field is left out of the JSON.
            String invitationCode = appSharedPrefs.getString("INVITATION_CODE", null);
            boolean medalgivenFlag = appSharedPrefs.getBoolean("welcomeMedalGivenFlag", false);
            String videoRewardDate = appSharedPrefs.getString("VideoRewardDate", "1970-01-01");
            int videoRewardCount = appSharedPrefs.getInt("VideoRewardCount", 0);

            JSONObject json = new JSONObject();
            json.put("apiKey", apiKey);
            json.put("tweetRecovery", isTweetRecovery);
            json.put("recoveryTime", recoverTimestamp);
            json.put("bonusStar", bonusStar);
            json.put("bonusStarDate", bonusStarDate);
            json.put("installDate", installDate);
            json.put("INVITATION_CODE", invitationCode);
            // The medal flag is written only when true; restoreBackup reads a missing flag as
            // false.
            if (medalgivenFlag) json.put("welcomeMedalGivenFlag", true);
            json.put("VideoRewardDate", videoRewardDate);
            json.put("VideoRewardCount", videoRewardCount);
            // writeFile's result is ignored; a failed write only prints a stack trace.
            writeFile(recoveryPath, json.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        
       
    }
    
    public static void restoreBackup(Context context) {
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            String localApiKey = appSharedPrefs.getString("apiKey", "");
            String recoveryPath = getBackupPath();
            File f = new File(recoveryPath);
            // Restores only when a backup exists and the local apiKey is empty. When both hold,
            // nothing from the local preferences is merged in.
            if (f.exists() && localApiKey.length() == 0) {
                
                //ローカルのデータがない場合だけ復旧
                String jsonStr = Utility.readFile(recoveryPath);
                // If the read fails, readFile returns "" and this constructor throws
                // JSONException. The catch below skips the whole restore, so no preference is
                // written.
                JSONObject recoverJSON = new JSONObject(jsonStr);
                String apiKey = recoverJSON.optString("apiKey");
                boolean isTweetRecovery = recoverJSON.optBoolean("tweetRecovery");
                long recoverTimestamp = recoverJSON.optLong("recoveryTime");
                int bonusStar = recoverJSON.optInt("bonusStar");
                String bonusStarDate = recoverJSON.optString("bonusStarDate");
                String installDate = recoverJSON.optString("installDate");
                // A missing code stays null, and putString with null removes the key, matching a
                // reset that had no code.
                String invitationCode = recoverJSON.optString("INVITATION_CODE", null);
                boolean medalgivenFlag = recoverJSON.optBoolean("welcomeMedalGivenFlag", false);
                String videoRewardDate = recoverJSON.optString("VideoRewardDate", null);
                int videoRewardCount = recoverJSON.optInt("VideoRewardCount", 0);

                SharedPreferences.Editor prefEdit = appSharedPrefs.edit();
                prefEdit.putString("apiKey", apiKey);
                prefEdit.putBoolean("tweetRecovery", isTweetRecovery);
                prefEdit.putLong("recoveryTime", recoverTimestamp);
                prefEdit.putInt("bonusStar", bonusStar);
                prefEdit.putString("bonusStarDate", bonusStarDate);
                prefEdit.putString("installDate", installDate);
                prefEdit.putString("INVITATION_CODE", invitationCode);
                prefEdit.putBoolean("welcomeMedalGivenFlag", medalgivenFlag);
                // VideoRewardDate is null only when the key is absent from the file; the count is
                // then left alone too.
                if (videoRewardDate != null) {
                    prefEdit.putString("VideoRewardDate", videoRewardDate);
                    prefEdit.putInt("VideoRewardCount", videoRewardCount);
                }
                prefEdit.apply();
                
                // The loader runs only when the restored key has non-blank content. A backup
                // written right after resetUserData holds an empty key, so no load happens.
                if (!isBlank(apiKey)) {
                    UserDataLoader udl = new UserDataLoader(context);
                    udl.load();
                }

            } else {
                
                //ｓｐにデータがある場合は、apikeyが存在するかチェックする。存在しているのが正常な状態なので、ロードする。
                if(localApiKey.length() > 0){
                    UserDataLoader udl = new UserDataLoader(context);
                    udl.load();                    
                }
            }
            
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        

    }
    
    public static boolean hasBackup() {
        String recoveryPath = getBackupPath();
        File f = new File(recoveryPath);
        return f.exists();
    }
   
    public static String getBackupPath() {
        // Inside the app's own storage, which other apps cannot read and clearLocalData leaves alone.
        return MangaBANGApplication.getInstance().getDir("backup", Context.MODE_PRIVATE) + "/backup";
    }
    
    /**
     * Overwrites the file with the platform default charset and returns true only after flush and
     * close succeed.
     */
    private static boolean writeFile(String path, String text) {
        FileOutputStream fos;
        OutputStreamWriter writer;
        BufferedWriter bw;
        try {
            fos = new FileOutputStream(path);
            writer = new OutputStreamWriter(fos);
            bw = new BufferedWriter(writer);
            bw.write(text);
            bw.flush();
            bw.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return false;
    }
    
	/**
     * 前回の日付(yyyyMMdd)から+1日経過後の日付より現在の日付が小さければfalseを返す
     * 日付の解析に失敗した場合もfalseを返す
     * @param lastDateStr 前回の日付
     * @param currentDate 現在の日付
     * @return 翌日以降になっていればtrue
     */
	public static boolean isReachedNextDay(String lastDateStr, Date currentDate) {
	    //strをDate型に変換
    	boolean result = false;
    	// A null argument leaves the result false without parsing.
    	if(currentDate != null && lastDateStr != null){
    		try{
		    		// lastDate is midnight of that day in the device time zone, and the calendar
		    		// moves it to the next midnight. With the last day D, 23:59 on D gives false
		    		// and 00:00 on D+1 gives true.
		    		Date  lastDate = new SimpleDateFormat("yyyyMMdd").parse(lastDateStr);
					//前回ログイン情報から+1日の時間におけるDateオブジェクトを取得
					Calendar dayOfPlus1Date = Calendar.getInstance();
					dayOfPlus1Date.setTime(lastDate);
					dayOfPlus1Date.add(Calendar.DAY_OF_MONTH, 1);
					if (currentDate.compareTo(dayOfPlus1Date.getTime()) < 0) {
						result = false;
					}else{
						result = true;
					}
    		}catch (ParseException e){
    			//例外が発生したときは無視します。resultはfalseのままに。
    		}
    	}
		return result;
	}
    
    private static String readFile(String path) {
        FileInputStream fis;
        InputStreamReader reader;
        BufferedReader br;
        try {
            // Appends "\n" after every line, including the last, so line endings are normalised. A
            // read failure returns "", the same as an empty file.
            StringBuffer sb = new StringBuffer();
            fis = new FileInputStream(path);
            reader = new InputStreamReader(fis);
            br = new BufferedReader(reader);
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line + "\n");
            }
            
            br.close();
            return sb.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return "";
    }
    
	public static boolean isNumeric(String strNum) {
		// Optional minus, digits, an optional single dot, then at least one digit. "12", "-3.5"
		// and ".5" match; "5.", "+1", "1e3" and "" do not.
		Pattern pattern = Pattern.compile("^-?\\d*[.]?\\d+$");
		return pattern.matcher(strNum).matches();
	}
    
    public static String getIsoTimestamp(){
    	// ISO-8601 in UTC with milliseconds and a literal Z; Locale.US keeps the digits ASCII.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    	sdf.setTimeZone(TimeZone.getTimeZone("UTC"));				
    	return sdf.format(new Date());
    }
	
    public static String getStoragePath(String fileName) {
        // Relative to the directory ExStorageUtils reports; fileName is joined as given.
        return ExStorageUtils.getAppStorageDir() + File.separator + fileName;
    }
    
    public static File getStorageFile(String fileName) {
        return new File(getStoragePath(fileName));
    }
    
    public static boolean hasStorageFile(String fileName) {
        File f = getStorageFile(fileName);
        return f.exists();
    }
    
    public static String getJstDateString(){

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");   
        // The date is fixed to Tokyo time, whatever the device time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));  
        Date date = new Date();  
        String sdate = sdf.format(date);
        LogUtils.log("Utility", "getJSTYYYYMMDDWithSlash returns " + sdate);
        return sdate;
    }
    
    public static boolean isPositive(int n){
    	// Zero counts as not positive.
    	if (n <= 0) {
			return false;
		} else {
			return true;
		}
    }
    
    public static String buildInquiryText(Context context) {
        
        SharedPreferences appSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The user id comes from the "id" preference; when it is missing, the template leaves a
        // blank line under its heading.
        String userId = appSharedPref.getString("id", "");
        StringBuilder sb = new StringBuilder();
        sb.append("■アプリのバージョン\n");
        sb.append("v"+Utility.getAppVersionName(context)).append("\n\n");
        sb.append("■あなたの使っている端末とOS\n");
        sb.append(android.os.Build.MODEL).append(" / Android ").append(android.os.Build.VERSION.RELEASE).append("\n\n");
        sb.append("■あなたのユーザID\n");
        if (userId.length() > 0) {
            sb.append(userId).append("\n\n");
        } else {
            sb.append("\n\n");
        }
        sb.append("■お問い合わせ内容\n\n\n");
        sb.append("■問題が発生した画面を入力してください(任意)\n\n\n");
        sb.append("■行った操作を入力してください(任意)\n\n\n");
        sb.append("■現象や問題点，不明点を入力してください(任意)\n\n");
        return sb.toString();
        
    }
    
    public static String getFileName(String filePath){
    	// Takes the text after the last '/', e.g. "a/b/c.zbook" gives "c.zbook". With no '/',
    	// lastIndexOf is -1, so the whole string is returned; a trailing '/' gives "".
    	return filePath == null ? null :  filePath.substring(filePath.lastIndexOf("/") + 1);
    }
    
    public static int getMedalType(Context context, BookItem book_item) {
        //無料？スペのみ？プレミアムなし？
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Medal counts default to 0, so a missing preference is treated as having no medals.
        int freeMedalCount = pref.getInt("freeMedalCount", 0);
        int spMedalCount = pref.getInt("spMedalCount", 0);
        
        // Price is checked first, so a free book gives 0 even when medals exist. After that, free
        // medals (1) take priority over SP medals (2), and 3 means neither.
        if (book_item.price == 0) {
        	//無料
        	return 0;
        } else if (freeMedalCount > 0){
        	//無料メダルで読める
        	return 1;
        } else if (spMedalCount > 0 ){
        	//SPメダルで読める
        	return 2;
        } else {
        	//読めない
        	return 3;
        }
    }
    
    public static void incrementVideoRewardCount(Context context, Date now){
        // The day key is yyyy-MM-dd in the device time zone, the same format
        // isVideoRewardLimitReached compares against.
        String dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String videoRewardDate = appSharedPrefs.getString("VideoRewardDate", "1970-01-01");
        int videoRewardCount = appSharedPrefs.getInt("VideoRewardCount", 0);
        // On the same day the count increments; on a new day the date moves and the count restarts
        // at 1, e.g. a stored count of 3 from yesterday becomes 1 today.
        if (videoRewardDate.equals(dateStr)) {
            videoRewardCount++;
        } else {
            videoRewardDate = dateStr;
            videoRewardCount = 1;
        }
        SharedPreferences.Editor edit = appSharedPrefs.edit();
        edit.putString("VideoRewardDate", videoRewardDate);
        edit.putInt("VideoRewardCount", videoRewardCount);
        edit.apply();
        // Backing up after each change keeps the daily count in the file, so resetUserData and
        // restoreBackup cannot reset it.
        Utility.saveBackup(context);
    }
    
    public static boolean isVideoRewardLimitReached(Context context, Date now) {
        String dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
        SharedPreferences appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String videoRewardDate = appSharedPrefs.getString("VideoRewardDate", "1970-01-01");
        int videoRewardCount = appSharedPrefs.getInt("VideoRewardCount", 0);
        // The limit is 3 per day. A stored date other than today means the limit has not been
        // reached, whatever the stored count.
        if (videoRewardDate.equals(dateStr) && videoRewardCount >= 3) {
            return true;
        } else {
            return false;
        }
    }
    
    
}
