/*
 * Parses a license XML file once in the constructor and answers every query from the kept DOM. The
 * dates and the trial flag come from XPath text lookups under data. Two checks verify signatures
 * with a caller-supplied RSA key. verifySignature treats the base64 key element, byte-reversed, as
 * a SHA512withRSA signature over the hex-decoded device id. verifyXmlSignature validates the first
 * XML-DSig Signature element. The XML security library is initialised when the class loads and
 * checked again before XML verification.
 */
package license;

import org.apache.xml.security.signature.XMLSignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.ArrayUtils;

import org.apache.xml.security.utils.Base64;

import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/***
 * The class represents the XML license file.
 */
public class LicenseFile {
    static {
        // Runs once at class load, before any instance exists, so XMLSignature can be used in
        // verifyXmlSignature.
        if (!org.apache.xml.security.Init.isInitialized())
            org.apache.xml.security.Init.init();
    }

    Document document;

    public LicenseFile(File file) throws ParserConfigurationException, IOException, SAXException {
        // Try-with-resources closes the reader once parsing ends; only the parsed Document is
        // kept.
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(file))) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getElementsByTagNameNS to find the Signature
            // element in verifyXmlSignature.
            factory.setNamespaceAware(true);
            try {
                // Reject DOCTYPE declarations so that no external entities are resolved.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // The parser does not support this feature.
            }
            document = factory.newDocumentBuilder().parse(new InputSource(r));
        }
    }

    /**
     * The creation date of the license file. May be null.
     */
    public DateTime getCreatedDate() {
        try {
            XPathFactory xpFactory = XPathFactory.newInstance();
            XPath xPath = xpFactory.newXPath();
            // The leading // matches a data element anywhere in the document, and a STRING result
            // takes the text of the first match in document order.
            String dateTimeStr = (String) xPath.evaluate("//data/createdDate/text()",
                    document, XPathConstants.STRING);
            return DateTime.parse(dateTimeStr);
        } catch (XPathExpressionException e) {
            return null;
        }
    }

    /**
     * The expiration date of the license file. May be null.
     */
    public DateTime getExpirationDate() {
        try {
            XPathFactory xpFactory = XPathFactory.newInstance();
            XPath xPath = xpFactory.newXPath();
            String dateTimeStr = (String) xPath.evaluate("//data/expirationDate/text()",
                    document, XPathConstants.STRING);
            return DateTime.parse(dateTimeStr);
        } catch (XPathExpressionException e) {
            return null;
        }
    }

    /**
     * Returns whether the license file represents a trial.
     */
    public boolean isTrial() {
        try {
            XPathFactory xpFactory = XPathFactory.newInstance();
            XPath xPath = xpFactory.newXPath();
            String trialStr = (String) xPath.evaluate("//data/trial/text()",
                    document, XPathConstants.STRING);
            // parseBoolean is true only for "true" in any letter case; missing or other text gives
            // false.
            return Boolean.parseBoolean(trialStr);
        } catch (XPathExpressionException e) {
            return false;
        }
    }

    /**
     * Verifies that the key stored in the license file is a valid signature of the given device id.
     */
    public boolean verifySignature(PublicKey pubKey, String deviceId) {
        try {
            XPathFactory xpFactory = XPathFactory.newInstance();
            XPath xPath = xpFactory.newXPath();
            String signatureB64 = (String) xPath.evaluate("//data/key/text()",
                    document, XPathConstants.STRING);
            // The decoded bytes are reversed in place before verifying, so the signature is stored
            // in reverse byte order.
            byte[] signatureBytes = Base64.decode(signatureB64);
            ArrayUtils.reverse(signatureBytes);
            Signature sig = Signature.getInstance("SHA512withRSA");
            sig.initVerify(pubKey);
            // deviceId must be an even-length hex string; anything else raises DecoderException
            // and the method returns false.
            sig.update(org.apache.commons.codec.binary.Hex.decodeHex(deviceId));
            if (sig.verify(signatureBytes))
                return true;
        } catch (NoSuchAlgorithmException e) {
        } catch (SignatureException e) {
        } catch (InvalidKeyException e) {
        } catch (XPathExpressionException e) {
        } catch (org.apache.commons.codec.DecoderException e) {
        } catch (org.apache.xml.security.exceptions.Base64DecodingException e) {
        }

        return false;
    }

    /**
     * Verifies that the entire license has been signed correctly.
     */
    public boolean verifyXmlSignature(PublicKey pubKey) {
        try {
            if (!org.apache.xml.security.Init.isInitialized())
                org.apache.xml.security.Init.init();

            // Only the first Signature element is checked; with none, the result is false.
            NodeList nl = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");

            if (nl.getLength() > 0) {
                Element signatureElement = (Element) nl.item(0);
                XMLSignature signature = new XMLSignature(signatureElement, "");
                return signature.checkSignatureValue(pubKey);
            }
        } catch (org.apache.xml.security.exceptions.XMLSecurityException e) {
        }

        return false;
    }
}
