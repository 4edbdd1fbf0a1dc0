/*
 * Turns a params XML stream into a ParamsFile. parse reads the whole stream into bytes first, so
 * the same bytes can be parsed as DOM and also kept as xmlString. Each setting is then read from
 * the first element with its tag anywhere under the root. A missing tag gives a null string, a
 * zero expiry interval or an empty conversion ID list. Any failure is logged and rethrown to the
 * caller.
 */
package com.seldania.sdk.params;

import android.util.Log;

import com.seldania.sdk.util.BtLog;
import com.seldania.sdk.util.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ParamsFileParser {
    private static final String FILE_EXPIRY_INTERVAL_TAG = "file-expiry-interval";
    private static final String BASE_SERVER_URL_TAG = "base-server-url";
    private static final String APP_WALL_URL_TAG = "appwall-url";
    private static final String APP_INTERSTITIAL_URL_TAG = "interstitial-url";
    private static final String LAUNCH_BEACON_AUID_TAG = "launch-beacon-auid";
    private static final String CONVERSION_IDS_TAG = "cvid";
    private static final String CUSTOM_REQUEST_ARGS_TAG = "custom-request-arg";

    public ParamsFile parse(InputStream inputStream) throws Exception {
        final DocumentBuilderFactory paramsFactory = DocumentBuilderFactory.newInstance();
        // Do not expand entity references from the downloaded document
        paramsFactory.setExpandEntityReferences(false);
        try {
            // The caller's stream is read to its end here, and the in-memory copy takes its place
            // for the parser.
            byte[] xml = Util.toByteArray(inputStream);
            inputStream = new ByteArrayInputStream(xml);
            DocumentBuilder paramsXmlBuilder = paramsFactory.newDocumentBuilder();
            // Nor fetch its external entities or DTD: each reads as empty
            paramsXmlBuilder.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document paramsDoc = paramsXmlBuilder.parse(inputStream);
            Element paramsElement = paramsDoc.getDocumentElement();
            ParamsFile params = new ParamsFile();
            // A missing tag gives 0, so validUntil is the parse time. Non-numeric text throws
            // NumberFormatException, which the catch logs and rethrows.
            params.setFileExpiryInterval(getLong(paramsElement, FILE_EXPIRY_INTERVAL_TAG));

            params.baseServerUrl = getString(paramsElement, BASE_SERVER_URL_TAG);
            params.appWallUrl = getString(paramsElement, APP_WALL_URL_TAG);
            params.appIntersitialUrl = getString(paramsElement, APP_INTERSTITIAL_URL_TAG);

            params.launchBeaconAuid = getString(paramsElement, LAUNCH_BEACON_AUID_TAG);

            params.conversionIds = getStringList(paramsElement, CONVERSION_IDS_TAG);

            params.customRequestArgs = getString(paramsElement, CUSTOM_REQUEST_ARGS_TAG);

            // Decodes the bytes with the platform default charset.
            params.xmlString = new String(xml);
            return params;
        } catch (Exception e) {
            BtLog.log(Log.ERROR, "Error parsing params.xml");
            BtLog.log(Log.ERROR, Log.getStackTraceString(e));
            throw e;
        }
    }

    private long getLong(Element el, String tagName) {
        String value = getString(el, tagName);
        return value == null ? 0 : Long.parseLong(value, 10);
    }

    private String getString(Element el, String tagName) {
        // getElementsByTagName searches all descendants, so a nested element with the same tag
        // also counts; only the first match in document order is used.
        NodeList elList = el.getElementsByTagName(tagName);
        if (elList.getLength() == 0) {
            return null;
        }
        Node child = elList.item(0).getFirstChild();
        // An empty element gives an empty string rather than null, so callers can tell an empty
        // tag from a missing one.
        if (child == null) return "";
        return child.getNodeValue().trim();
    }

    private List<String> getStringList(Element el, String tagName) {
        String cvidList = getString(el, CONVERSION_IDS_TAG);
        // Splits on commas and keeps the pieces untrimmed; for example, "a, ,b" gives a, a space
        // and b, and the filter below leaves a and b.
        List<String> cvids = Util.asLinkedList(cvidList == null ? new String[0] : cvidList.split(","));
        // Filter out empty and whitespace only entries. (Happens with the empty cvid list.)
        for (Iterator<String> it = cvids.iterator(); it.hasNext(); ) {
            if (it.next().trim().length() == 0) {
                it.remove();
            }
        }
        return cvids;
    }
}
