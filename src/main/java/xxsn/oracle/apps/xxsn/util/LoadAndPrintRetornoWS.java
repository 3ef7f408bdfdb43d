/*
 * Parses an XML response string into a DOM and returns the text of one element, writing the value
 * to the concurrent request log through StatusConcurrent. Parse and configuration failures are
 * logged and give null. A NullPointerException from a missing element or a null argument starts
 * fallback lookups instead.
 */
package xxsn.oracle.apps.xxsn.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.apps.fnd.cp.request.LogFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LoadAndPrintRetornoWS{
	public String loadAndPrintXml(String sXml, String sTag, String sTag1, LogFile log){
		StatusConcurrent stsC = new StatusConcurrent();
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setNamespaceAware(true);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder;
		String sRet = null;
		Node nNode = null;
		Document xDocument = null;
		try{
			// Block DOCTYPE declarations (external entities) when the parser supports it
			try{
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch(ParserConfigurationException unsupported){
			}

			dBuilder = dbFactory.newDocumentBuilder();
			xDocument = dBuilder.parse(new InputSource(new StringReader(sXml)));

			NodeList nl = xDocument.getElementsByTagName(sTag);
			// Only the first match in document order is used. item(0) returns null when the tag is
			// absent, which surfaces as a NullPointerException below.
			nNode = nl.item(0);

			// With a non-empty sTag1, the value is the first sTag1 element nested inside that
			// first sTag element. Otherwise it is the whole text content of the outer element.
			if(!sTag1.equals("")){
				Element e = (Element)nNode;
				NodeList l = e.getElementsByTagName(sTag1);
				Node n = l.item(0);
				sRet = n.getTextContent();
			} else{
				sRet = nNode.getTextContent();
			}
			stsC.wtrLog("|     " + sTag + " : " + sRet, log);
		} catch(SAXException e){
			stsC.wtrLog("    [loadAndPrintXml] SAXException : " + e, log);
			e.printStackTrace();
		} catch(IOException e){
			stsC.wtrLog("    [loadAndPrintXml] IOException : " + e, log);
			e.printStackTrace();
		} catch(ParserConfigurationException e){
			stsC.wtrLog("    [loadAndPrintXml] ParserConfigurationException : " + e, log);
			e.printStackTrace();
		} catch(NullPointerException e){
			stsC.wtrLog("    [loadAndPrintXml] NullPointerException : " + e, log);
			// Fallback chain: retry the outer tag's own text, then the first sTag1 anywhere in the
			// document. If both are missing, the method returns null. If parsing never finished,
			// xDocument is null, so both retries fail too.
			try{
				NodeList nl = xDocument.getElementsByTagName(sTag);
				nNode = nl.item(0);
				sRet = nNode.getTextContent();
			} catch(NullPointerException er){
				try{
					stsC.wtrLog("    [loadAndPrintXml interno] NullPointerException : " + er, log);

					NodeList nl = xDocument.getElementsByTagName(sTag1);
					nNode = nl.item(0);
					sRet = nNode.getTextContent();

				} catch(NullPointerException ez){
					stsC.wtrLog("    [loadAndPrintXml interno final] NullPointerException : " + ez, log);
				}
			}
		}

		return sRet;

	}
}
