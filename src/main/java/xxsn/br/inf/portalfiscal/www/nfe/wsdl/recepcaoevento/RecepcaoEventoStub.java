package xxsn.br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMSourcedElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.databinding.ADBBean;
import org.apache.axis2.databinding.utils.writer.MTOMAwareXMLSerializer;
import org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter;
import org.apache.axis2.util.StreamWrapper;
import org.apache.axis2.wsdl.WSDLConstants;

/**
 * Cliente Axis2 (ADB) do servico RecepcaoEvento (versao 1, antiga) da SEFAZ (SOAP 1.2).
 * Escrito a mao, apenas com o que o projeto usa: operacao nfeRecepcaoEvento, cabecalho SOAP
 * nfeCabecMsg (cUF, versaoDados), corpo nfeDadosMsg > envEvento e resposta
 * nfeRecepcaoEventoResult > retEnvEvento.
 * O transporte e o CommonsHTTPTransportSender do Axis2 (commons-httpclient 3.1),
 * portanto respeita o Protocol "https" registrado pelo chamador.
 */
public class RecepcaoEventoStub extends Stub {

    public static final String NAMESPACE = "http://www.portalfiscal.inf.br/nfe/wsdl/RecepcaoEvento";
    public static final String SOAP_ACTION = NAMESPACE + "/nfeRecepcaoEvento";

    public RecepcaoEventoStub(String endpoint) throws AxisFault {
        _serviceClient = new ServiceClient(null, null);
        Options options = _serviceClient.getOptions();
        options.setTo(new EndpointReference(endpoint));
        options.setAction(SOAP_ACTION);
        options.setSoapVersionURI(SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI);
    }

    /** Chamada sincrona da operacao nfeRecepcaoEvento (cabecalho nfeCabecMsg opcional). */
    public NfeRecepcaoEventoResult nfeRecepcaoEvento(NfeDadosMsg nfeDadosMsg, NfeCabecMsgE nfeCabecMsg)
            throws java.rmi.RemoteException {
        MessageContext mensagem = new MessageContext();
        try {
            OperationClient operacao = _serviceClient.createClient(ServiceClient.ANON_OUT_IN_OP);
            SOAPFactory factory = getFactory(operacao.getOptions().getSoapVersionURI());
            SOAPEnvelope envelope = factory.getDefaultEnvelope();
            if (nfeCabecMsg != null) {
                // o Header SOAP so aceita SOAPHeaderBlock: o bloco usa o mesmo data source (Closure) do elemento
                OMSourcedElement cabecalho = (OMSourcedElement) nfeCabecMsg.getOMElement(NfeCabecMsgE.MY_QNAME, factory);
                envelope.getHeader().addChild(factory.createSOAPHeaderBlock(
                        cabecalho.getLocalName(), cabecalho.getNamespace(), cabecalho.getDataSource()));
            }
            envelope.getBody().addChild(nfeDadosMsg.getOMElement(NfeDadosMsg.MY_QNAME, factory));
            mensagem.setEnvelope(envelope);
            operacao.addMessageContext(mensagem);
            operacao.execute(true);

            SOAPEnvelope resposta = operacao.getMessageContext(WSDLConstants.MESSAGE_LABEL_IN_VALUE).getEnvelope();
            OMElement corpo = resposta.getBody().getFirstElement();
            if (corpo == null) {
                throw new AxisFault("Resposta SOAP sem conteudo no Body");
            }
            return NfeRecepcaoEventoResult.Factory.parse(corpo.getXMLStreamReaderWithoutCaching());
        } catch (AxisFault e) {
            throw e;
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        } finally {
            // libera a conexao HTTP (a resposta ja foi toda lida para objetos em memoria)
            try {
                if (mensagem.getTransportOut() != null) {
                    mensagem.getTransportOut().getSender().cleanup(mensagem);
                }
            } catch (AxisFault e) {
                // NOP
            }
        }
    }

    /** Base comum dos beans ADB deste cliente: leitura/escrita de XML. */
    abstract static class Bean implements ADBBean {

        public abstract void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter)
                throws XMLStreamException;

        public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter, boolean serializeType)
                throws XMLStreamException {
            serialize(parentQName, factory, xmlWriter);
        }

        /** Serializa em texto e rele (o MTOMAwareOMBuilder do Axis2 nao aceita redeclarar o namespace default). */
        public XMLStreamReader getPullParser(QName qName) throws XMLStreamException {
            StringWriter texto = new StringWriter();
            MTOMAwareXMLStreamWriter writer = new MTOMAwareXMLSerializer(StAXUtils.createXMLStreamWriter(texto));
            serialize(qName, null, writer);
            writer.flush();
            return StAXUtils.createXMLStreamReader(new StringReader(texto.toString()));
        }

        /** Abre o elemento usando namespace default (sem prefixo). */
        static void abre(QName qName, XMLStreamWriter w) throws XMLStreamException {
            String ns = qName.getNamespaceURI();
            boolean declarar = !ns.equals(w.getNamespaceContext().getNamespaceURI(""));
            w.writeStartElement("", qName.getLocalPart(), ns);
            if (declarar) {
                w.writeDefaultNamespace(ns);
                w.setDefaultNamespace(ns);
            }
        }

        /** Escreve um elemento simples de texto (omitido se o valor for null). */
        static void texto(QName qName, String valor, XMLStreamWriter w) throws XMLStreamException {
            if (valor != null) {
                abre(qName, w);
                w.writeCharacters(valor);
                w.writeEndElement();
            }
        }

        /** Le o elemento corrente do reader para uma arvore OM completa e independente do stream. */
        static OMElement le(XMLStreamReader reader) throws XMLStreamException {
            while (!reader.isStartElement()) {
                reader.next();
            }
            OMElement elemento = new StAXOMBuilder(new StreamWrapper(reader)).getDocumentElement();
            elemento.build();
            return elemento;
        }

        /** Primeiro elemento filho, desligado do pai (conteudo "any"). */
        static OMElement conteudo(OMElement pai) {
            OMElement e = pai.getFirstElement();
            if (e != null) {
                e.detach();
            }
            return e;
        }
    }

    /** Elemento nfeDadosMsg do corpo: contem o envEvento. */
    public static class NfeDadosMsg extends Bean {

        public static final QName MY_QNAME = new QName(NAMESPACE, "nfeDadosMsg", "");

        protected OMElement localExtraElement;

        public OMElement getExtraElement() {
            return localExtraElement;
        }

        public void setExtraElement(OMElement param) {
            this.localExtraElement = param;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            return factory.createOMElement(new RecepcaoEventoStubNfeDadosMsgClosure(this, this, MY_QNAME, factory), MY_QNAME);
        }

        public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter)
                throws XMLStreamException {
            abre(parentQName, xmlWriter);
            if (localExtraElement != null) {
                localExtraElement.serialize(xmlWriter);
            }
            xmlWriter.writeEndElement();
        }
    }

    /** Tipo do cabecalho nfeCabecMsg: codigo da UF e versao dos dados. */
    public static class NfeCabecMsg extends Bean {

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
            return factory.createOMElement(new RecepcaoEventoStubNfeCabecMsgClosure(this, this, parentQName, factory), parentQName);
        }

        public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter)
                throws XMLStreamException {
            abre(parentQName, xmlWriter);
            texto(new QName(NAMESPACE, "cUF"), localCUF, xmlWriter);
            texto(new QName(NAMESPACE, "versaoDados"), localVersaoDados, xmlWriter);
            xmlWriter.writeEndElement();
        }
    }

    /** Elemento nfeCabecMsg (cabecalho SOAP), do tipo NfeCabecMsg. */
    public static class NfeCabecMsgE extends Bean {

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
            if (localNfeCabecMsg == null) {
                throw new XMLStreamException("nfeCabecMsg nao pode ser nulo");
            }
            localNfeCabecMsg.serialize(MY_QNAME, factory, xmlWriter);
        }
    }

    /** Elemento nfeRecepcaoEventoResult da resposta: contem o retEnvEvento. */
    public static class NfeRecepcaoEventoResult extends Bean {

        public static final QName MY_QNAME = new QName(NAMESPACE, "nfeRecepcaoEventoResult", "");

        protected OMElement localExtraElement;

        public OMElement getExtraElement() {
            return localExtraElement;
        }

        public void setExtraElement(OMElement param) {
            this.localExtraElement = param;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            return factory.createOMElement(
                    new RecepcaoEventoStubNfeRecepcaoEventoResultClosure(this, this, MY_QNAME, factory), MY_QNAME);
        }

        public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter)
                throws XMLStreamException {
            abre(parentQName, xmlWriter);
            if (localExtraElement != null) {
                localExtraElement.serialize(xmlWriter);
            }
            xmlWriter.writeEndElement();
        }

        public static class Factory {
            public static NfeRecepcaoEventoResult parse(XMLStreamReader reader) throws Exception {
                OMElement elemento = le(reader);
                if (!MY_QNAME.getLocalPart().equals(elemento.getLocalName())) {
                    throw new AxisFault("Resposta inesperada: " + elemento.getQName());
                }
                NfeRecepcaoEventoResult object = new NfeRecepcaoEventoResult();
                object.setExtraElement(conteudo(elemento));
                return object;
            }
        }
    }
}
