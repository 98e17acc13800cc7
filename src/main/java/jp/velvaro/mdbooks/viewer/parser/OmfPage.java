/*
 * Describes one linear spine page of a fixed-layout book. It holds the page's manifest item and
 * optional fallback, its place in the page list and spread, the image path OmfParser resolves for
 * it, and its size as set by callers. Manifest hrefs are turned into archive paths relative to the
 * package document's directory. These paths are computed lazily and cached.
 */
package jp.velvaro.mdbooks.viewer.parser;

import java.io.Serializable;

import jp.velvaro.mdbooks.viewer.parser.EpubPackage.Manifest;

import org.apache.commons.io.FilenameUtils;

public class OmfPage implements Serializable
{

    int index;

    int spreadIndex;

    PageSpread spread;

    /**
     * Null until resolved; an empty string when no image was found; otherwise the archive path of
     * the page's image.
     */
    String resolvedPath;

    Manifest.Item pageItem;

    Manifest.Item fallbackItem;

    int width;

    int height;

    private String cachedPath;

    private String cachedFallbackPath;

    private final String baseHref;

    OmfPage(String baseHref)
    {
        this.baseHref = baseHref;
    }

    private String resolvePath(String relativePath)
    {
        // For example, with baseHref "OEBPS/content.opf" and href "images/p1.xhtml", getFullPath
        // gives "OEBPS/" and concat gives "OEBPS/images/p1.xhtml" on a system that uses "/"
        // separators.
        return FilenameUtils.concat(FilenameUtils.getFullPath(baseHref), relativePath);
    }

    String getPath()
    {
        if (cachedPath != null)
        {
            return cachedPath;
        }
        // pageItem must be set before this is called, which OmfParser does while building pages.
        cachedPath = resolvePath(pageItem.href);
        return cachedPath;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    // whether a page with the given spread can follow this page in the same spread
    boolean fitsSpread(PageSpread target, boolean leftToRight)
    {
        // LEFT pairs only with a following RIGHT in left-to-right books, and RIGHT only with a
        // following LEFT in right-to-left ones. Because the second page's own side never pairs
        // again, a spread holds at most two pages.
        switch (spread)
        {
            case LEFT:
                return leftToRight && target == PageSpread.RIGHT;
            case RIGHT:
                return !leftToRight && target == PageSpread.LEFT;
            default:
                return false;
        }
    }


    String getFallbackPath()
    {
        if (cachedFallbackPath != null)
        {
            return cachedFallbackPath;
        }
        // Callers call this only when fallbackItem is non-null.
        cachedFallbackPath = resolvePath(fallbackItem.href);
        return cachedFallbackPath;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }

    public int getIndex()
    {
        return index;
    }

    public int getSpreadIndex()
    {
        return spreadIndex;
    }

    public PageSpread getSpread()
    {
        return spread;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }
}
