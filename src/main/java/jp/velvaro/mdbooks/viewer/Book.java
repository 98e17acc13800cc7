/*
 * The viewer asks a book for a content reader, a storage and a time meter. Book is Serializable,
 * so it can be passed between components, and createContentReader throws IOException when the
 * content cannot be opened.
 */
package jp.velvaro.mdbooks.viewer;

import java.io.IOException;
import java.io.Serializable;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.time.TimeConsumer;

/**
 * A book the viewer opens: its content, its storage and its optional time meter.
 */
public interface Book extends Serializable {

    ContentReader createContentReader() throws IOException;

    Storage createStorage();

    TimeConsumer createTimeConsumer();
}
