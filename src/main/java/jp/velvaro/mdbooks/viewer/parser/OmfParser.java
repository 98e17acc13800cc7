/*
 * Turns the package that EpubParser loaded into an ordered list of pages and two-page spreads for
 * a fixed-layout book. It then resolves each page to an image entry in the source as entries
 * become available. parse() compiles the image XPath, builds the pages once, and moves
 * checkedCount forward from where the last call stopped. Pages at or past checkedCount are not yet
 * final. onError reports that progress to the listener. The table of contents maps navigation
 * links to page indices and is cached once the navigation document could be read.
 */
package jp.velvaro.mdbooks.viewer.parser;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import jp.velvaro.mdbooks.viewer.model.BasePageLocator;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.parser.EpubPackage.Manifest.Item;
import jp.velvaro.mdbooks.viewer.parser.EpubPackage.Spine.ItemRef;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OmfParser extends AbstractParser implements Serializable
{

    /**
     * Holds only linear spine entries, in spine order, so each page's index equals its position
     * here.
     */
    private List<OmfPage> pages;

    /**
     * Consecutive pages grouped by fitsSpread, one or two pages each.
     */
    private List<List<OmfPage>> spreads;

    /**
     * The number of leading pages whose resolvedPath is final and whose image, if any, is present
     * in the source.
     */
    private int checkedCount;

    private ArrayList<PageLocator> tableOfContents;

    private transient Listener listener;

    private transient XPathExpression hrefExpression;

    /**
     * Stays -1 until the first error and afterwards holds the checkedCount last reported.
     */
    private int lastErrorIndex = -1;

    private EpubParser epubParser;

    public OmfParser(EpubParser epubParser)
    {
        this.epubParser = epubParser;
    }

    /**
     * Parses a page document and takes the first image href or img src, in document order,
     * resolved against the page's directory. It returns null when the stream is missing, nothing
     * matches or the parse throws.
     */
    private String findImageHref(String path)
    {
        String href = null;
        InputStream stream = source.getItemStream(path);
        if (stream != null)
        {
            try
            {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
                Document doc = builder.parse(stream);
                String found = hrefExpression.evaluate(doc);
                if (StringUtils.isNotEmpty(found))
                {
                    href = resolvePath(path, found);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return href;
    }

    private String resolvePath(String rootPath, String href)
    {
        return FilenameUtils.concat(FilenameUtils.getFullPath(rootPath), href);
    }

    private PageSpread parseSpread(ItemRef itemRef)
    {
        if (itemRef.properties == null)
        {
            return PageSpread.DEFAULT;
        }

        // Splits on single spaces, and the first recognized token wins. For example,
        // "rendition:page-spread-center page-spread-left" gives CENTER.
        for (String property : itemRef.properties.split(" "))
        {
            if (0 == property.compareTo("page-spread-left"))
            {
                return PageSpread.LEFT;
            }
            else if (0 == property.compareTo("page-spread-right"))
            {
                return PageSpread.RIGHT;
            }
            else if (0 == property.compareTo("rendition:page-spread-center"))
            {
                return PageSpread.CENTER;
            }
        }

        return PageSpread.DEFAULT;
    }

    private boolean isImage(Item item)
    {
        // SVG items are not taken as direct images, so an SVG page goes through findImageHref,
        // which looks for an image reference inside it.
        return item != null
                && StringUtils.startsWith(item.mediaType, "image/")
                && !StringUtils.endsWith(item.mediaType, "/svg+xml");
    }

    private boolean buildPages()
    {
        if (pages != null)
        {
            return true;
        }

        List<Item> itemList = this.epubParser.packageDocument.manifest.items;
        Map<String, Item> items = new HashMap<String, Item>(itemList.size());
        for (Item item : itemList)
        {
            // With duplicate ids, the last item wins.
            items.put(item.id, item);
        }

        List<ItemRef> itemRefList = this.epubParser.packageDocument.spine.itemRefs;
        List<OmfPage> spread = null;
        pages = new ArrayList<OmfPage>(itemRefList.size());
        spreads = new ArrayList<List<OmfPage>>(itemRefList.size());
        for (ItemRef itemRef : itemRefList)
        {
            // Non-linear entries get no page index and no spread.
            if (!itemRef.linear)
            {
                continue;
            }

            OmfPage page = new OmfPage(this.epubParser.rootFilePath);
            page.spread = parseSpread(itemRef);
            page.pageItem = items.get(itemRef.idref);
            // The fallback id may name no item, which leaves fallbackItem null.
            page.fallbackItem = items.get(page.pageItem.fallback);

            // Image items are resolved here at once; other pages keep a null path until
            // resolvePageSources reads their documents.
            if (isImage(page.pageItem))
            {
                page.resolvedPath = page.getPath();
            }
            else if (isImage(page.fallbackItem))
            {
                page.resolvedPath = page.getFallbackPath();
            }

            // A new spread starts at the first page or when the current spread's last page cannot
            // pair. For example, left-to-right pages LEFT, RIGHT, LEFT give the spreads [LEFT,
            // RIGHT] and [LEFT].
            if (spread == null || !spread.get(spread.size() - 1)
                    .fitsSpread(page.spread, this.epubParser.leftToRight))
            {
                spread = new ArrayList<OmfPage>(2);
                spreads.add(spread);
            }
            pages.add(page);
            spread.add(page);
            page.index = pages.size() - 1;
            page.spreadIndex = spreads.size() - 1;
        }

        return true;
    }

    private boolean resolvePageSources()
    {
        // Resumes at the first unchecked page and stops at the first page whose needed entry is
        // not yet in the source. That page is retried on the next parse(), so pages become final
        // strictly in order.
        int index = this.checkedCount;
        while (index < pages.size())
        {
            OmfPage page = pages.get(index);

            if (page.resolvedPath == null)
            {
                String path = page.getPath();
                // The page document has to be present before it can be searched for an image.
                if (!source.containsItem(path))
                {
                    break;
                }
                page.resolvedPath = findImageHref(path);
            }

            // The fallback is tried only when the page itself gave no image.
            if (page.resolvedPath == null && page.fallbackItem != null)
            {
                String path = page.getFallbackPath();
                if (!source.containsItem(path))
                {
                    break;
                }
                page.resolvedPath = findImageHref(path);
            }

            if (page.resolvedPath == null)
            {
                // no image found for this page; mark it as checked with an empty path
                page.resolvedPath = "";
            }
            else if (!source.containsItem(page.resolvedPath))
            {
                break;
            }

            index++;
        }
        this.checkedCount = index;
        return true;
    }

    public OmfPage getPage(int index)
    {
        return pages.get(index);
    }

    @Override
    protected void onError(Exception e)
    {
        super.onError(e);
        // The first error only sets the marker to 0, and later errors notify the listener only
        // when checkedCount has moved. For example, errors at checkedCount 5, 5 and 7 notify 5
        // once and then 7.
        if (lastErrorIndex < 0)
        {
            lastErrorIndex = 0;
        }
        else
        {
            if (lastErrorIndex != this.checkedCount)
            {
                lastErrorIndex = this.checkedCount;
                if (listener != null)
                {
                    listener.onProgress(this.checkedCount);
                }
            }
        }
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected boolean parse() throws Exception
    {
        // Compiled on every call because the field is transient and is lost when this object is
        // deserialized.
        hrefExpression = XPathFactory.newInstance().newXPath()
                .compile("//image/@href | //img/@src");

        // Relies on epubParser having loaded packageDocument and rootFilePath already.
        buildPages();
        resolvePageSources();
        return true;
    }

    public List<OmfPage> getSpread(int index)
    {
        return spreads.get(index);
    }

    @Override
    public void reset()
    {
        // The listener is dropped before the base reset runs.
        listener = null;
        super.reset();
    }

    public interface Listener
    {

        void onProgress(int checkedCount);
    }

    public InputStream getPageStream(int index)
    {
        OmfPage page = pages.get(index);
        // Passes resolvedPath as stored: empty for a page without an image and null for a page not
        // yet resolved by buildPages or resolvePageSources.
        return source.getItemStream(page.resolvedPath);
    }

    public boolean isLeftToRight()
    {
        return epubParser.leftToRight;
    }

    public int getPageCount()
    {
        // Counts all linear pages, including ones not yet checked.
        return pages.size();
    }

    public int getCheckedCount()
    {
        return checkedCount;
    }

    public ArrayList<PageLocator> getTableOfContents()
    {
        if (tableOfContents != null)
        {
            return tableOfContents;
        }
        ArrayList<PageLocator> toc = new ArrayList<PageLocator>();

        Item navItem = null;
        // Only a properties value of exactly "nav" matches, and the first such item is used.
        for (Item item : epubParser.packageDocument.manifest.items)
        {
            if (StringUtils.equals(item.itemProperties, "nav"))
            {
                navItem = item;
                break;
            }
        }

        if (navItem == null)
        {
            // With no navigation item, the empty list is cached for good.
            tableOfContents = toc;
            return toc;
        }
        String navPath = resolvePath(epubParser.rootFilePath, navItem.href);
        InputStream stream = source.getItemStream(navPath);
        if (stream == null)
        {
            // not cached, so the navigation document is read again once it is available
            return toc;
        }

        try
        {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
            Document doc = builder.parse(stream);
            XPath xPath = XPathFactory.newInstance().newXPath();
            NodeList navs = (NodeList) xPath.evaluate("//nav", doc, XPathConstants.NODESET);

            XPathExpression aExpression = xPath.compile(".//a");


            // A nav without epub:type, or with type "toc", is read, while other types such as a
            // page list are skipped; the attribute is looked up by its prefixed name.
            for (int i = 0; i < navs.getLength(); i++)
            {
                Node nav = navs.item(i);
                Node typeAttr = nav.getAttributes().getNamedItem("epub:type");
                String type = typeAttr == null ? null : typeAttr.getNodeValue();
                if (type != null && !StringUtils.equals(type, "toc"))
                {
                    continue;
                }

                NodeList tocLinks = (NodeList) aExpression.evaluate(nav, XPathConstants.NODESET);
                for (int j = 0; j < tocLinks.getLength(); j++)
                {
                    Node link = tocLinks.item(j);
                    String href;
                    Node hrefAttr = link.getAttributes().getNamedItem("href");
                    href = hrefAttr == null ? null : hrefAttr.getNodeValue();
                    // Links are resolved against the navigation document's directory and must
                    // equal a page path exactly. A link with a fragment, or one to a non-linear
                    // item, adds no entry.
                    href = resolvePath(navPath, href);
                    for (OmfPage page : pages)
                    {
                        if (StringUtils.equals(page.getPath(), href))
                        {
                            toc.add(BasePageLocator.builder()
                                    .pageIndex(Long.valueOf(page.getIndex())).text(link.getTextContent()).build());
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // After a parse failure, the links collected so far are cached and the document is not
        // read again.
        tableOfContents = toc;
        return toc;
    }
}
