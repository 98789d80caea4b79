package de.brilaro.lib.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ccil.cowan.tagsoup.Parser;
import org.ccil.cowan.tagsoup.XMLWriter;
import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import de.brilaro.core.xml.FastXMLSerializer;

/**
 * Contains some higher functions used very often that operate on XML documents and XML nodes, including a function to
 * get only the CDATA content from a node
 */
public class XMLHelper {

    /**
     * Shared by the tagsoup writer, its declared encoding and the decoding of its buffer; these
     * three must agree or non-ASCII characters come back garbled.
     */
    private static final String OUTPUT_ENC = "UTF-8";

    /**
     * Returns the first child of <code>parentElement</code> with tag name <code>name</code>. No recursive search, only the first directly
     * attached child itself.
     * 
     * @param parentElement
     * @param name
     * @return the first matching child or null
     */
    public static Element getFirstImmediateChild(Element parentElement, String name) {
        Element temp;
        NodeList nodes = parentElement.getChildNodes();
        int length = nodes.getLength();
        for (int i = 0; i < length; i++) {
            // getNodeName returns the qualified name, so a prefixed child such as "x:item" does
            // not match "item".
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE && name.equals((nodes.item(i)).getNodeName())) {
                temp = (Element) nodes.item(i);
                return temp;
            }
        }
        return null;
    }

    /**
     * Returns a list of childs of <code>parentElement</code> with tag name <code>name</code>. No recursive search, only the immediate
     * attached childs itself.
     * 
     * @param parentElement
     * @param name
     * @return never null, but maybe empty
     */
    public static Element[] getImmediateChilds(Element parentElement, String name) {
        Element temp;
        List<Element> childs = new ArrayList<Element>();
        NodeList nodes = parentElement.getChildNodes();
        int length = nodes.getLength();
        for (int i = 0; i < length; i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE && name.equals((nodes.item(i)).getNodeName())) {
                temp = (Element) nodes.item(i);
                childs.add(temp);
            }
        }
        // An empty array, never null, when no child matches.
        return childs.toArray(new Element[childs.size()]);
    }

    /**
     * Returns all of the textcontent from all children with type {@link org.w3c.dom.Text}
     * 
     * @param element
     * @return the concatenated text, maybe empty
     */
    public static String getTextContent(Node element) {
        org.w3c.dom.Text res;
        NodeList children = element.getChildNodes();
        int childCount = children.getLength();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < childCount; i++) {
            Node item = children.item(i);
            // Only direct text children count. CDATA sections and text inside nested elements are
            // skipped, and adjacent text nodes are joined in document order.
            if (item.getNodeType() == Node.TEXT_NODE) {
                res = (org.w3c.dom.Text) item;
                builder.append(res.getData());
            }
        }
        return builder.toString();
    }

    /**
     * Returns the content of the first CDATA section child of <code>element</code>
     * 
     * @param element
     * @return the CDATA content or null if there is no CDATA child
     */
    public static String getCDATAContent(Node element) {
        CDATASection res;
        NodeList children = element.getChildNodes();
        int childCount = children.getLength();
        for (int i = 0; i < childCount; i++) {
            Node item = children.item(i);
            if (item.getNodeType() == Node.CDATA_SECTION_NODE) {
                res = (CDATASection) item;
                // Only the first CDATA section is returned and later ones are ignored. An empty
                // section gives "" rather than null.
                return res.getNodeValue();
            }
        }

        return null;
    }

    /**
     * appends a CDATA section to <code>node</code> with the content <code>value</code>
     * 
     * @param node
     * @param value
     */
    public static void setCDATACOntent(Node node, String value) {
        // Appends and keeps any existing children. The node needs an owner document, so a Document
        // itself cannot be passed here.
        org.w3c.dom.Text cdata = node.getOwnerDocument().createCDATASection(value);
        node.appendChild(cdata);
    }

    /**
     * appends a text node to <code>node</code> with the content <code>value</code>
     * 
     * @param node
     * @param value
     */
    public static void setTextContent(Node node, String value) {
        // Appends, so calling this twice leaves two adjacent text nodes rather than replacing the
        // first one.
        org.w3c.dom.Text text = node.getOwnerDocument().createTextNode(value);
        node.appendChild(text);
    }

    /**
     * Parses a document with the incremental tagsoup parser which is able to fix invalid tags. Note that the char sequence must be
     * xml encoded so like this: <br>
     * <code>
     * &ltsome&gtthe&ltb&gtCDATA\Contents\&ltb&gthere&lt/some&gt
     * </code> All other bytes which are not supported to be inside a cdata can be inside, but have to be processed with CDATA
     * 
     * @param text
     * @param inputEnc
     * @return the parsed document
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     */
    public static Document loadMisformed(String text, String inputEnc) throws IOException, SAXException,
            ParserConfigurationException {
        // The string is encoded with inputEnc so the stream overload decodes it with the same
        // charset. An unknown charset name throws UnsupportedEncodingException, which is an
        // IOException.
        ByteArrayInputStream bis = new ByteArrayInputStream(text.getBytes(inputEnc));
        return loadMisformed(bis, inputEnc);
    }

    /**
     * Parses a document with the incremental tagsoup parser which is able to fix invalid tags. Note that the input stream must be
     * encoded with <code>inputEnc</code> as the only xml special characters need special treatment like this: <br>
     * <code>
     * &ltsome&gtthe&ltb&gtCDATA\Contents\&ltb&gthere&lt/some&gt
     * </code> All other bytes which are not supported to be inside a cdata can be inside, but have to be processed with CDATA
     * <br>
     * The given input stream won't be closed by this method!
     * 
     * @param in
     * @param inputEnc
     * @return the parsed document
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     */
    public static Document loadMisformed(InputStream in, String inputEnc) throws IOException, SAXException,
            ParserConfigurationException {
        // Two passes: tagsoup repairs the markup and writes well-formed XML into a UTF-8 byte
        // buffer, then the standard DOM builder parses that buffer. The caller's stream is read
        // but never closed here.
        InputSource inputSource = new InputSource(in);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Parser converter = new Parser();
        // The writer charset, the declared output encoding and the decoding of the buffer further
        // down must all be the same charset; OUTPUT_ENC keeps them in step.
        Writer writer = new OutputStreamWriter(os, OUTPUT_ENC);
        XMLWriter xmlWriter = new XMLWriter(writer);
        xmlWriter.setOutputProperty("encoding", OUTPUT_ENC);

        // Registered below as tagsoup's auto-detector, which tagsoup asks for the reader that
        // turns the input bytes into characters, so inputEnc decides the decoding.
        ForceCharsetReader charsetReader = new ForceCharsetReader();
        charsetReader.setCharSet(inputEnc);

        converter.setContentHandler(xmlWriter);
        converter.setProperty("http://www.ccil.org/~cowan/tagsoup/properties/auto-detector", charsetReader);
        converter.setFeature("http://xml.org/sax/features/namespaces", true);
        inputSource.setEncoding(inputEnc);
        converter.parse(inputSource);

        // The buffer is decoded to characters before parsing, so the parser reads from a
        // StringReader and never decodes bytes using the declaration's encoding.
        StringReader sr = new StringReader(os.toString(OUTPUT_ENC));
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = builder.parse(new InputSource(sr));
        sr.close();
        return doc;
    }

    /**
     * Reads the complete DOM tree from the stream and parses it. The given stream is closed by this method.
     * 
     * @param in
     *                the stream to read from
     * @return the parsed document instance
     * @throws SAXException
     * @throws ParserConfigurationException
     *                 is an internal error
     * @throws IOException
     */
    public static Document load(InputStream in) throws SAXException, ParserConfigurationException, IOException {
        // The default factory is not namespace aware, so nodes of loaded documents report a null
        // namespace URI, and serialize passes that on.
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = builder.parse(in);
        in.close();
        return doc;
    }

    /**
     * Creates a new document with the given root element name
     * 
     * @param rootElementName
     * @return the new document
     * @throws ParserConfigurationException
     */
    public static Document createDocument(String rootElementName) throws ParserConfigurationException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = builder.newDocument();
        Element root = doc.createElement(rootElementName);
        doc.appendChild(root);
        return doc;
    }

    /**
     * Creates a document instance with the specified define doctype, xml root element and namespace
     * 
     * @param meta
     * @return the new document
     * @throws ParserConfigurationException
     */
    public static Document createDocument(XMLMeta meta) throws ParserConfigurationException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        DOMImplementation domImpl = builder.getDOMImplementation();
        // The two shorter XMLMeta constructors leave publicId and namespaceUri null, so those
        // documents get a doctype without a public id and no xmlns attribute.
        DocumentType docType = domImpl.createDocumentType(meta.doctypeRootElement, meta.publicId, meta.systemId);
        Document doc = domImpl.createDocument(meta.namespaceUri, meta.xmlRootElement, docType);
        if (meta.namespaceUri != null) {
            // The DOM keeps the namespace on the root element but adds no xmlns attribute.
            // serialize writes only the attributes in the map, so the declaration is added here as
            // a plain attribute.
            doc.getDocumentElement().setAttribute("xmlns", meta.namespaceUri);
        }
        return doc;
    }

    /**
     * Describes the doctype, xml root element and namespace of a document to create
     */
    public static class XMLMeta {
        public String doctypeRootElement;
        public String xmlRootElement;
        public String namespaceUri;
        public String publicId;
        public String systemId;

        public XMLMeta(String doctypeRootElement, String systemId, Class<?> xmlRootElementAnnotated) {
            this.doctypeRootElement = doctypeRootElement;
            this.systemId = systemId;
            // Throws IllegalArgumentException when the class carries no Root annotation.
            this.xmlRootElement = XMLMarshaller.getRootName(xmlRootElementAnnotated);
        }

        public XMLMeta(String doctypeRootElement, String systemId, String xmlRootElement) {
            this.doctypeRootElement = doctypeRootElement;
            this.systemId = systemId;
            this.xmlRootElement = xmlRootElement;
        }

        /**
         * Creates a new abstract document descriptor in terms of a xml root element, xml namespace and public and system document
         * type ids
         * 
         * @param doctypeRootElement
         * @param publicId
         * @param systemId
         * @param namespaceUri
         * @param xmlRootElement
         */
        public XMLMeta(String doctypeRootElement, String publicId, String systemId, String namespaceUri,
                String xmlRootElement) {
            this.doctypeRootElement = doctypeRootElement;
            this.publicId = publicId;
            this.systemId = systemId;
            this.namespaceUri = namespaceUri;
            this.xmlRootElement = xmlRootElement;
        }

    }

    /**
     * Transforms the document into a string. The encoding will be utf-8, the document type will be used as defined
     * and the root element with its children is serialized.
     * 
     * @param doc
     * @return the serialized document
     * @throws Exception
     */
    public static String transform(Document doc) throws Exception {
        return transform(doc, false);
    }

    /**
     * Transforms the document into a string using the {@link FastXMLSerializer}, optionally indented
     */
    public static String transform(Document doc, boolean niceFormat) throws Exception {
        StringWriter writer = new StringWriter();
        XMLDocType doctype = XMLDocType.createDOCTYPE(doc.getDoctype());

        FastXMLSerializer serializer = new FastXMLSerializer(niceFormat);
        serializer.setOutput(writer);
        // The declared encoding is only a label here, because the result is a Java string and is
        // not encoded into bytes.
        serializer.startDocument("utf-8", true);
        serializer.docdecl(doctype.toString());
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", niceFormat);
        serialize(serializer, doc.getDocumentElement());
        serializer.flush();
        return writer.toString();
    }

    /**
     * Never indents. The stream is flushed but not closed, so the caller keeps ownership of it.
     */
    public static void transform(Document doc, OutputStream out) throws Exception {
        XMLDocType doctype = XMLDocType.createDOCTYPE(doc.getDoctype());

        FastXMLSerializer serializer = new FastXMLSerializer();
        serializer.setOutput(out, "utf-8");
        serializer.startDocument("utf-8", true);
        serializer.docdecl(doctype.toString());
        serialize(serializer, doc.getDocumentElement());
        serializer.flush();
    }

    // writes the element, its attributes and its supported child nodes recursively
    private static void serialize(final XmlSerializer xml, final Node elem) throws Exception {
        // Attributes are written straight from the attribute map, so xmlns declarations come out
        // as ordinary attributes. Recursion depth equals the element nesting depth.
        xml.startTag(elem.getNamespaceURI(), elem.getNodeName());
        NamedNodeMap attribs = elem.getAttributes();
        int attributeCount = attribs.getLength();
        for (int i = 0; i < attributeCount; i++) {
            Node node = attribs.item(i);
            xml.attribute(node.getNamespaceURI(), node.getNodeName(), node.getNodeValue());
        }

        NodeList childs = elem.getChildNodes();
        int childCount = childs.getLength();
        for (int i = 0; i < childCount; i++) {
            Node node = childs.item(i);
            // Only these node types are written. Processing instructions and any other child types
            // are silently dropped.
            switch (node.getNodeType()) {
                case Node.ENTITY_REFERENCE_NODE:
                    xml.entityRef(node.getNodeValue());
                    break;
                case Node.CDATA_SECTION_NODE:
                    xml.cdsect(node.getNodeValue());
                    break;
                case Node.ELEMENT_NODE:
                    serialize(xml, node);
                    break;
                case Node.COMMENT_NODE:
                    xml.comment(node.getNodeValue());
                    break;
                case Node.TEXT_NODE:
                    xml.text(node.getNodeValue());
                    break;
                default:
                    break;

            }
        }

        xml.endTag(elem.getNamespaceURI(), elem.getNodeName());

    }

}
