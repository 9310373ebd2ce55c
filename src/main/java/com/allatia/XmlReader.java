/*
 * Parses XML into one shared DOM document from a byte array, from a file read by the native pak
 * reader, or from an app asset, and runs XPath queries against it. Every parse replaces the stored
 * document and a failed parse clears it, so queries reflect only the most recent successful parse.
 * Failures in parsing and in queries are logged and reported as false or as an empty string
 * instead of being thrown.
 */
package com.allatia;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlReader {
    /**
     * Set by parseStream; null before the first parse and after a failed one.
     */
    private Document document;
    private JNexusInterface jni;
    private AssetManager assets;

    private void log(String msg){
        JNexusInterface.logDebug("XML-READER: " + msg);
    }

    public XmlReader(JNexusInterface jni){
        this.jni = jni;
        this.assets = this.jni.getAssets();
    }

    /**
     * Closes the stream whatever the outcome; on failure the previous document is discarded.
     */
    public boolean parseStream(InputStream stream) {
        boolean result;
        try{
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setNamespaceAware(true);
            DocumentBuilder db = docBuilderFactory.newDocumentBuilder();
            document = db.parse(stream);
            result = true;
        }
        catch (Exception e){
            document = null;
            result = false;
            log("OpenStream - " + e);
        }
        finally {
            try {
                stream.close();
            }
            catch (Exception e) {
            }
        }
        return result;
    }

    public boolean parseBytes(byte[] bytes) {
        // Logs the whole input as text in the default charset, so large inputs produce large log
        // lines.
        log("OpenData " + new String(bytes));
        InputStream stream = null;
        try{
            stream = new ByteArrayInputStream(bytes);
        }
        catch (Exception e){
            log("OpenData - " + e);
            e.printStackTrace();
        }
        return parseStream(stream);
    }


    public boolean parsePakFile(String pakName) {
        boolean r;
        try{
            // Errors thrown by the native reader become false instead of propagating.
            r = parseBytes(NativeFunctions.read_file_in_pak(pakName));
        }
        catch (Exception e){
            r = false;
            log("OpenFilePak - " + e);

        }
        return r;

    }

    public boolean parseAssetFile(String filename) {

        boolean r;
        try{
            // A missing asset throws before parsing and gives false; otherwise parseStream closes
            // the stream.
            InputStream stream = this.assets.open(filename);
            r = parseStream(stream);
        }
        catch (Exception e){
            r = false;
            log("OpenFile - " + e);
        }
        return r;
    }

    private Object evaluateXPath(String q, QName constant) {
        XPathExpression expr = null;
        Object result = null;
        // Extract data from XML using XPath
        XPath xpath = XPathFactory.newInstance().newXPath();

        log("query is " + q);

        try {
            expr = xpath.compile(q);
        } catch (XPathExpressionException e) {
            log("Xpath compile failed");
            e.printStackTrace();
            // Compile and evaluation failures both return null, which the query methods turn into
            // "".
            return result;
        }
        if (expr != null) {
            try {
                // The QName picks the result type: NODE gives one Node or null, and NODESET gives
                // a NodeList.
                result = expr.evaluate(document, constant);
            } catch (XPathExpressionException e) {
                log("Xpath evaluation failed");
                e.printStackTrace();
                return result;
            }
        }
        if (result != null) {
            log("returning " + result.toString());
        }
        else {
            log("returning null");
        }
        return result;
    }

    public String queryString(String query) {
        Object result = evaluateXPath(query, XPathConstants.NODE);
        // NODE yields the first match in document order. getNodeValue is null for element nodes,
        // so queries should select text or attributes; for example, "/cfg/name/text()" on
        // <cfg><name>x</name></cfg> gives "x".
        return result == null ? "" : ((Node) result).getNodeValue();
    }


    public String queryFirstNodeValue(String query) {
        Object result = evaluateXPath(query, XPathConstants.NODESET);
        if (result == null)
            return ""; //$NON-NLS-1$
        else {
            // An empty match list returns ""; otherwise only the first node's value is used, as in
            // queryString.
            if (((NodeList) result).getLength() == 0)
                return ""; //$NON-NLS-1$
            return ((NodeList) result).item(0).getNodeValue();
        }
    }
}
