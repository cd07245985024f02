package com.sun.javacard.packager.util;

import com.sun.javacard.packager.ErrorKey;
import com.sun.javacard.packager.model.PackageItem;

import java.io.File;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * One element of a descriptor (applet.xml, javacard.xml, web.xml). The root node parses the file
 * and validates it against its schema, shipped beside this class.
 */
public class XMLNode {

    private Element element;

    private XMLNode(Element element) {
        this.element = element;
    }

    /**
     * Parses xml and validates it against the schema xsdName. A root element outside namespace is
     * reported to owner; a file that is not well formed or breaks the schema throws.
     * @param owner the package item the descriptor belongs to
     * @param xml the descriptor file
     * @param xsdName the schema's file name
     * @param namespace the namespace the root element must be in
     * @throws Exception with the parser's message, if parsing or validation fails
     */
    public XMLNode(PackageItem owner, File xml, String xsdName, String namespace) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness getNamespaceURI and getLocalName return null, so the xmlns
        // check and child lookups would fail.
        factory.setNamespaceAware(true);
        // The parser reads no external entities and no external DTD, so a DOCTYPE cannot pull
        // other files into the descriptor.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Errors and fatal errors are rethrown so that the constructor fails; warnings are
        // dropped.
        builder.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
            }

            public void error(SAXParseException e) throws SAXException {
                throw e;
            }

            public void fatalError(SAXParseException e) throws SAXException {
                throw e;
            }
        });
        Document document = builder.parse(xml);
        element = document.getDocumentElement();

        String rootNamespace = element.getNamespaceURI();
        // With no xmlns the fault goes to owner and the schema check is skipped; element is still
        // set, so the node stays readable.
        if (rootNamespace == null) {
            owner.addError(ErrorKey.MissingXmlsns, xml, namespace);
            return;
        }
        // A wrong namespace is handled the same way: reported, not validated.
        if (!rootNamespace.equals(namespace)) {
            owner.addError(ErrorKey.InvalidXmlsns, rootNamespace, xml, namespace);
            return;
        }

        // The name resolves against this class's package, so the schema must sit beside XMLNode.
        URL xsd = XMLNode.class.getResource(xsdName);
        Schema schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd);
        // Validates the DOM already parsed rather than reading the file again; a schema fault
        // throws.
        schema.newValidator().validate(new DOMSource(document));
    }

    /**
     * @return the first child element named name, or null
     */
    public XMLNode getChildNode(String name) {
        ArrayList<XMLNode> nodes = getChildNodes(name);
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    /**
     * @return the child elements named name, in document order (empty if none)
     */
    public ArrayList<XMLNode> getChildNodes(String name) {
        ArrayList<XMLNode> nodes = new ArrayList<XMLNode>();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // Only the local name is compared, in any namespace; text and comment nodes are
            // skipped.
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getLocalName())) {
                nodes.add(new XMLNode((Element) child));
            }
        }
        return nodes;
    }

    /**
     * @return the attribute's value, or null if the element has no such attribute
     */
    public String getAttribute(String name) {
        // DOM getAttribute returns "" for an absent attribute, so hasAttribute is what tells
        // absent from empty.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * @return the element's text, trimmed
     */
    public String getTextValue() {
        // Text of nested elements is included, since getTextContent joins all descendant text.
        return element.getTextContent().trim();
    }

    /**
     * @return the element and its content as XML text (with the XML declaration for the root)
     */
    @Override
    public String toString() {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // Only the document's root gets the XML declaration; a child element written alone
            // omits it.
            if (element != element.getOwnerDocument().getDocumentElement()) {
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            // toString cannot throw checked exceptions, so a transform failure surfaces unchecked.
            throw new IllegalStateException(e);
        }
    }
}
