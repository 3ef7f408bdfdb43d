/*
 * Client for the CT-e distribution-of-interest SOAP operation. The constructor gets a configured
 * ServiceClient from MensagemSefaz. cteDistDFeInteresse sends the request bean as the Body with no
 * SOAP header and hands the first Body element of the reply to
 * CteDistDFeInteresseResponse.Factory.parse. The nested beans extend MensagemSefaz. The request
 * wraps cteDadosMsg, which holds one arbitrary element that the caller sets to the distDFeInt XML.
 * The response wraps a result element whose first child is kept detached as an OM tree.
 */
package xxsn.br.inf.portalfiscal.www.cte.wsdl.ctedistribuicaodfe;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Stub;
import org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter;

import xxsn.oracle.apps.xxsn.sefaz.MensagemSefaz;

/**
 * Cliente Axis2 (ADB) do servico CTeDistribuicaoDFe da SEFAZ (SOAP 1.2).
 * Escrito a mao, apenas com o que o projeto usa: operacao cteDistDFeInteresse,
 * corpo cteDistDFeInteresse > cteDadosMsg > distDFeInt (CT-e) e resposta
 * cteDistDFeInteresseResponse > cteDistDFeInteresseResult > retDistDFeInt (namespace do CT-e).
 * A parte SOAP/XML comum fica em {@link MensagemSefaz}.
 */
public class CTeDistribuicaoDFeStub extends Stub {

    /**
     * Every wrapper QName in this class uses this namespace, and the SOAP action is this namespace
     * plus the operation name.
     */
    public static final String NAMESPACE = "http://www.portalfiscal.inf.br/cte/wsdl/CTeDistribuicaoDFe";
    public static final String SOAP_ACTION = NAMESPACE + "/cteDistDFeInteresse";

    public CTeDistribuicaoDFeStub(String endpoint) throws AxisFault {
        // _serviceClient is the field inherited from the Axis2 Stub, and the call method reads it.
        _serviceClient = MensagemSefaz.criaCliente(endpoint, SOAP_ACTION);
    }

    /** Chamada sincrona da operacao cteDistDFeInteresse. */
    public CteDistDFeInteresseResponse cteDistDFeInteresse(CteDistDFeInteresse pedido) throws java.rmi.RemoteException {
        // The two null arguments mean no SOAP header is added. Any failure arrives as an
        // AxisFault, including a reply whose first Body element has another local name.
        return MensagemSefaz.chama(_serviceClient, pedido, CteDistDFeInteresse.MY_QNAME, null, null,
                CteDistDFeInteresseResponse.Factory::parse);
    }

    /** Tipo do elemento cteDadosMsg: contem o distDFeInt. */
    public static class CteDadosMsg_type0 extends MensagemSefaz.ConteudoAny {

        /**
         * Builds the element from this package's cteDadosMsg closure class instead of
         * MensagemSefaz's private Closure. The element takes whatever name the caller passes.
         */
        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            return factory.createOMElement(
                    new CTeDistribuicaoDFeStubCteDadosMsgType0Closure(this, this, parentQName, factory), parentQName);
        }
    }

    /** Elemento cteDistDFeInteresse (wrapper da requisicao). */
    public static class CteDistDFeInteresse extends MensagemSefaz {

        /**
         * The empty prefix means abre writes this namespace as the default namespace rather than
         * with a prefix.
         */
        public static final QName MY_QNAME = new QName(NAMESPACE, "cteDistDFeInteresse", "");

        protected CteDadosMsg_type0 localCteDadosMsg;

        public CteDadosMsg_type0 getCteDadosMsg() {
            return localCteDadosMsg;
        }

        public void setCteDadosMsg(CteDadosMsg_type0 param) {
            this.localCteDadosMsg = param;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            // The element name is always MY_QNAME, whatever parentQName the caller gives.
            return factory.createOMElement(
                    new CTeDistribuicaoDFeStubCteDistDFeInteresseClosure(this, this, MY_QNAME, factory), MY_QNAME);
        }

        public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter)
                throws XMLStreamException {
            // abre declares the default namespace only if it differs from the one in scope, so the
            // nested cteDadosMsg in the same namespace gets no repeated xmlns.
            abre(parentQName, xmlWriter);
            // A null cteDadosMsg yields an empty cteDistDFeInteresse element.
            if (localCteDadosMsg != null) {
                localCteDadosMsg.serialize(new QName(NAMESPACE, "cteDadosMsg"), factory, xmlWriter);
            }
            xmlWriter.writeEndElement();
        }
    }

    /** Tipo do elemento cteDistDFeInteresseResult: contem o retDistDFeInt (namespace do CT-e). */
    public static class CteDistDFeInteresseResult_type0 extends MensagemSefaz.ConteudoAny {

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            return factory.createOMElement(
                    new CTeDistribuicaoDFeStubCteDistDFeInteresseResultType0Closure(this, this, parentQName, factory),
                    parentQName);
        }

        public static class Factory {
            public static CteDistDFeInteresseResult_type0 parse(XMLStreamReader reader) throws Exception {
                // le skips to the next start element and builds it fully, so the result no longer
                // depends on the reader. No name check is made here.
                return de(le(reader));
            }

            static CteDistDFeInteresseResult_type0 de(OMElement elemento) {
                CteDistDFeInteresseResult_type0 object = new CteDistDFeInteresseResult_type0();
                // The first child element is detached from the wrapper and kept, and any further
                // children are dropped.
                object.setExtraElement(conteudo(elemento));
                return object;
            }
        }
    }

    /** Elemento cteDistDFeInteresseResponse (wrapper da resposta). */
    public static class CteDistDFeInteresseResponse extends MensagemSefaz {

        public static final QName MY_QNAME = new QName(NAMESPACE, "cteDistDFeInteresseResponse", "");

        protected CteDistDFeInteresseResult_type0 localCteDistDFeInteresseResult;

        public CteDistDFeInteresseResult_type0 getCteDistDFeInteresseResult() {
            return localCteDistDFeInteresseResult;
        }

        public void setCteDistDFeInteresseResult(CteDistDFeInteresseResult_type0 param) {
            this.localCteDistDFeInteresseResult = param;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            return factory.createOMElement(
                    new CTeDistribuicaoDFeStubCteDistDFeInteresseResponseClosure(this, this, MY_QNAME, factory), MY_QNAME);
        }

        public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter)
                throws XMLStreamException {
            abre(parentQName, xmlWriter);
            if (localCteDistDFeInteresseResult != null) {
                localCteDistDFeInteresseResult.serialize(
                        new QName(NAMESPACE, "cteDistDFeInteresseResult"), factory, xmlWriter);
            }
            xmlWriter.writeEndElement();
        }

        public static class Factory {
            public static CteDistDFeInteresseResponse parse(XMLStreamReader reader) throws Exception {
                // The check compares local names only, so a reply with the same local name in
                // another namespace is still accepted.
                OMElement elemento = le(reader, MY_QNAME);
                CteDistDFeInteresseResponse object = new CteDistDFeInteresseResponse();
                // Searches direct children by local name. A missing result is treated as an error,
                // not as an empty response.
                OMElement result = filho(elemento, "cteDistDFeInteresseResult");
                if (result == null) {
                    throw new AxisFault("Resposta sem cteDistDFeInteresseResult");
                }
                // Goes through de rather than parse because the element is already a fully built
                // OM tree.
                object.setCteDistDFeInteresseResult(CteDistDFeInteresseResult_type0.Factory.de(result));
                return object;
            }
        }
    }
}
