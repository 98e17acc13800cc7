/*
 * Collects the metadata of an EPUB package as a parser meets it. Titles and creators build up in
 * arrival order, while publisher, language and identifier keep the last value set; toString is the
 * only read-out.
 */
package com.talvoro.models.epub;

import java.util.ArrayList;
import java.util.List;

public class EpubMetaData {
    /**
     * These are lists because a package may have several titles or creators. They are final and
     * built at construction, so the add methods never meet null.
     */
    private final List<String> titles = new ArrayList<>();
    private final List<String> creators = new ArrayList<>();
    private String publisher;
    private String language;
    private String identifier;

    public void addTitle(String title) {
        titles.add(title);
    }

    public void addCreator(String creator) {
        creators.add(creator);
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String toString() {
        return "titles: " + titles + " creators: " + creators + " publisher: " + publisher
                + " language: " + language + " identifier: " + identifier;
    }
}
