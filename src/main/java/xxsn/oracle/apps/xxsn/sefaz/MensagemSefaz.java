package xxsn.oracle.apps.xxsn.sefaz;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMSourcedElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.soap.SOAP11Constants;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.databinding.ADBBean;
import org.apache.axis2.databinding.ADBDataSource;
import org.apache.axis2.databinding.utils.writer.MTOMAwareXMLSerializer;
import org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter;
import org.apache.axis2.util.StreamWrapper;
import org.apache.axis2.wsdl.WSDLConstants;

/**
 * Base comum dos clientes Axis2 (ADB) escritos a mao para os servicos da SEFAZ
 * (NFeDistribuicaoDFe, CTeDistribuicaoDFe, RecepcaoEvento v1 e NFeRecepcaoEvento4).
 * <p>
 * Os beans (mensagens) de cada Stub estendem esta classe, que faz a leitura/escrita de XML;
 * os metodos estaticos {@link #criaCliente(String, String)} e {@link #chama} fazem a parte
 * SOAP 1.2 comum a todos os Stubs. O transporte e o CommonsHTTPTransportSender do Axis2
 * (commons-httpclient 3.1), portanto respeita o Protocol "https" registrado pelo chamador.
 */
public abstract class MensagemSefaz implements ADBBean {

    /** Le o bean da resposta (normalmente o Factory.parse da mensagem de retorno). */
    public interface LeitorResposta<T> {
        T parse(XMLStreamReader reader) throws Exception;
    }

    /** Cria o ServiceClient de um Stub: endpoint, SOAP action e SOAP 1.2. */
    public static ServiceClient criaCliente(String endpoint, String soapAction) throws AxisFault {
        ServiceClient cliente = new ServiceClient(null, null);
        Options options = cliente.getOptions();
        options.setTo(new EndpointReference(endpoint));
        options.setAction(soapAction);
        options.setSoapVersionURI(SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI);
        return cliente;
    }

    /**
     * Chamada sincrona: monta o envelope (cabecalho SOAP opcional), envia, e le o primeiro
     * elemento do Body da resposta com o leitor informado, antes de liberar a conexao.
     * Qualquer erro sai como AxisFault (RemoteException).
     */
    public static <T> T chama(ServiceClient cliente, MensagemSefaz corpo, QName qCorpo,
            MensagemSefaz cabecalho, QName qCabecalho, LeitorResposta<T> leitor) throws AxisFault {
        MessageContext mensagem = new MessageContext();
        try {
            OperationClient operacao = cliente.createClient(ServiceClient.ANON_OUT_IN_OP);
            SOAPFactory factory = fabrica(operacao.getOptions().getSoapVersionURI());
            SOAPEnvelope envelope = factory.getDefaultEnvelope();
            if (cabecalho != null) {
                // o Header SOAP so aceita SOAPHeaderBlock: o bloco usa o mesmo data source (Closure) do elemento
                OMSourcedElement elemento = (OMSourcedElement) cabecalho.getOMElement(qCabecalho, factory);
                envelope.getHeader().addChild(factory.createSOAPHeaderBlock(
                        elemento.getLocalName(), elemento.getNamespace(), elemento.getDataSource()));
            }
            envelope.getBody().addChild(corpo.getOMElement(qCorpo, factory));
            mensagem.setEnvelope(envelope);
            operacao.addMessageContext(mensagem);
            operacao.execute(true);

            SOAPEnvelope resposta = operacao.getMessageContext(WSDLConstants.MESSAGE_LABEL_IN_VALUE).getEnvelope();
            OMElement primeiro = resposta.getBody().getFirstElement();
            if (primeiro == null) {
                throw new AxisFault("Resposta SOAP sem conteudo no Body");
            }
            return leitor.parse(primeiro.getXMLStreamReaderWithoutCaching());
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

    /** Mesma escolha do Stub.getFactory do Axis2 (protegido, so acessivel aos Stubs). */
    private static SOAPFactory fabrica(String soapVersionURI) {
        if (SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(soapVersionURI)) {
            return OMAbstractFactory.getSOAP12Factory();
        } else if (SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(soapVersionURI)) {
            return OMAbstractFactory.getSOAP11Factory();
        }
        throw new RuntimeException("Unknown SOAP version");
    }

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

    /**
     * Elemento OM (expandido sob demanda) deste bean. Os Stubs que tem classes *Closure
     * no proprio pacote sobrescrevem este metodo para usa-las.
     */
    public OMElement getOMElement(QName parentQName, OMFactory factory) {
        return factory.createOMElement(new Closure(this, parentQName, factory), parentQName);
    }

    /** Abre o elemento usando namespace default (sem prefixo). */
    protected static void abre(QName qName, XMLStreamWriter w) throws XMLStreamException {
        String ns = qName.getNamespaceURI();
        boolean declarar = !ns.equals(w.getNamespaceContext().getNamespaceURI(""));
        w.writeStartElement("", qName.getLocalPart(), ns);
        if (declarar) {
            w.writeDefaultNamespace(ns);
            w.setDefaultNamespace(ns);
        }
    }

    /** Escreve um elemento simples de texto (omitido se o valor for null). */
    protected static void texto(QName qName, String valor, XMLStreamWriter w) throws XMLStreamException {
        if (valor != null) {
            abre(qName, w);
            w.writeCharacters(valor);
            w.writeEndElement();
        }
    }

    /** Le o elemento corrente do reader para uma arvore OM completa e independente do stream. */
    protected static OMElement le(XMLStreamReader reader) throws XMLStreamException {
        while (!reader.isStartElement()) {
            reader.next();
        }
        OMElement elemento = new StAXOMBuilder(new StreamWrapper(reader)).getDocumentElement();
        elemento.build();
        return elemento;
    }

    /** Como {@link #le(XMLStreamReader)}, conferindo o nome local do elemento esperado. */
    protected static OMElement le(XMLStreamReader reader, QName esperado) throws XMLStreamException, AxisFault {
        OMElement elemento = le(reader);
        if (!esperado.getLocalPart().equals(elemento.getLocalName())) {
            throw new AxisFault("Resposta inesperada: " + elemento.getQName());
        }
        return elemento;
    }

    /** Primeiro filho com o nome local informado (null se nao houver). */
    protected static OMElement filho(OMElement pai, String nome) {
        for (java.util.Iterator<?> it = pai.getChildElements(); it.hasNext();) {
            OMElement e = (OMElement) it.next();
            if (nome.equals(e.getLocalName())) {
                return e;
            }
        }
        return null;
    }

    /** Primeiro elemento filho, desligado do pai (conteudo "any"). */
    protected static OMElement conteudo(OMElement pai) {
        OMElement e = pai.getFirstElement();
        if (e != null) {
            e.detach();
        }
        return e;
    }

    /** Bean de um elemento da WSDL cujo conteudo e um unico elemento qualquer ("any"). */
    public abstract static class ConteudoAny extends MensagemSefaz {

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
    }

    /** Data source generico de um bean (papel das classes *Closure geradas pelo Axis2). */
    private static class Closure extends ADBDataSource {

        private final MensagemSefaz bean;
        private final OMFactory factory;

        Closure(MensagemSefaz bean, QName qName, OMFactory factory) {
            super(bean, qName);
            this.bean = bean;
            this.factory = factory;
        }

        public void serialize(MTOMAwareXMLStreamWriter xmlWriter) throws XMLStreamException {
            bean.serialize(parentQName, factory, xmlWriter);
        }
    }
}
