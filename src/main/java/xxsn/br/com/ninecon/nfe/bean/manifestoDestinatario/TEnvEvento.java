/*
 * JAXB mapping of a batch of events: an idLote element, then the evento elements in propOrder
 * order, with a versao attribute on the enclosing element. Callers fill it through the setters and
 * getEvento, then hand it to a JAXB marshaller.
 */
package xxsn.br.com.ninecon.nfe.bean.manifestoDestinatario;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Tipo Lote de Envio de Eventos (envEvento): idLote + 1..20 evento, atributo versao.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TEnvEvento", propOrder = { "idLote", "evento" })
public class TEnvEvento {

    @XmlElement(required = true)
    protected String idLote;
    @XmlElement(required = true)
    protected List<TEvento> evento;
    @XmlAttribute(name = "versao", required = true)
    protected String versao;

    public void setIdLote(String value) {
        this.idLote = value;
    }

    /** Lista viva dos eventos do lote (adicionar com getEvento().add(...)). */
    public List<TEvento> getEvento() {
        // Creates the list on first access so it is never null. There is no setter, so events go
        // into the returned list itself, and an empty list marshals with no evento elements.
        if (evento == null) {
            evento = new ArrayList<TEvento>();
        }
        return this.evento;
    }

    public void setVersao(String value) {
        this.versao = value;
    }
}
