package xxsn.oracle.apps.xxsn.sefaz.nferecepcaoevento4;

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
import org.apache.axis2.databinding.ADBDataSource;
import org.apache.axis2.databinding.utils.writer.MTOMAwareXMLSerializer;
import org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter;
import org.apache.axis2.util.StreamWrapper;
import org.apache.axis2.wsdl.WSDLConstants;

/**
 * Cliente Axis2 (ADB) do servico NFeRecepcaoEvento4 da SEFAZ (SOAP 1.2).
 * Escrito a mao, apenas com o que o projeto usa: operacao nfeRecepcaoEvento,
 * corpo nfeDadosMsg > envEvento e resposta nfeResultMsg > retEnvEvento.
 * O transporte e o CommonsHTTPTransportSender do Axis2 (commons-httpclient 3.1),
 * portanto respeita o Protocol "https" registrado pelo chamador.
 */
public class NFeRecepcaoEvento4Stub extends Stub {

    public static final String NAMESPACE = "http://www.portalfiscal.inf.br/nfe/wsdl/NFeRecepcaoEvento4";
    public static final String SOAP_ACTION = NAMESPACE + "/nfeRecepcaoEvento";

    public NFeRecepcaoEvento4Stub(String endpoint) throws AxisFault {
        _serviceClient = new ServiceClient(null, null);
        Options options = _serviceClient.getOptions();
        options.setTo(new EndpointReference(endpoint));
        options.setAction(SOAP_ACTION);
        options.setSoapVersionURI(SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI);
    }

    /** Chamada sincrona da operacao nfeRecepcaoEvento. */
    public NfeResultMsg nfeRecepcaoEvento(NfeDadosMsg nfeDadosMsg) throws java.rmi.RemoteException {
        MessageContext mensagem = new MessageContext();
        try {
            OperationClient operacao = _serviceClient.createClient(ServiceClient.ANON_OUT_IN_OP);
            SOAPFactory factory = getFactory(operacao.getOptions().getSoapVersionURI());
            SOAPEnvelope envelope = factory.getDefaultEnvelope();
            envelope.getBody().addChild(nfeDadosMsg.getOMElement(NfeDadosMsg.MY_QNAME, factory));
            mensagem.setEnvelope(envelope);
            operacao.addMessageContext(mensagem);
            operacao.execute(true);

            SOAPEnvelope resposta = operacao.getMessageContext(WSDLConstants.MESSAGE_LABEL_IN_VALUE).getEnvelope();
            OMElement corpo = resposta.getBody().getFirstElement();
            if (corpo == null) {
                throw new AxisFault("Resposta SOAP sem conteudo no Body");
            }
            return NfeResultMsg.Factory.parse(corpo.getXMLStreamReaderWithoutCaching());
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

    /** Data source que serializa um bean deste cliente (papel das classes *Closure dos outros pacotes). */
    static class BeanClosure extends ADBDataSource {

        private final Bean bean;
        private final OMFactory factory;

        BeanClosure(Bean bean, QName qName, OMFactory factory) {
            super(bean, qName);
            this.bean = bean;
            this.factory = factory;
        }

        public void serialize(MTOMAwareXMLStreamWriter xmlWriter) throws XMLStreamException {
            bean.serialize(parentQName, factory, xmlWriter);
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

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            return factory.createOMElement(new BeanClosure(this, parentQName, factory), parentQName);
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
    }

    /** Bean de um elemento da WSDL cujo conteudo e um unico elemento qualquer ("any"). */
    abstract static class ElementoAny extends Bean {

        protected OMElement localExtraElement;

        public OMElement getExtraElement() {
            return localExtraElement;
        }

        public void setExtraElement(OMElement param) {
            this.localExtraElement = param;
        }

        public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter)
                throws XMLStreamException {
            abre(parentQName, xmlWriter);
            if (localExtraElement != null) {
                localExtraElement.serialize(xmlWriter);
            }
            xmlWriter.writeEndElement();
        }

        /** Preenche o bean a partir do reader posicionado no elemento esperado. */
        void preenche(XMLStreamReader reader, QName esperado) throws Exception {
            OMElement elemento = le(reader);
            if (!esperado.getLocalPart().equals(elemento.getLocalName())) {
                throw new AxisFault("Resposta inesperada: " + elemento.getQName());
            }
            OMElement conteudo = elemento.getFirstElement();
            if (conteudo != null) {
                conteudo.detach();
            }
            setExtraElement(conteudo);
        }
    }

    /** Elemento nfeDadosMsg do corpo: contem o envEvento. */
    public static class NfeDadosMsg extends ElementoAny {

        public static final QName MY_QNAME = new QName(NAMESPACE, "nfeDadosMsg", "");

        public static class Factory {
            public static NfeDadosMsg parse(XMLStreamReader reader) throws Exception {
                NfeDadosMsg object = new NfeDadosMsg();
                object.preenche(reader, MY_QNAME);
                return object;
            }
        }
    }

    /** Elemento nfeResultMsg da resposta: contem o retEnvEvento. */
    public static class NfeResultMsg extends ElementoAny {

        public static final QName MY_QNAME = new QName(NAMESPACE, "nfeResultMsg", "");

        public static class Factory {
            public static NfeResultMsg parse(XMLStreamReader reader) throws Exception {
                NfeResultMsg object = new NfeResultMsg();
                object.preenche(reader, MY_QNAME);
                return object;
            }
        }
    }
}
