/*
 * Turns XML text from a string, an HTTP response body, a file or a stream into JDOM elements, and
 * turns elements back into strings. Every parse path ends in one of two SAXBuilder setups with
 * external entities and external DTD loading switched off; the file and response overloads pass
 * their stream on to the stream overload. For output, pretty uses JDOM's raw format,
 * contentsToString mixes that with whitespace-collapsed text, and normalize builds a comparable
 * string by hand, sorting attributes and style declarations.
 */
package com.evsalia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.jdom2.Attribute;
import org.jdom2.Content;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.Text;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class XMLUtil
{

    /**
     * Same as pretty(element, true) minus the newline and two-space indent settings, so text and
     * spacing come out as in the element.
     */
    public static String pretty(Element element) throws Exception
    {
        return pretty(element, false);
    }

    public static String pretty(Element element, boolean textNormalize) throws Exception
    {
        XMLOutputter xout = new XMLOutputter();
        // Text mode is PRESERVE in both branches, so only the line separator and indent change
        // with the flag.
        Format format = Format.getRawFormat();
        if ( textNormalize )
        {
            format.setLineSeparator("\n");
            format.setIndent("  ");
            format.setTextMode(Format.TextMode.PRESERVE);
        }
        else
        {
            format.setTextMode(Format.TextMode.PRESERVE);
        }
        xout.setFormat(format);
        StringWriter sout = new StringWriter();
        xout.output(element,sout);
        // A StringWriter still hands back its buffer after close, so toString below returns the
        // full output.
        sout.close();
        return sout.toString();
    }

    /**
     * Given an Element, return an XML string,
     * normalized, that represents the contents of
     * the given element.  By normalized we mean
     * we get rid of all whitespace junk between
     * XML tags.
     */
    public static String normalize(final Element e)
    {
        final StringBuilder sb = new StringBuilder();
        // Writes nothing when the element has no text or element content; see the private
        // overload.
        normalize(e, sb);
        return sb.toString();
    }

    /**
     * Given an Element, return a string
     * that represents the contents of
     * the given element.
     */
    public static String contentsToString(Element element) throws Exception
    {
        String contents = "";
        // With no child elements the text is only normalized; otherwise whitespace runs in each
        // text node become one space, keeping the spaces beside child elements, which are written
        // with raw formatting, and the whole is trimmed.
        if ( element.getChildren() != null && !element.getChildren().isEmpty() )
        {
            StringBuilder sb = new StringBuilder();
            for ( Content content : getContent(element) )
            {
                if ( content instanceof Text )
                {
                    // Each whitespace run, newlines included, becomes one space, e.g. "a\n    b"
                    // gives "a b".
                    sb.append(((Text)content).getText().replaceAll("\\s+", " "));
                }
                else if ( content instanceof Element )
                {
                    // Child elements are not collapsed; they are written through pretty with the
                    // raw format.
                    sb.append(pretty((Element)content));
                }
                else
                {
                    // Content that is neither text nor element adds only its getValue string.
                    sb.append(content.getValue());
                }
            }
            // Trimming drops the leading and trailing spaces left by the first and last text
            // nodes.
            contents = sb.toString().trim();
        }
        else
        {
            // With no child elements getTextNormalize trims the text and collapses inner
            // whitespace.
            contents = element.getTextNormalize();
        }
        return contents;
    }

    public static Element getXMLRoot(String string) throws Exception
    {
        return getXMLDocument(string).getRootElement();
    }

    public static Element getXMLRoot(HttpResponse response) throws Exception
    {
        return getXMLDocument(response).getRootElement();
    }

    public static Element getXMLRoot(File file) throws Exception
    {
        return getXMLDocument(file).getRootElement();
    }

    public static Element getXMLRoot(InputStream stream) throws Exception
    {
        return getXMLDocument(stream).getRootElement();
    }

    public static List<Attribute> getAttributeList(Element element)
    {
        return element.getAttributes();
    }

    public static List<Element> getElementList(Element topElement)
    {
        return getElementList(topElement, null);
    }

    public static List<Element> getElementList(Element topElement, String childName)
    {
        return getElementList(topElement, childName, Namespace.NO_NAMESPACE);
    }

    public static List<Element> getElementList(Element topElement, String childName, org.jdom2.Namespace ns)
    {
        // A null parent gives an empty list instead of failing.
        if ( topElement == null ) { return Collections.emptyList(); }
        List<Element> children;
        // A null or empty name returns every child; a name matches only children in the given
        // namespace, which the two-argument overload sets to no namespace.
        if ( StringUtils.isEmpty(childName) )
        {
            children = topElement.getChildren();
        }
        else
        {
            children = topElement.getChildren(childName, ns);
        }
        return children;
    }

    public static List<Content> getContent(Element topElement)
    {
        // A null parent gives an empty list, so callers such as normalize can loop without checks.
        if ( topElement == null ) { return Collections.emptyList(); }
        return topElement.getContent();
    }

    public static List<Attribute> getAttributes(Element element)
    {
        return element.getAttributes();
    }

    private static Document getXMLDocument(String string) throws Exception
    {
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities or DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // A StringReader supplies characters directly, so no byte encoding is involved here.
        return builder.build(new StringReader(string));
    }

    private static Document getXMLDocument(HttpResponse response) throws Exception
    {
        // The entity's stream is parsed as UTF-8 by the stream overload and is not closed here.
        return getXMLDocument(response.getEntity().getContent());
    }

    private static Document getXMLDocument(File file) throws Exception
    {
        // try-with-resources closes the file after parsing, also when the parse throws.
        try ( FileInputStream stream = new FileInputStream(file) )
        {
            return getXMLDocument(stream);
        }
    }

    private static Document getXMLDocument(InputStream stream) throws Exception
    {
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities or DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Passing a Reader fixes decoding to UTF-8, whatever encoding the XML declaration names.
        return builder.build( new InputStreamReader(stream, "UTF-8"));
    }

    private static void normalize(final Element e, final StringBuilder sb)
    {
        // The start tag is written lazily, so an element with no text or element content, such as
        // <a/> or one holding only a comment, produces nothing, not even tags; <a> </a> produces
        // "<a></a>", because whitespace-only text still counts but normalizes to an empty string.
        boolean started = false;
        for ( Content content : getContent(e) )
        {
            if ( content instanceof Text || content instanceof Element )
            {
                if ( !started )
                {
                    appendNameAndAttributes(e, sb);
                    started = true;
                }
                if ( content instanceof Text )
                {
                    // getTextNormalize trims each text node, which is what removes the whitespace
                    // between tags.
                    sb.append(((Text)content).getTextNormalize());
                }
                else
                {
                    normalize((Element)content, sb);
                }
            }
        }
        if ( started )
        {
            // The closing tag uses the name without any namespace prefix, matching
            // appendNameAndAttributes.
            sb.append("</").append(e.getName()).append('>');
        }
    }

    private static void appendNameAndAttributes(Element e, final StringBuilder sb)
    {
        sb.append('<').append(e.getName());
        // Sorting a copy leaves the element's own attribute order untouched; names compare
        // case-sensitively, so "B" sorts before "a".
        List<Attribute> attributes = new ArrayList<Attribute>(getAttributes(e));
        Collections.sort(attributes, new Comparator<Attribute>() {
            public int compare(Attribute a1, Attribute a2)
            {
                return a1.getName().compareTo(a2.getName());
            }
        });

        for ( Attribute attribute : attributes )
        {
            sb.append(' ').append(attribute.getName()).append("='");
            if ( attribute.getName().equals("style") )
            {
                appendStyles(sb, attribute);
            }
            else
            {
                sb.append(attribute.getValue());
            }
            sb.append('\'');
        }
        sb.append('>');
    }

    /**
     * Declarations are split on ';', trimmed, sorted as whole strings and written each followed by
     * ';' with one space between; "color:red; align:left" becomes "align:left; color:red;".
     * Trailing empty pieces are dropped by split, but an inner ";;" yields an empty declaration
     * that sorts first, giving a lone ";".
     */
    private static void appendStyles(StringBuilder sb, Attribute attribute)
    {
        // sort multiple semicolon delimited style values
        List<String> styles = new ArrayList<String>();
        for ( String style : attribute.getValue().split(";") )
        {
            styles.add(style.trim());
        }
        Collections.sort(styles);
        boolean first = true;
        for ( String style : styles )
        {
            if ( first )
            {
                first = false;
            }
            else
            {
                sb.append(' ');
            }
            sb.append(style).append(';');
        }
    }

    /**
     * Returns a subset of the given element with the same name
     * and the same attributes, but with only the child elements
     * named by childNames.
     * @param source Element whose subset is to be returned.
     * @param childNames Children of the given source that are to be kept.
     * @return a new Element (input is not modified)
     */
    public static Element subset(Element source, String... childNames)
    {
        // The copy is built from the local name only, so it has no namespace, and text or other
        // content of the source is not copied.
        Element subset = new Element(source.getName());
        for ( Attribute attribute : XMLUtil.getAttributeList(source) )
        {
            subset.setAttribute(attribute.clone());
        }
        // Children are added grouped in the order of childNames, then in document order; a name
        // given twice adds its children twice, and an empty name adds all children.
        for ( String childName : childNames )
        {
            List<Element> children = XMLUtil.getElementList(source, childName);
            for ( Element child : children )
            {
                subset.addContent(child.clone());
            }
        }
        return subset;
    }
}
