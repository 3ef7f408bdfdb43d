/*
 * Adapts an NfeDadosMsg bean into an Axis2 data source that writes XML lazily. The bean and name
 * go to the base class, and serialize writes the msg field with the stored factory.
 */
package xxsn.br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento;

class RecepcaoEventoStubNfeDadosMsgClosure extends org.apache.axis2.databinding.ADBDataSource {
    
    final xxsn.br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento.RecepcaoEventoStub.NfeDadosMsg msg;
    
    private final org.apache.axiom.om.OMFactory factory;
    
    
    RecepcaoEventoStubNfeDadosMsgClosure(xxsn.br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento.RecepcaoEventoStub.NfeDadosMsg msg, org.apache.axis2.databinding.ADBBean bean, javax.xml.namespace.QName qName, org.apache.axiom.om.OMFactory factory) {
        super(bean, qName);
        this.msg = msg;
        this.factory = factory;
    }
    
    /**
     * The fixed MY_QNAME names the element, so the constructor's qName does not change the output.
     */
    public void serialize(org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter xmlWriter) throws javax.xml.stream.XMLStreamException {
        msg.serialize(RecepcaoEventoStub.NfeDadosMsg.MY_QNAME, factory, xmlWriter);
    }
}
