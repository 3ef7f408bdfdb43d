/*
 * JAXB mapping of one event, filled only through setters: the outer evento with its versao
 * attribute holds infEvento, which in turn holds detEvento. The marshaller writes the elements in
 * each propOrder sequence, so reordering an entry changes the XML that is sent. No field is
 * derived from another here. The caller computes the Id attribute and the version values and must
 * keep them consistent with tpEvento, chNFe and nSeqEvento.
 */
package xxsn.br.com.ninecon.nfe.bean.manifestoDestinatario;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Tipo Evento (evento): infEvento, seguido da Signature incluida depois pela assinatura
 * (AssinarXMLsCertfificadoA1), por isso nao mapeada aqui.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TEvento", propOrder = { "infEvento" })
public class TEvento {

    @XmlElement(required = true)
    protected TEvento.InfEvento infEvento;
    @XmlAttribute(name = "versao", required = true)
    protected String versao;

    public void setInfEvento(TEvento.InfEvento value) {
        this.infEvento = value;
    }

    public void setVersao(String value) {
        this.versao = value;
    }

    /**
     * infEvento, elementos na ordem do leiaute SEFAZ: cOrgao, tpAmb, CNPJ, chNFe, dhEvento,
     * tpEvento, nSeqEvento, verEvento, detEvento; atributo Id = "ID" + tpEvento + chNFe + nSeqEvento.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "cOrgao", "tpAmb", "cnpj", "chNFe", "dhEvento", "tpEvento",
                                      "nSeqEvento", "verEvento", "detEvento" })
    public static class InfEvento {

        @XmlElement(name = "cOrgao", required = true)
        protected String cOrgao;
        @XmlElement(required = true)
        protected String tpAmb;
        // Named CNPJ in the XML, while the field and its propOrder entry use cnpj. It is not
        // marked required, and like any null field here it is left out of the output.
        @XmlElement(name = "CNPJ")
        protected String cnpj;
        @XmlElement(required = true)
        protected String chNFe;
        @XmlElement(required = true)
        protected String dhEvento;
        @XmlElement(required = true)
        protected String tpEvento;
        // Kept as text, so any padding or formatting of the sequence number is up to the caller,
        // as is using the same value inside Id.
        @XmlElement(name = "nSeqEvento", required = true)
        protected String nSeqEvento;
        @XmlElement(required = true)
        protected String verEvento;
        @XmlElement(required = true)
        protected TEvento.InfEvento.DetEvento detEvento;
        // Set separately from the fields it is built from. Changing tpEvento, chNFe or nSeqEvento
        // later leaves this value stale until setId is called again.
        @XmlAttribute(name = "Id", required = true)
        protected String id;

        public void setCOrgao(String value) {
            this.cOrgao = value;
        }

        public void setTpAmb(String value) {
            this.tpAmb = value;
        }

        public void setCNPJ(String value) {
            this.cnpj = value;
        }

        public void setChNFe(String value) {
            this.chNFe = value;
        }

        public String getDhEvento() {
            return dhEvento;
        }

        /** Formato yyyy-MM-ddTHH:mm:ss-03:00 (TZD). */
        public void setDhEvento(String value) {
            this.dhEvento = value;
        }

        public void setTpEvento(String value) {
            this.tpEvento = value;
        }

        public void setNSeqEvento(String value) {
            this.nSeqEvento = value;
        }

        public void setVerEvento(String value) {
            this.verEvento = value;
        }

        public void setDetEvento(TEvento.InfEvento.DetEvento value) {
            this.detEvento = value;
        }

        public void setId(String value) {
            this.id = value;
        }

        /** detEvento: descEvento e, no evento 210240, a justificativa xJust. */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "descEvento", "xJust" })
        public static class DetEvento {

            @XmlElement(required = true)
            protected String descEvento;
            // Optional. When left null the element is omitted, so the same class also serves
            // events whose detail carries only descEvento.
            @XmlElement(name = "xJust")
            protected String xJust;
            @XmlAttribute(name = "versao", required = true)
            protected String versao;

            public void setDescEvento(String value) {
                this.descEvento = value;
            }

            public void setXJust(String value) {
                this.xJust = value;
            }

            public void setVersao(String value) {
                this.versao = value;
            }
        }
    }
}
