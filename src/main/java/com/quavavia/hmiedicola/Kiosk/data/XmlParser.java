/*
 * Each public method parses the whole stream into a DOM, closes the stream, and reads only the
 * direct children of the root element, whatever that root is called. The private helpers share the
 * work: parse builds the tree, children filters direct child elements by tag, and text reads a
 * child's trimmed text. category and group turn elements into Category and CategoryGroup objects.
 * A malformed document or a bad number ends in an exception for the caller.
 */
package com.quavavia.hmiedicola.Kiosk.data;

import com.quavavia.hmiedicola.Kiosk.data.object.Category;
import com.quavavia.hmiedicola.Kiosk.data.object.CategoryGroup;
import com.quavavia.hmiedicola.Kiosk.data.object.Publication;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses the content server's XML answers: a <publications> list and a <categories> tree of
 * top-level <category> elements and <group> elements holding further categories.
 */
public class XmlParser
{
    public static ArrayList<Publication> getPublicationsData(InputStream stream) throws Exception
    {
        ArrayList<Publication> publications = new ArrayList<Publication>();

        // Each publication must carry an attachment and an image child, or get(0) throws
        // IndexOutOfBoundsException, and cnid, status and length must be integers or parseInt
        // throws. A missing title, name, date or version comes through as null, and an empty or
        // missing price as 0. Any new value other than true, in any letter case, becomes false.
        // Example: price="3.50" gives 3.5.
        for (Element p : children(parse(stream), "publication"))
        {
            Element attachment = children(p, "attachment").get(0);
            Element image = children(p, "image").get(0);

            publications.add(new Publication(text(p, "title"), text(p, "name"), text(p, "date"), text(p, "version"),
                    attachment.getAttribute("type"), attachment.getAttribute("url"), p.getAttribute("category"),
                    Integer.parseInt(p.getAttribute("cnid")), Integer.parseInt(attachment.getAttribute("length")),
                    Boolean.parseBoolean(p.getAttribute("new")), Integer.parseInt(p.getAttribute("status")),
                    new Publication.Image(image.getAttribute("name"), image.getAttribute("url")),
                    p.getAttribute("price").length() > 0 ? Double.parseDouble(p.getAttribute("price")) : 0));
        }
        return publications;
    }

    /**
     * The top-level categories only.
     */
    public static ArrayList<Category> getHearstFlipCategoriesData(InputStream stream) throws Exception
    {
        ArrayList<Category> categories = new ArrayList<Category>();

        // Categories nested inside groups are not direct children of the root, so they are left
        // out.
        for (Element c : children(parse(stream), "category"))
            categories.add(category(c));

        return categories;
    }

    /**
     * The groups only, each as a CategoryGroup.
     */
    public static ArrayList<Object> getHearstCatContainerData(InputStream stream) throws Exception
    {
        ArrayList<Object> groups = new ArrayList<Object>();

        // Top-level categories are skipped here; each group brings only its own direct categories.
        for (Element g : children(parse(stream), "group"))
            groups.add(group(g));

        return groups;
    }

    /**
     * Top-level categories and groups in document order.
     */
    public static ArrayList<Object> getCategoriesData(InputStream stream) throws Exception
    {
        ArrayList<Object> categories = new ArrayList<Object>();

        // A null tag takes every child element; tags other than category and group are dropped.
        for (Element e : children(parse(stream), null))
        {
            if (e.getTagName().equals("category"))
                categories.add(category(e));
            else if (e.getTagName().equals("group"))
                categories.add(group(e));
        }
        return categories;
    }

    private static Element parse(InputStream stream) throws Exception
    {
        try
        {
            // The finally closes the stream even when parsing throws, so callers must not reuse
            // it.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement();
        }
        finally
        {
            stream.close();
        }
    }

    /**
     * Direct child elements with that tag, or all of them when tag is null.
     */
    private static ArrayList<Element> children(Element parent, String tag)
    {
        ArrayList<Element> elements = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();

        // Walks getChildNodes rather than searching by tag name, so deeper descendants are never
        // matched; text, whitespace and comment nodes fail the instanceof check and are skipped.
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if (node instanceof Element && (tag == null || ((Element) node).getTagName().equals(tag)))
                elements.add((Element) node);
        }
        return elements;
    }

    private static String text(Element parent, String tag)
    {
        ArrayList<Element> elements = children(parent, tag);
        // Only the first matching child is read; getTextContent resolves entities, so <title>A
        // &amp; B</title> yields A & B.
        return elements.isEmpty() ? null : elements.get(0).getTextContent().trim();
    }

    private static Category category(Element e)
    {
        // getAttribute returns an empty string rather than null for an absent attribute, so a
        // category without an image attribute gets an empty image URL.
        return new Category(e.getAttribute("id"), e.getAttribute("name"), e.getAttribute("image"));
    }

    private static CategoryGroup group(Element e)
    {
        ArrayList<Category> categories = new ArrayList<Category>();

        // Only direct category children count; a group nested inside a group is ignored.
        for (Element c : children(e, "category"))
            categories.add(category(c));

        return new CategoryGroup(e.getAttribute("id"), e.getAttribute("name"), e.getAttribute("image"), categories);
    }
}
