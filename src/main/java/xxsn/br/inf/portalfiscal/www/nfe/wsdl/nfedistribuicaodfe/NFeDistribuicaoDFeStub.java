package xxsn.br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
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
 * Cliente Axis2 (ADB) do servico NFeDistribuicaoDFe da SEFAZ (SOAP 1.2).
 * Escrito a mao, apenas com o que o projeto usa: operacao nfeDistDFeInteresse,
 * corpo nfeDistDFeInteresse > nfeDadosMsg > distDFeInt e resposta
 * nfeDistDFeInteresseResponse > nfeDistDFeInteresseResult > retDistDFeInt.
 * O transporte e o CommonsHTTPTransportSender do Axis2 (commons-httpclient 3.1),
 * portanto respeita o Protocol "https" registrado pelo chamador.
 */
public class NFeDistribuicaoDFeStub extends Stub {

    public static final String NAMESPACE = "http://www.portalfiscal.inf.br/nfe/wsdl/NFeDistribuicaoDFe";
    public static final String SOAP_ACTION = NAMESPACE + "/nfeDistDFeInteresse";

    public NFeDistribuicaoDFeStub(String endpoint) throws AxisFault {
        _serviceClient = new ServiceClient(null, null);
        Options options = _serviceClient.getOptions();
        options.setTo(new EndpointReference(endpoint));
        options.setAction(SOAP_ACTION);
        options.setSoapVersionURI(SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI);
    }

    /** Chamada sincrona da operacao nfeDistDFeInteresse. */
    public NfeDistDFeInteresseResponse nfeDistDFeInteresse(NfeDistDFeInteresse pedido) throws java.rmi.RemoteException {
        MessageContext mensagem = new MessageContext();
        try {
            OperationClient operacao = _serviceClient.createClient(ServiceClient.ANON_OUT_IN_OP);
            SOAPFactory factory = getFactory(operacao.getOptions().getSoapVersionURI());
            SOAPEnvelope envelope = factory.getDefaultEnvelope();
            envelope.getBody().addChild(pedido.getOMElement(NfeDistDFeInteresse.MY_QNAME, factory));
            mensagem.setEnvelope(envelope);
            operacao.addMessageContext(mensagem);
            operacao.execute(true);

            SOAPEnvelope resposta = operacao.getMessageContext(WSDLConstants.MESSAGE_LABEL_IN_VALUE).getEnvelope();
            OMElement corpo = resposta.getBody().getFirstElement();
            if (corpo == null) {
                throw new AxisFault("Resposta SOAP sem conteudo no Body");
            }
            return NfeDistDFeInteresseResponse.Factory.parse(corpo.getXMLStreamReaderWithoutCaching());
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

        /** Le o elemento corrente do reader para uma arvore OM completa e independente do stream. */
        static OMElement le(XMLStreamReader reader) throws XMLStreamException {
            while (!reader.isStartElement()) {
                reader.next();
            }
            OMElement elemento = new StAXOMBuilder(new StreamWrapper(reader)).getDocumentElement();
            elemento.build();
            return elemento;
        }

        /** Primeiro filho com o nome local informado (null se nao houver). */
        static OMElement filho(OMElement pai, String nome) {
            for (java.util.Iterator<?> it = pai.getChildElements(); it.hasNext();) {
                OMElement e = (OMElement) it.next();
                if (nome.equals(e.getLocalName())) {
                    return e;
                }
            }
            return null;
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

    /** Tipo do elemento nfeDadosMsg: contem o distDFeInt. */
    public static class NfeDadosMsg_type0 extends Bean {

        protected OMElement localExtraElement;

        public OMElement getExtraElement() {
            return localExtraElement;
        }

        public void setExtraElement(OMElement param) {
            this.localExtraElement = param;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            return factory.createOMElement(
                    new NFeDistribuicaoDFeStubNfeDadosMsgType0Closure(this, this, parentQName, factory), parentQName);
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

    /** Elemento nfeDistDFeInteresse (wrapper da requisicao). */
    public static class NfeDistDFeInteresse extends Bean {

        public static final QName MY_QNAME = new QName(NAMESPACE, "nfeDistDFeInteresse", "");

        protected NfeDadosMsg_type0 localNfeDadosMsg;

        public NfeDadosMsg_type0 getNfeDadosMsg() {
            return localNfeDadosMsg;
        }

        public void setNfeDadosMsg(NfeDadosMsg_type0 param) {
            this.localNfeDadosMsg = param;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            return factory.createOMElement(
                    new NFeDistribuicaoDFeStubNfeDistDFeInteresseClosure(this, this, MY_QNAME, factory), MY_QNAME);
        }

        public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter)
                throws XMLStreamException {
            abre(parentQName, xmlWriter);
            if (localNfeDadosMsg != null) {
                localNfeDadosMsg.serialize(new QName(NAMESPACE, "nfeDadosMsg"), factory, xmlWriter);
            }
            xmlWriter.writeEndElement();
        }
    }

    /** Tipo do elemento nfeDistDFeInteresseResult: contem o retDistDFeInt. */
    public static class NfeDistDFeInteresseResult_type0 extends Bean {

        protected OMElement localExtraElement;

        public OMElement getExtraElement() {
            return localExtraElement;
        }

        public void setExtraElement(OMElement param) {
            this.localExtraElement = param;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            return factory.createOMElement(
                    new NFeDistribuicaoDFeStubNfeDistDFeInteresseResultType0Closure(this, this, parentQName, factory),
                    parentQName);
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
            public static NfeDistDFeInteresseResult_type0 parse(XMLStreamReader reader) throws Exception {
                return de(le(reader));
            }

            static NfeDistDFeInteresseResult_type0 de(OMElement elemento) {
                NfeDistDFeInteresseResult_type0 object = new NfeDistDFeInteresseResult_type0();
                object.setExtraElement(conteudo(elemento));
                return object;
            }
        }
    }

    /** Elemento nfeDistDFeInteresseResponse (wrapper da resposta). */
    public static class NfeDistDFeInteresseResponse extends Bean {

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
                OMElement elemento = le(reader);
                if (!"nfeDistDFeInteresseResponse".equals(elemento.getLocalName())) {
                    throw new AxisFault("Resposta inesperada: " + elemento.getQName());
                }
                NfeDistDFeInteresseResponse object = new NfeDistDFeInteresseResponse();
                OMElement result = filho(elemento, "nfeDistDFeInteresseResult");
                if (result == null) {
                    throw new AxisFault("Resposta sem nfeDistDFeInteresseResult");
                }
                object.setNfeDistDFeInteresseResult(NfeDistDFeInteresseResult_type0.Factory.de(result));
                return object;
            }
        }
    }
}
