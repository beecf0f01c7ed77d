package ch.feller.common.utils.data;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.lang.reflect.Field;

import javax.xml.parsers.DocumentBuilderFactory;

public class XmlUtils {

    public static Document loadXMLFromString(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * Sets the public fields of the object from the child elements of the first rootTag element:
     * String and int fields from the text, other fields from a new object filled the same way.
     */
    public static void fillObjectFromXMLString(Object object, String xml, String rootTag) throws Exception {
        Node root = loadXMLFromString(xml).getElementsByTagName(rootTag).item(0);
        if (root != null) {
            fillObjectFromNode(object, root);
        }
    }

    private static void fillObjectFromNode(Object object, Node node) throws Exception {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Field field;
            try {
                field = object.getClass().getField(child.getNodeName());
            } catch (NoSuchFieldException e) {
                continue;
            }
            Class<?> type = field.getType();
            if (type == String.class) {
                field.set(object, child.getTextContent());
            } else if (type == int.class) {
                field.setInt(object, Integer.parseInt(child.getTextContent().trim()));
            } else {
                Object value = type.newInstance();
                fillObjectFromNode(value, child);
                field.set(object, value);
            }
        }
    }
}
