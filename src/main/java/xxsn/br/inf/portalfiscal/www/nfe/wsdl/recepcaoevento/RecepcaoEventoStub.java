/*
 * Client for the version 1 NFe event reception SOAP operation, which, unlike the distribution
 * clients, also sends a SOAP header. nfeRecepcaoEvento passes the body bean and the optional
 * header to MensagemSefaz.chama, which turns the header element into a SOAP header block. The
 * reply's first Body element is read by NfeRecepcaoEventoResult.Factory.parse. The body and result
 * beans each hold one arbitrary element: the envEvento going out and the reply coming back.
 * NfeCabecMsgE wraps an NfeCabecMsg that carries cUF and versaoDados as text.
 */
package xxsn.br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento;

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
 * Cliente Axis2 (ADB) do servico RecepcaoEvento (versao 1, antiga) da SEFAZ (SOAP 1.2).
 * Escrito a mao, apenas com o que o projeto usa: operacao nfeRecepcaoEvento, cabecalho SOAP
 * nfeCabecMsg (cUF, versaoDados), corpo nfeDadosMsg > envEvento e resposta
 * nfeRecepcaoEventoResult > retEnvEvento.
 * A parte SOAP/XML comum fica em {@link MensagemSefaz}.
 */
public class RecepcaoEventoStub extends Stub {

    public static final String NAMESPACE = "http://www.portalfiscal.inf.br/nfe/wsdl/RecepcaoEvento";
    public static final String SOAP_ACTION = NAMESPACE + "/nfeRecepcaoEvento";

    public RecepcaoEventoStub(String endpoint) throws AxisFault {
        // Stores the configured client in the _serviceClient field inherited from the Axis2 Stub.
        _serviceClient = MensagemSefaz.criaCliente(endpoint, SOAP_ACTION);
    }

    /** Chamada sincrona da operacao nfeRecepcaoEvento (cabecalho nfeCabecMsg opcional). */
    public NfeRecepcaoEventoResult nfeRecepcaoEvento(NfeDadosMsg nfeDadosMsg, NfeCabecMsgE nfeCabecMsg)
            throws java.rmi.RemoteException {
        // A null nfeCabecMsg sends no header. When one is given, chama casts its element to
        // OMSourcedElement and reuses the data source for the header block.
        return MensagemSefaz.chama(_serviceClient, nfeDadosMsg, NfeDadosMsg.MY_QNAME, nfeCabecMsg, NfeCabecMsgE.MY_QNAME,
                NfeRecepcaoEventoResult.Factory::parse);
    }

    /** Elemento nfeDadosMsg do corpo: contem o envEvento. */
    public static class NfeDadosMsg extends MensagemSefaz.ConteudoAny {

        public static final QName MY_QNAME = new QName(NAMESPACE, "nfeDadosMsg", "");

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            // The element name is fixed at MY_QNAME, and the envEvento set through setExtraElement
            // is written inside it.
            return factory.createOMElement(new RecepcaoEventoStubNfeDadosMsgClosure(this, this, MY_QNAME, factory), MY_QNAME);
        }
    }

    /** Tipo do cabecalho nfeCabecMsg: codigo da UF e versao dos dados. */
    public static class NfeCabecMsg extends MensagemSefaz {

        /**
         * Kept as text, so the UF code is written exactly as set, including any leading zeros.
         */
        protected String localCUF;
        protected String localVersaoDados;

        public String getCUF() {
            return localCUF;
        }

        public void setCUF(String param) {
            this.localCUF = param;
        }

        public String getVersaoDados() {
            return localVersaoDados;
        }

        public void setVersaoDados(String param) {
            this.localVersaoDados = param;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            // The element takes the caller's name; NfeCabecMsgE passes its own MY_QNAME.
            return factory.createOMElement(new RecepcaoEventoStubNfeCabecMsgClosure(this, this, parentQName, factory), parentQName);
        }

        public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter)
                throws XMLStreamException {
            abre(parentQName, xmlWriter);
            // texto skips a null value entirely, so an unset cUF or versaoDados produces a header
            // without that child.
            texto(new QName(NAMESPACE, "cUF"), localCUF, xmlWriter);
            texto(new QName(NAMESPACE, "versaoDados"), localVersaoDados, xmlWriter);
            xmlWriter.writeEndElement();
        }
    }

    /** Elemento nfeCabecMsg (cabecalho SOAP), do tipo NfeCabecMsg. */
    public static class NfeCabecMsgE extends MensagemSefaz {

        public static final QName MY_QNAME = new QName(NAMESPACE, "nfeCabecMsg", "");

        protected NfeCabecMsg localNfeCabecMsg;

        public NfeCabecMsg getNfeCabecMsg() {
            return localNfeCabecMsg;
        }

        public void setNfeCabecMsg(NfeCabecMsg param) {
            this.localNfeCabecMsg = param;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            return factory.createOMElement(new RecepcaoEventoStubNfeCabecMsgEClosure(this, this, MY_QNAME, factory), MY_QNAME);
        }

        public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter)
                throws XMLStreamException {
            // Unlike the other wrappers, an unset header is refused with an exception rather than
            // written as an empty element.
            if (localNfeCabecMsg == null) {
                throw new XMLStreamException("nfeCabecMsg nao pode ser nulo");
            }
            // Delegates with MY_QNAME so cUF and versaoDados appear directly under nfeCabecMsg,
            // with no extra wrapper element.
            localNfeCabecMsg.serialize(MY_QNAME, factory, xmlWriter);
        }
    }

    /** Elemento nfeRecepcaoEventoResult da resposta: contem o retEnvEvento. */
    public static class NfeRecepcaoEventoResult extends MensagemSefaz.ConteudoAny {

        public static final QName MY_QNAME = new QName(NAMESPACE, "nfeRecepcaoEventoResult", "");

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            return factory.createOMElement(
                    new RecepcaoEventoStubNfeRecepcaoEventoResultClosure(this, this, MY_QNAME, factory), MY_QNAME);
        }

        public static class Factory {
            public static NfeRecepcaoEventoResult parse(XMLStreamReader reader) throws Exception {
                // The reply's first Body element is nfeRecepcaoEventoResult itself, with no
                // response wrapper, so the name check and the extraction of its first child happen
                // on the same element.
                OMElement elemento = le(reader, MY_QNAME);
                NfeRecepcaoEventoResult object = new NfeRecepcaoEventoResult();
                object.setExtraElement(conteudo(elemento));
                return object;
            }
        }
    }
}
