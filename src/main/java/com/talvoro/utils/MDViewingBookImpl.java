/*
 * Adapts a stored book file to the mdbooks viewer. The viewer asks this BaseBook for a
 * ContentReader over the file, opened with the book key. It also asks for a Storage tied to the
 * book id, which is the full or the trial kind depending on fullVersion.
 */
package com.talvoro.utils;

import android.support.annotation.NonNull;

import com.talvoro.models.BookStorage;
import com.talvoro.models.TrialBookStorage;

import java.io.File;
import java.io.IOException;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.io.ContentReaderFactory;
import jp.velvaro.mdbooks.viewer.BaseBook;
import jp.velvaro.mdbooks.viewer.model.Storage;

public class MDViewingBookImpl extends BaseBook {

    private String bookId;

    private byte[] key;

    private String filePath;

    /**
     * Defaults to true, so the three-argument constructor always yields full-version storage.
     */
    private boolean fullVersion = true;

    public MDViewingBookImpl(String bookId, byte[] key, String filePath) {
        this.bookId = bookId;
        // The array is kept by reference, so later changes by the caller affect readers created
        // afterwards.
        this.key = key;
        this.filePath = filePath;
    }

    public MDViewingBookImpl(String bookId, byte[] key, String filePath, boolean fullVersion) {
        this.bookId = bookId;
        this.key = key;
        this.filePath = filePath;
        this.fullVersion = fullVersion;
    }

    /**
     * ContentReaderを生成して返す
     *
     * @return ContentReader
     */
    @Override
    @NonNull
    public ContentReader createContentReader() throws IOException {
        ContentReader contentReader = null;
        File file = new File(filePath);
        try {
            contentReader = ContentReaderFactory.createReader(file, key);
        } catch (IOException e) {
            // The trace is printed and the same exception is rethrown, so the viewer still sees
            // the failure.
            e.printStackTrace();
            throw e;
        }
        LogUtils.log("MDViewingBookImpl", "--- leaving createContentReader");
        return contentReader;
    }

    @Override
    @NonNull
    public Storage createStorage() {
        return fullVersion ? new BookStorage(bookId) : new TrialBookStorage(bookId);
    }
}
