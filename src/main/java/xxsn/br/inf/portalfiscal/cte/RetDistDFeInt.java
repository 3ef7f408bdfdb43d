/*
 * JAXB binding for the CT-e distribution response: status fields, the NSU range and an optional
 * batch of compressed documents. With field access, unmarshalling fills the protected fields
 * directly in propOrder order. There are only getters, so instances come from the unmarshaller.
 * Each DocZip carries the decoded gzip bytes, its NSU and the schema name of its content.
 */
package xxsn.br.inf.portalfiscal.cte;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * retDistDFeInt - retorno da distribuicao de DF-e de interesse - CT-e (CTeDistribuicaoDFe).
 * Os docZip trazem o documento compactado em gzip; o base64 ja vem decodificado em getValue().
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "tpAmb", "verAplic", "cStat", "xMotivo", "dhResp", "ultNSU", "maxNSU",
                                  "loteDistDFeInt" })
@XmlRootElement(name = "retDistDFeInt")
public class RetDistDFeInt {

    // required affects schema generation and validation only. If the element is absent, JAXB still
    // leaves the field null.
    @XmlElement(required = true)
    protected String tpAmb;
    @XmlElement(required = true)
    protected String verAplic;
    @XmlElement(name = "cStat", required = true)
    protected String cStat;
    @XmlElement(name = "xMotivo", required = true)
    protected String xMotivo;
    @XmlElement(required = true)
    protected String dhResp;
    // Kept as text, so leading zeros in the NSU survive unchanged.
    @XmlElement(name = "ultNSU")
    protected String ultNSU;
    @XmlElement(name = "maxNSU")
    protected String maxNSU;
    // With no annotation and field access, JAXB maps this field to the element loteDistDFeInt by
    // its name.
    protected RetDistDFeInt.LoteDistDFeInt loteDistDFeInt;
    // versao is read from an attribute of the root element, not from a child element.
    @XmlAttribute(name = "versao", required = true)
    protected String versao;

    public String getTpAmb() {
        return tpAmb;
    }

    public String getVerAplic() {
        return verAplic;
    }

    public String getCStat() {
        return cStat;
    }

    public String getXMotivo() {
        return xMotivo;
    }

    public String getDhResp() {
        return dhResp;
    }

    public String getUltNSU() {
        return ultNSU;
    }

    public String getMaxNSU() {
        return maxNSU;
    }

    /** Lote de documentos; null quando nenhum documento localizado (cStat 137). */
    public RetDistDFeInt.LoteDistDFeInt getLoteDistDFeInt() {
        return loteDistDFeInt;
    }

    public String getVersao() {
        return versao;
    }

    /** loteDistDFeInt: ate 50 docZip. */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "docZip" })
    public static class LoteDistDFeInt {

        @XmlElement(required = true)
        protected List<RetDistDFeInt.LoteDistDFeInt.DocZip> docZip;

        public List<RetDistDFeInt.LoteDistDFeInt.DocZip> getDocZip() {
            // Created lazily, so callers always get a list, empty when the batch has no docZip.
            // Items added go straight into this object.
            if (docZip == null) {
                docZip = new ArrayList<RetDistDFeInt.LoteDistDFeInt.DocZip>();
            }
            return this.docZip;
        }

        /** docZip NSU="..." schema="...": conteudo base64 do documento gzip. */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = { "value" })
        public static class DocZip {

            // @XmlValue on byte[] makes JAXB treat the element text as base64Binary and decode it
            // on unmarshal.
            @XmlValue
            protected byte[] value;
            // The NSU attribute is held in a lower-case field, while the getter keeps the
            // upper-case spelling.
            @XmlAttribute(name = "NSU", required = true)
            protected String nsu;
            @XmlAttribute(name = "schema", required = true)
            protected String schema;

            /** Bytes gzip do documento (base64 ja decodificado). */
            public byte[] getValue() {
                return value;
            }

            public String getNSU() {
                return nsu;
            }

            public String getSchema() {
                return schema;
            }
        }
    }
}
