/**
 * Makes JAXB bind this package's elements as qualified in the XML Signature namespace.
 */
@XmlSchema(namespace = "http://www.w3.org/2000/09/xmldsig#", elementFormDefault = XmlNsForm.QUALIFIED)
package xxsn.oracle.apps.xxsn.modelagem;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
