/*
 * Adapts an NfeCabecMsg bean into an Axis2 data source that writes XML only when asked. The
 * constructor gives the bean and name to the base class, and serialize writes msg under that name
 * using the stored factory.
 */
package xxsn.br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento;

class RecepcaoEventoStubNfeCabecMsgClosure extends org.apache.axis2.databinding.ADBDataSource {
    
    final xxsn.br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento.RecepcaoEventoStub.NfeCabecMsg msg;
    
    private final org.apache.axiom.om.OMFactory factory;
    
    
    RecepcaoEventoStubNfeCabecMsgClosure(xxsn.br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento.RecepcaoEventoStub.NfeCabecMsg msg, org.apache.axis2.databinding.ADBBean bean, javax.xml.namespace.QName qName, org.apache.axiom.om.OMFactory factory) {
        super(bean, qName);
        this.msg = msg;
        this.factory = factory;
    }
    
    /**
     * The element name is the constructor's qName, read back through parentQName.
     */
    public void serialize(org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter xmlWriter) throws javax.xml.stream.XMLStreamException {
        msg.serialize(parentQName, factory, xmlWriter);
    }
}
