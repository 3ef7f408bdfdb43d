/**
 * Beans JAXB do lote de eventos do manifesto do destinatario (envEvento v1.00).
 * Namespace padrao da NF-e, sem prefixo (SEFAZ nao aceita prefixos).
 */
@XmlSchema(namespace = "http://www.portalfiscal.inf.br/nfe",
           elementFormDefault = XmlNsForm.QUALIFIED,
           xmlns = { @XmlNs(prefix = "", namespaceURI = "http://www.portalfiscal.inf.br/nfe") })
package xxsn.br.com.ninecon.nfe.bean.manifestoDestinatario;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
