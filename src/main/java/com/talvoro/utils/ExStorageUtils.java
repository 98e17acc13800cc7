/*
 * Manages folders named after the app package in the device's public external storage. The two
 * getters create the app folder and its "browsing" child and return their paths; if a plain file
 * sits at that path, they replace it with a directory. deleteNumberedFiles clears matching files
 * from the app folder's top level. deleteRecursively removes every file below a given path.
 */
package com.talvoro.utils;

import android.os.Environment;

import com.talvoro.MangaBANGApplication;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class ExStorageUtils {
    public static void deleteNumberedFiles(){
        String storagePath = getAppStorageDir();
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Pattern.matches needs the whole name to match, so "page-12" is deleted but
                // "page-12.jpg" and "page12" are not.
                return  Pattern.matches(".*\\-[0-9]+" , name);
            }
        };
        File dir = new File(storagePath);
        File[] files = dir.listFiles(filter);
        // listFiles returns null when the path is not a readable directory, in which case nothing
        // is deleted.
        if(files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Returns only regular files, depth first, and leaves directories out. An empty or unreadable
     * folder gives null rather than an empty array, so callers must check for null.
     */
    private static File[] listFilesRecursively(File dir) {
        List<File> fileList = new ArrayList<File>();
        File[] filesNow = dir.listFiles();
        if(filesNow == null || filesNow.length <= 0){
            return null;
        }
        for (File file : filesNow) {
            if (file.isFile()) {
                fileList.add(file);
            } else {
                File[] hierarchyFiles = listFilesRecursively(file);
                if(hierarchyFiles != null) {
                    fileList.addAll(new ArrayList<File>(Arrays.asList(hierarchyFiles)));
                }
            }
        }
        return fileList.toArray(new File[0]);
    }

    public static void deleteRecursively(String deletingDirPath){
        LogUtils.log("ExStorageUtils", "=== entering deleteRecursivelyBrowsingDir");
        File browsingDir = new File(deletingDirPath);
        File[] files = listFilesRecursively(browsingDir);
        if(files != null && files.length > 0){
            // Directories never appear in the list, so the folder tree itself remains after its
            // files are deleted.
            for(int i = files.length - 1; i >= 0; i--){
                LogUtils.log("ExStorageUtils", "deleting file name == " + files[i].getName());
                files[i].delete();
            }
        }
        LogUtils.log("ExStorageUtils", "--- leaving deleteRecursivelyBrowsingDir");
    }

    static public String getAppStorageDir(){
        File publicDir = Environment.getExternalStoragePublicDirectory(MangaBANGApplication.getInstance().getPackageName());
        String dir = publicDir.getPath();
        File fileObj = new File(dir);
        if(fileObj.exists()){
            if(fileObj.isDirectory()){
                // do nothing.
            }
            else{
                // The stray file is removed first because mkdir fails while anything exists at the
                // path.
                fileObj.delete();
                fileObj.mkdir();
            }
        }
        else{
            fileObj.mkdir();
        }

        return dir;
    }

    static public String getBrowsingDir(){
        String browsingDir = Environment.getExternalStoragePublicDirectory(MangaBANGApplication.getInstance().getPackageName()).getPath()
                + File.separator + "browsing";
        File fileObj = new File(browsingDir);
        if(fileObj.exists()){
            if(fileObj.isDirectory()){
                // do nothing.
            }
            else{
                fileObj.delete();
                fileObj.mkdir();
            }
        }
        else{
            // mkdir creates only the last level, so this relies on the app folder already
            // existing, which getAppStorageDir ensures.
            fileObj.mkdir();
        }
        return browsingDir;
    }
}
