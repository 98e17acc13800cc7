/*
 * Describes a book by a file path and a key and gives a viewer what it needs to read it: a content
 * reader built from that file and key, a new BaseStorage on each call, and no time consumer.
 */
package jp.velvaro.mdbooks.viewer;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.io.ContentReaderFactory;
import jp.velvaro.mdbooks.viewer.model.BaseStorage;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.time.TimeConsumer;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Base book implementation.
 */
@Keep
@KeepPublicProtectedClassMembers
public class BaseBook implements Serializable, Book {

    protected String path;
    /**
     * Passed with the file to ContentReaderFactory; this class does not read the key itself.
     */
    protected byte[] key;

    public BaseBook() {
    }

    public BaseBook(String path, byte[] key) {
        this.path = path;
        this.key = key;
    }

    @NonNull
    @Override
    public ContentReader createContentReader() throws IOException {
        // With the no-argument constructor path stays null, and new File(null) throws
        // NullPointerException before any reader is made.
        return ContentReaderFactory.createReader(new File(path), key);
    }

    @NonNull
    @Override
    public Storage createStorage() {
        return new BaseStorage();
    }

    @Nullable
    @Override
    public TimeConsumer createTimeConsumer() {
        return null;
    }
}
