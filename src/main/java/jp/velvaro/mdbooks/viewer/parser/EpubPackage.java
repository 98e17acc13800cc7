/*
 * The object tree that XStream maps an EPUB package document onto: a root "package" element with
 * metadata, manifest and spine children. Repeated child elements go into implicit lists, and plain
 * attributes go into String fields. EpubParser fills it from the XML and reads the layout and
 * reading direction from it. OmfParser uses the manifest and spine to build pages and to find the
 * navigation document. A default-constructed instance has empty lists, and EpubParser falls back
 * on one when parsing fails.
 */
package jp.velvaro.mdbooks.viewer.parser;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.converters.basic.BooleanConverter;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import proguard.annotation.Keep;

@XStreamAlias("package")
public class EpubPackage implements Serializable
{
    @XStreamAlias("metadata")
    Metadata metadata = new Metadata();

    @XStreamAlias("manifest")
    Manifest manifest = new Manifest();

    @XStreamAlias("spine")
    Spine spine = new Spine();

    static class Metadata implements Serializable
    {
        @XStreamImplicit(itemFieldName = "meta")
        List<Meta> metas = new ArrayList<Meta>();

        /**
         * ToAttributedValueConverter puts the meta element's text content into value and maps the
         * other fields as attributes.
         */
        @XStreamConverter(value = ToAttributedValueConverter.class, strings = { "value" })
        static class Meta implements Serializable
        {
            @XStreamAlias("property")
            @XStreamAsAttribute
            String property;

            @XStreamAlias("name")
            @XStreamAsAttribute
            String name;

            @XStreamAlias("content")
            @XStreamAsAttribute
            String content;

            // Holds the element text, such as "pre-paginated" for a rendition:layout meta.
            @Keep
            String value;
        }
    }

    static class Manifest implements Serializable
    {
        @XStreamImplicit(itemFieldName = "item")
        List<Item> items = new ArrayList<Item>();

        static class Item implements Serializable
        {
            @XStreamAlias("id")
            @XStreamAsAttribute
            String id;

            @XStreamAlias("href")
            @XStreamAsAttribute
            String href;

            @XStreamAlias("media-type")
            @XStreamAsAttribute
            String mediaType;

            /**
             * OmfParser looks up the navigation document by this field being exactly "nav".
             */
            @XStreamAlias("properties")
            @XStreamAsAttribute
            String itemProperties;

            /**
             * Holds the id of another manifest item, which OmfParser tries when this item yields
             * no image.
             */
            @XStreamAlias("fallback")
            @XStreamAsAttribute
            String fallback;
        }
    }

    static class Spine implements Serializable
    {
        /**
         * EpubParser treats only "rtl" as right-to-left.
         */
        @XStreamAlias("page-progression-direction")
        @XStreamAsAttribute
        String pageProgressionDirection;

        @XStreamImplicit(itemFieldName = "itemref")
        List<ItemRef> itemRefs = new ArrayList<ItemRef>();

        static class ItemRef implements Serializable
        {
            @XStreamAlias("idref")
            @XStreamAsAttribute
            String idref;

            @XStreamAlias("properties")
            @XStreamAsAttribute
            String properties;

            /**
             * The attribute values "yes" and "no" map to true and false, matched
             * case-insensitively; OmfParser skips entries that are false.
             */
            @XStreamAlias("linear")
            @XStreamAsAttribute
            @XStreamConverter(value = BooleanConverter.class, strings = { "yes", "no" }, booleans = false)
            boolean linear = true;
        }
    }
}
