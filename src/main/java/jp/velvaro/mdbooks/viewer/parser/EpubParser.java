/*
 * Finds the package document through META-INF/container.xml, reads it into EpubPackage with an
 * XStream limited to known types, and derives the fixed-layout and reading-direction flags.
 * parse() chains readContainer and then loadPackage. Each step caches its result in a field, so a
 * repeated parse() skips finished work. A step returns false while its item stream is unavailable,
 * which stops the chain for that call. OmfParser reads packageDocument, rootFilePath and
 * leftToRight directly.
 */
package jp.velvaro.mdbooks.viewer.parser;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

public class EpubParser extends AbstractParser implements Serializable
{

    String rootFilePath;
    EpubPackage packageDocument;
    boolean fixedLayout;
    boolean leftToRight;


    private boolean readContainer() throws Exception
    {
        if (rootFilePath != null)
        {
            return true;
        }
        InputStream stream = source.getItemStream("META-INF/container.xml");
        if (stream == null)
        {
            return false;
        }

        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // External entities are resolved through NO_EXTERNAL_ENTITIES instead of the parser's
        // default lookup; the same setting is used for every document parsed in this package.
        builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
        Document doc = builder.parse(stream);
        // A string XPath result is the value of the first matching node, so only the first
        // rootfile is used.
        rootFilePath = XPathFactory.newInstance().newXPath()
                .evaluate("/container/rootfiles/rootfile/@full-path", doc);
        return true;
    }

    private boolean loadPackage() throws Exception
    {
        if (packageDocument != null)
        {
            return true;
        }
        // rootFilePath is set at this point, because parse() calls this only after readContainer
        // returned true.
        InputStream stream = source.getItemStream(rootFilePath);
        if (stream == null)
        {
            return false;
        }
        try
        {
            XStream x = new XStream(new PureJavaReflectionProvider());
            // NONE first clears every permission, so only nulls, primitives and the listed classes
            // can be created; any other type in the XML makes fromXML throw into the catch below.
            x.addPermission(NoTypePermission.NONE);
            x.addPermission(NullPermission.NULL);
            x.addPermission(PrimitiveTypePermission.PRIMITIVES);
            x.allowTypes(new Class[] {
                    EpubPackage.class,
                    EpubPackage.Metadata.class,
                    EpubPackage.Metadata.Meta.class,
                    EpubPackage.Manifest.class,
                    EpubPackage.Manifest.Item.class,
                    EpubPackage.Spine.class,
                    EpubPackage.Spine.ItemRef.class,
                    ArrayList.class,
                    String.class
            });
            // Unmapped elements, such as Dublin Core entries in metadata, are skipped instead of
            // failing the read.
            x.ignoreUnknownElements();
            x.processAnnotations(EpubPackage.class);
            packageDocument = (EpubPackage) x.fromXML(stream);

            // The first meta that matches any check decides the layout and ends the scan. For
            // example, a meta with property "rendition:layout" and value "reflowable" sets false,
            // even if an "omf:" meta follows.
            for (EpubPackage.Metadata.Meta meta : packageDocument.metadata.metas)
            {
                if (StringUtils.equals(meta.name, "book-type"))
                {
                    fixedLayout = StringUtils.equals(meta.content, "comic");
                    break;
                }
                if (StringUtils.equals(meta.property, "rendition:layout"))
                {
                    fixedLayout = StringUtils.equals(meta.value, "pre-paginated");
                    break;
                }
                if (StringUtils.startsWith(meta.property, "omf:"))
                {
                    fixedLayout = true;
                    break;
                }

            }

            // A missing attribute or any value other than "rtl" gives left-to-right.
            leftToRight = !StringUtils.equals(packageDocument.spine.pageProgressionDirection, "rtl");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // A failed read leaves an empty package and still returns true, so the package is not
            // read again and later steps see an empty manifest and spine.
            packageDocument = new EpubPackage();
        }
        return true;
    }

    @Override
    protected boolean parse() throws Exception
    {
        // For a book that is not fixed layout, the result stays false until source.isCompletion()
        // is true, even after both steps have succeeded.
        return readContainer() && loadPackage() && (fixedLayout || source.isCompletion());
    }

    public boolean isFixedLayout()
    {
        return fixedLayout;
    }
    
}
