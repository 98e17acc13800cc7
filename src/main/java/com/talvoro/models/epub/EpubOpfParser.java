/*
 * Pull-parses an EPUB package document in one pass. Item tags become EpubItem manifest entries,
 * itemref tags become EpubPage spine entries in reading order, the spine's progression attribute
 * sets a direction, and Dublin Core element text fills EpubMetaData. After the pass, each page is
 * linked to the manifest item whose id matches its idref and takes that item's index and href.
 * Results accumulate in the lists created by the constructor, so parse is meant to run once per
 * instance.
 */
package com.talvoro.models.epub;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class EpubOpfParser {
    private PageDirection pageDirection;
    private EpubMetaData metaData;
    private List<EpubItem> files;
    private List<EpubPage> pages;

    public EpubOpfParser() {
        metaData = new EpubMetaData();
        files = new ArrayList<>();
        pages = new ArrayList<>();
    }

    public void parse(String filePath) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new FileInputStream(filePath), "UTF-8");

            // text keeps the last TEXT event seen, including whitespace between tags, and is read
            // when a dc: end tag closes.
            String text = null;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for text and document events, but it is only dereferenced in the
                // START_TAG and END_TAG branches.
                String tagName = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Attributes are read without a namespace, and missing ones come back null
                        // and are stored as null.
                        if (tagName.equals("item")) {
                            files.add(new EpubItem(
                                    parser.getAttributeValue(null, "id"),
                                    parser.getAttributeValue(null, "media-type"),
                                    parser.getAttributeValue(null, "href"),
                                    parser.getAttributeValue(null, "properties")));
                        }
                        if (tagName.equals("itemref")) {
                            pages.add(new EpubPage(
                                    parser.getAttributeValue(null, "idref"),
                                    parser.getAttributeValue(null, "linear"),
                                    parser.getAttributeValue(null, "properties")));
                        }
                        if (tagName.equals("spine")) {
                            String direction = parser.getAttributeValue(null, "page-progression-direction");
                            Log.d("DEBUG", "spine: " + direction + "");
                            // Values other than rtl or ltr leave pageDirection unchanged.
                            if (direction.equals("rtl")) {
                                pageDirection = PageDirection.RtL;
                            } else if (direction.equals("ltr")) {
                                pageDirection = PageDirection.LtR;
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        // Tag names are matched with their dc: prefix as written, not by
                        // namespace.
                        if (tagName.equals("dc:title"))
                            metaData.addTitle(text);
                        if (tagName.equals("dc:creator"))
                            metaData.addCreator(text);
                        if (tagName.equals("dc:publisher"))
                            metaData.setPublisher(text);
                        if (tagName.equals("dc:language"))
                            metaData.setLanguage(text);
                        if (tagName.equals("dc:identifier"))
                            metaData.setIdentifier(text);
                        break;
                }
                eventType = parser.next();
            }

            // Linear scan per page: the first manifest item whose id equals the idref wins and
            // supplies its position in files and its href. A page with no match keeps fileIndex 0
            // and a null href.
            for (EpubPage page: pages) {
                for(int i = 0; i < files.size(); i++) {
                    EpubItem item = files.get(i);
                    if (page.getIdref().equals(item.getIdentifier())) {
                        page.setFileIndex(i);
                        page.setHref(item.getHref());
                        break;
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // Parse and I/O failures are rethrown unchecked, and EpubBook.load does not catch
            // them.
            throw new RuntimeException(e);
        }
    }

    public PageDirection getPageDirection() {
        return pageDirection;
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

    @Override
    public String toString() {
        return "metaData: " + metaData.toString() + "files: " + files.size() + " pages: "+ pages.size();
    }

    private enum PageDirection {
        LtR,
        RtL,
    }
}
