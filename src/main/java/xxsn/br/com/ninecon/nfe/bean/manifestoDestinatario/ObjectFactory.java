/*
 * Registers JAXB factory methods for this package. The two create methods return new nested
 * infEvento and detEvento instances, and createEnvEvento wraps a TEnvEvento value as the envEvento
 * root element in the portal fiscal NFe namespace.
 */
package xxsn.br.com.ninecon.nfe.bean.manifestoDestinatario;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Fabrica JAXB do pacote manifestoDestinatario (contexto
 * "xxsn.br.com.ninecon.nfe.bean.manifestoDestinatario").
 */
@XmlRegistry
public class ObjectFactory {

    private static final QName _EnvEvento_QNAME = new QName("http://www.portalfiscal.inf.br/nfe", "envEvento");

    public ObjectFactory() {
    }

    public TEvento.InfEvento createTEventoInfEvento() {
        return new TEvento.InfEvento();
    }

    public TEvento.InfEvento.DetEvento createTEventoInfEventoDetEvento() {
        return new TEvento.InfEvento.DetEvento();
    }

    /** Elemento raiz envEvento (lote de eventos). */
    @XmlElementDecl(namespace = "http://www.portalfiscal.inf.br/nfe", name = "envEvento")
    public JAXBElement<TEnvEvento> createEnvEvento(TEnvEvento value) {
        // The null scope makes this a global element declaration. The shared QName supplies the
        // tag name and namespace used when marshalling.
        return new JAXBElement<TEnvEvento>(_EnvEvento_QNAME, TEnvEvento.class, null, value);
    }
}
