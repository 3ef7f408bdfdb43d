package xxsn.oracle.apps.xxsn.sefaz.nferecepcaoevento4;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Stub;

import xxsn.oracle.apps.xxsn.sefaz.MensagemSefaz;

/**
 * Cliente Axis2 (ADB) do servico NFeRecepcaoEvento4 da SEFAZ (SOAP 1.2).
 * Escrito a mao, apenas com o que o projeto usa: operacao nfeRecepcaoEvento,
 * corpo nfeDadosMsg > envEvento e resposta nfeResultMsg > retEnvEvento.
 * A parte SOAP/XML comum fica em {@link MensagemSefaz}.
 */
public class NFeRecepcaoEvento4Stub extends Stub {

    public static final String NAMESPACE = "http://www.portalfiscal.inf.br/nfe/wsdl/NFeRecepcaoEvento4";
    public static final String SOAP_ACTION = NAMESPACE + "/nfeRecepcaoEvento";

    public NFeRecepcaoEvento4Stub(String endpoint) throws AxisFault {
        _serviceClient = MensagemSefaz.criaCliente(endpoint, SOAP_ACTION);
    }

    /** Chamada sincrona da operacao nfeRecepcaoEvento. */
    public NfeResultMsg nfeRecepcaoEvento(NfeDadosMsg nfeDadosMsg) throws java.rmi.RemoteException {
        return MensagemSefaz.chama(_serviceClient, nfeDadosMsg, NfeDadosMsg.MY_QNAME, null, null,
                NfeResultMsg.Factory::parse);
    }

    /** Elemento nfeDadosMsg do corpo: contem o envEvento. */
    public static class NfeDadosMsg extends MensagemSefaz.ConteudoAny {

        public static final QName MY_QNAME = new QName(NAMESPACE, "nfeDadosMsg", "");

        public static class Factory {
            public static NfeDadosMsg parse(XMLStreamReader reader) throws Exception {
                NfeDadosMsg object = new NfeDadosMsg();
                object.setExtraElement(conteudo(le(reader, MY_QNAME)));
                return object;
            }
        }
    }

    /** Elemento nfeResultMsg da resposta: contem o retEnvEvento. */
    public static class NfeResultMsg extends MensagemSefaz.ConteudoAny {

        public static final QName MY_QNAME = new QName(NAMESPACE, "nfeResultMsg", "");

        public static class Factory {
            public static NfeResultMsg parse(XMLStreamReader reader) throws Exception {
                NfeResultMsg object = new NfeResultMsg();
                object.setExtraElement(conteudo(le(reader, MY_QNAME)));
                return object;
            }
        }
    }
}
