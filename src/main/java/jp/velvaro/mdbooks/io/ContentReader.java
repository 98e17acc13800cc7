/*
 * Contract the viewer uses to read a book's content. Items are looked up by their path inside the
 * content, and close releases the underlying source once reading ends.
 */
package jp.velvaro.mdbooks.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the items of a book's content by their paths.
 */
public interface ContentReader {

    /**
     * @param path item path inside the content
     * @return the item's whole data, or null while the item is not available
     */
    InputStream getItemStream(String path);

    boolean containsItem(String path);

    /**
     * @return true once the whole content is available
     */
    boolean isCompletion();

    void close() throws IOException;
}
