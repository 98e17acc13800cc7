/*
 * Unpacks an EPUB template bundled in the app's assets into the cache directory. It then finds the
 * container file and parses the package document that file names, taking metadata, manifest items
 * and spine pages from that parse. load must run before the getters, loadHtmlAt and getBaseDir
 * return anything but null, because extractEpubBook sets paths and baseDir and the parsers fill
 * the lists. Page HTML is read from files under baseDir through EpubPage.loadHtml.
 */
package com.talvoro.models.epub;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EpubBook {
    private static final String TAG = EpubBook.class.getSimpleName();
    private List<String> paths;
    private EpubOpfParser epubOpfParser;
    private EpubContainerParser containerParser;
    private EpubMetaData metaData;
    private List<EpubItem> files;
    private List<EpubPage> pages;
    private String baseDir;

    /**
     * Takes already-parsed parts and skips extraction, so baseDir stays unset on this instance.
     */
    public EpubBook(EpubMetaData metaData, List<EpubItem> files, List<EpubPage> pages) {
        this.metaData = metaData;
        this.files = files;
        this.pages = pages;
    }

    public EpubBook() {
    }

    public boolean load(Context context) {
        extractEpubBook(context);

        // Only the first path ending in container.xml is parsed. Its full path from
        // EpubContainerParser then picks the package document by suffix match in the second loop.
        for (String filePath : paths) {
            if (filePath.endsWith("container.xml")) {
                containerParser = new EpubContainerParser();
                containerParser.parse(filePath);
                break;
            }
        }

        if (containerParser != null) {
            for (String filePath : paths) {
                if (filePath.endsWith(containerParser.getFullPath())) {
                    epubOpfParser = new EpubOpfParser();
                    epubOpfParser.parse(filePath);
                    break;
                }
            }
        }

        // The parser's lists are taken by reference, so later changes through either object are
        // shared.
        metaData = epubOpfParser.getMetaData();
        files = epubOpfParser.getFiles();
        pages = epubOpfParser.getPages();
        return true;
    }

    private void extractEpubBook(Context context) {
        InputStream inputStream = null;
        ZipInputStream zipInputStream = null;

        paths = new ArrayList<>();
        // Entries are written under cache/epubs/ and keep their archive paths. baseDir points at
        // the item folder inside that tree, which loadHtmlAt and getBaseUrl resolve page paths
        // against.
        final String epubsDir = context.getCacheDir().getAbsolutePath() + File.separator + "epubs" + File.separator;
        baseDir = epubsDir + "item" + File.separator;

        try {
            final AssetManager assetManager = context.getAssets();
            inputStream = assetManager.open("Bundle/Contents/fixedlayout-template.epub");
            File oDir = new File(epubsDir);
            if (!oDir.isDirectory()) {
                oDir.mkdirs();
            }

            zipInputStream = new ZipInputStream(inputStream);
            ZipEntry zipEntry;
            String entryName;
            FileOutputStream fileOutputStream = null;
            // Each entry is streamed in 1024-byte chunks to a file at the same relative path,
            // overwriting any earlier copy. Its path is recorded only after the full write and
            // flush succeed.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                entryName = epubsDir + zipEntry.getName();
                File file = new File(entryName);
                if (!(file.getParentFile()).exists()) {
                    (file.getParentFile()).mkdirs();
                }
                fileOutputStream = new FileOutputStream(entryName, false);
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                try {
                    int readBytes;
                    byte[] byteData = new byte[1024];
                    while ((readBytes = zipInputStream.read(byteData)) != -1) {
                        bufferedOutputStream.write(byteData, 0, readBytes);
                    }
                    bufferedOutputStream.flush();
                    paths.add(entryName);
                } finally {
                    if (bufferedOutputStream != null) {
                        bufferedOutputStream.close();
                    }
                    zipInputStream.closeEntry();
                }
            }
        } catch (Exception e) {
            // A failure is only printed. paths keeps the entries written so far, and load goes on
            // with them.
            e.printStackTrace();
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public EpubMetaData getMetaData() {
        return metaData;
    }

    public List<EpubItem> getFiles() {
        return files;
    }

    public List<EpubPage> getPages() {
        return pages;
    }

    /**
     * index is a spine position, not a manifest index, and a value outside 0..size-1 throws from
     * List.get.
     */
    public String loadHtmlAt(int index) {
        EpubPage page = getPages().get(index);
        Log.d(TAG, "href: " + page.getHref());
        return page.loadHtml(getBaseDir());
    }

    public String getBaseDir() {
        return baseDir;
    }

    public String getBaseUrl() {
        // Returns a file URL to the xhtml folder under baseDir, ending in a separator.
        return "file://" + baseDir + "xhtml/";
    }
}
