/*
 * Immutable record of one manifest item from the package document, holding the id, media type,
 * href and properties that EpubOpfParser reads from an item tag.
 */
package com.talvoro.models.epub;

public class EpubItem {
    private final String identifier;
    private final String mediaType;
    private final String href;
    private final String properties;

    public EpubItem(String identifier, String mediaType, String href, String properties) {
        this.identifier = identifier;
        this.mediaType = mediaType;
        this.href = href;
        this.properties = properties;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getHref() {
        return href;
    }

    public String getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EpubItem)) {
            return false;
        }

        EpubItem target = (EpubItem)obj;
        // Equality uses only the identifier, so an item with a null identifier equals only itself.
        return this.identifier != null && target.identifier != null && this.identifier.equals(target.identifier);
    }
}
