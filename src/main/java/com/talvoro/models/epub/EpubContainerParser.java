/*
 * Pull-parses container.xml from a file path and keeps the full-path attribute of the first
 * rootfile element. Call parse before getFullPath, which stays null until then and also when no
 * rootfile is found.
 */
package com.talvoro.models.epub;

import java.io.FileInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads META-INF/container.xml for the path of the package (OPF) file.
 */
public class EpubContainerParser {
    private String fullPath;

    public void parse(String filePath) {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new FileInputStream(filePath), "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // The null check keeps the first rootfile when more of them follow. It also means
                // a second parse call keeps the earlier result.
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("rootfile") && fullPath == null) {
                    fullPath = parser.getAttributeValue(null, "full-path");
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // Both parse errors and I/O errors reach the caller as an unchecked RuntimeException.
            throw new RuntimeException(e);
        }
    }

    public String getFullPath() {
        return fullPath;
    }
}
