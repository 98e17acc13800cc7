/*
 * Reads the archive's "mimetype" entry once and keeps its exact text for the EPUB check.
 */
package jp.velvaro.mdbooks.viewer.parser;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class MimetypeParser extends AbstractParser
{

    private String mimetype;

    @Override
    protected boolean parse() throws Exception
    {
        // true only on the call that actually reads the mimetype
        if (mimetype != null)
        {
            return false;
        }
        InputStream stream = source.getItemStream("mimetype");
        if (stream == null)
        {
            return false;
        }
        mimetype = IOUtils.toString(stream);
        return true;
    }

    public boolean isEpub()
    {
        // The whole entry text must match, so extra characters such as a trailing newline make
        // this false.
        return StringUtils.equals(mimetype, "application/epub+zip");
    }
}
