/*
 * One spine entry. idref, linear and properties come from its itemref tag, while fileIndex and
 * href are filled in afterwards by EpubOpfParser when it finds the matching manifest item.
 */
package com.talvoro.models.epub;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class EpubPage {
    private final String idref;
    private final String linear;
    private final String properties;
    private int fileIndex;
    private String href;

    public EpubPage(String idref, String linear, String properties) {
        this.idref = idref;
        this.linear = linear;
        this.properties = properties;
    }

    public void setFileIndex(int index) {
        fileIndex = index;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getIdref() {
        return idref;
    }

    public String getLinear() {
        return linear;
    }

    public String getProperties() {
        return properties;
    }

    public int getFileIndex() {
        return fileIndex;
    }

    public String getHref() {
        return href;
    }

    public String loadHtml(String rootDir) {
        String html = null;

        // rootDir and href are joined by plain concatenation, so rootDir must end in a separator,
        // and the baseDir that EpubBook passes does.
        String filePath = rootDir + href;
        BufferedReader reader = null;
        StringBuffer buffer;

        String line = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
            buffer = new StringBuffer();
            // The file is read as UTF-8 line by line and each line gets a trailing newline, so
            // CRLF endings become LF. On an I/O error the result stays null.
            while ((line = reader.readLine()) != null) {
                buffer.append(line).append("\n");
            }
            html = buffer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }
        return html;
    }
}
