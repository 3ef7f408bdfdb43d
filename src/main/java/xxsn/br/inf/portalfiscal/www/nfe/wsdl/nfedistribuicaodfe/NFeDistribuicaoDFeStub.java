/*
 * Client for the NFe distribution-of-interest SOAP operation, built the same way as the CT-e
 * client but with NFe names and namespace. The constructor takes a ServiceClient set up by
 * MensagemSefaz. nfeDistDFeInteresse sends the request bean as the Body with no header and parses
 * the first Body element of the reply through NfeDistDFeInteresseResponse.Factory. The request
 * nests nfeDadosMsg, whose single extra element the caller fills with distDFeInt. The response
 * nests a result whose first child is kept as a detached OM element.
 */
package xxsn.br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe;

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
 * Cliente Axis2 (ADB) do servico NFeDistribuicaoDFe da SEFAZ (SOAP 1.2).
 * Escrito a mao, apenas com o que o projeto usa: operacao nfeDistDFeInteresse,
 * corpo nfeDistDFeInteresse > nfeDadosMsg > distDFeInt e resposta
 * nfeDistDFeInteresseResponse > nfeDistDFeInteresseResult > retDistDFeInt.
 * A parte SOAP/XML comum fica em {@link MensagemSefaz}.
 */
public class NFeDistribuicaoDFeStub extends Stub {

    /**
     * All wrapper QNames of this client use this namespace, and the SOAP action appends the
     * operation name to it.
     */
    public static final String NAMESPACE = "http://www.portalfiscal.inf.br/nfe/wsdl/NFeDistribuicaoDFe";
    public static final String SOAP_ACTION = NAMESPACE + "/nfeDistDFeInteresse";

    public NFeDistribuicaoDFeStub(String endpoint) throws AxisFault {
        // Sets the _serviceClient field inherited from the Axis2 Stub, which the call method uses.
        _serviceClient = MensagemSefaz.criaCliente(endpoint, SOAP_ACTION);
    }

    /** Chamada sincrona da operacao nfeDistDFeInteresse. */
    public NfeDistDFeInteresseResponse nfeDistDFeInteresse(NfeDistDFeInteresse pedido) throws java.rmi.RemoteException {
        // No header is sent because both header arguments are null. Errors, including a reply
        // element with an unexpected local name, surface as AxisFault.
        return MensagemSefaz.chama(_serviceClient, pedido, NfeDistDFeInteresse.MY_QNAME, null, null,
                NfeDistDFeInteresseResponse.Factory::parse);
    }

    /** Tipo do elemento nfeDadosMsg: contem o distDFeInt. */
    public static class NfeDadosMsg_type0 extends MensagemSefaz.ConteudoAny {

        /**
         * Uses this package's closure class for nfeDadosMsg. The element name comes from the
         * caller's parentQName.
         */
        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            return factory.createOMElement(
                    new NFeDistribuicaoDFeStubNfeDadosMsgType0Closure(this, this, parentQName, factory), parentQName);
        }
    }

    /** Elemento nfeDistDFeInteresse (wrapper da requisicao). */
    public static class NfeDistDFeInteresse extends MensagemSefaz {

        /**
         * The empty prefix makes abre write the namespace as the default namespace, with no
         * prefix.
         */
        public static final QName MY_QNAME = new QName(NAMESPACE, "nfeDistDFeInteresse", "");

        protected NfeDadosMsg_type0 localNfeDadosMsg;

        public NfeDadosMsg_type0 getNfeDadosMsg() {
            return localNfeDadosMsg;
        }

        public void setNfeDadosMsg(NfeDadosMsg_type0 param) {
            this.localNfeDadosMsg = param;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            // The element is always named MY_QNAME, regardless of parentQName.
            return factory.createOMElement(
                    new NFeDistribuicaoDFeStubNfeDistDFeInteresseClosure(this, this, MY_QNAME, factory), MY_QNAME);
        }

        public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter)
                throws XMLStreamException {
            // abre skips the xmlns declaration when this namespace is already the default in
            // scope, so nfeDadosMsg inside is written without repeating it.
            abre(parentQName, xmlWriter);
            // When nfeDadosMsg is unset, an empty nfeDistDFeInteresse element is written.
            if (localNfeDadosMsg != null) {
                localNfeDadosMsg.serialize(new QName(NAMESPACE, "nfeDadosMsg"), factory, xmlWriter);
            }
            xmlWriter.writeEndElement();
        }
    }

    /** Tipo do elemento nfeDistDFeInteresseResult: contem o retDistDFeInt. */
    public static class NfeDistDFeInteresseResult_type0 extends MensagemSefaz.ConteudoAny {

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            return factory.createOMElement(
                    new NFeDistribuicaoDFeStubNfeDistDFeInteresseResultType0Closure(this, this, parentQName, factory),
                    parentQName);
        }

        public static class Factory {
            public static NfeDistDFeInteresseResult_type0 parse(XMLStreamReader reader) throws Exception {
                // le advances to the next start element and builds a complete tree that is
                // independent of the reader. The element name is not checked here.
                return de(le(reader));
            }

            static NfeDistDFeInteresseResult_type0 de(OMElement elemento) {
                NfeDistDFeInteresseResult_type0 object = new NfeDistDFeInteresseResult_type0();
                // Keeps only the first child element, detached from the wrapper. Other children
                // are discarded.
                object.setExtraElement(conteudo(elemento));
                return object;
            }
        }
    }

    /** Elemento nfeDistDFeInteresseResponse (wrapper da resposta). */
    public static class NfeDistDFeInteresseResponse extends MensagemSefaz {

        public static final QName MY_QNAME = new QName(NAMESPACE, "nfeDistDFeInteresseResponse", "");

        protected NfeDistDFeInteresseResult_type0 localNfeDistDFeInteresseResult;

        public NfeDistDFeInteresseResult_type0 getNfeDistDFeInteresseResult() {
            return localNfeDistDFeInteresseResult;
        }

        public void setNfeDistDFeInteresseResult(NfeDistDFeInteresseResult_type0 param) {
            this.localNfeDistDFeInteresseResult = param;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            return factory.createOMElement(
                    new NFeDistribuicaoDFeStubNfeDistDFeInteresseResponseClosure(this, this, MY_QNAME, factory), MY_QNAME);
        }

        public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter)
                throws XMLStreamException {
            abre(parentQName, xmlWriter);
            if (localNfeDistDFeInteresseResult != null) {
                localNfeDistDFeInteresseResult.serialize(
                        new QName(NAMESPACE, "nfeDistDFeInteresseResult"), factory, xmlWriter);
            }
            xmlWriter.writeEndElement();
        }

        public static class Factory {
            public static NfeDistDFeInteresseResponse parse(XMLStreamReader reader) throws Exception {
                // Only the local name is compared, so the same local name in another namespace
                // still passes.
                OMElement elemento = le(reader, MY_QNAME);
                NfeDistDFeInteresseResponse object = new NfeDistDFeInteresseResponse();
                // Looks only at direct children by local name. Its absence raises a fault instead
                // of returning an empty response.
                OMElement result = filho(elemento, "nfeDistDFeInteresseResult");
                if (result == null) {
                    throw new AxisFault("Resposta sem nfeDistDFeInteresseResult");
                }
                // Calls de on the already built element instead of parsing it again from a stream.
                object.setNfeDistDFeInteresseResult(NfeDistDFeInteresseResult_type0.Factory.de(result));
                return object;
            }
        }
    }
}
