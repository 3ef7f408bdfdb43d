/*
 * Adapts an NfeCabecMsgE bean into an Axis2 data source whose XML is produced on demand. The
 * constructor passes the bean and name to the base class, and serialize writes cabecMsgE with the
 * stored factory.
 */
package xxsn.br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento;

class RecepcaoEventoStubNfeCabecMsgEClosure extends org.apache.axis2.databinding.ADBDataSource {
    
    final xxsn.br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento.RecepcaoEventoStub.NfeCabecMsgE cabecMsgE;
    
    private final org.apache.axiom.om.OMFactory factory;
    
    
    RecepcaoEventoStubNfeCabecMsgEClosure(xxsn.br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento.RecepcaoEventoStub.NfeCabecMsgE cabecMsgE, org.apache.axis2.databinding.ADBBean bean, javax.xml.namespace.QName qName, org.apache.axiom.om.OMFactory factory) {
        super(bean, qName);
        this.cabecMsgE = cabecMsgE;
        this.factory = factory;
    }
    
    /**
     * The name written is always NfeCabecMsgE.MY_QNAME, so the qName given at construction does
     * not change it.
     */
    public void serialize(org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter xmlWriter) throws javax.xml.stream.XMLStreamException {
        cabecMsgE.serialize(RecepcaoEventoStub.NfeCabecMsgE.MY_QNAME, factory, xmlWriter);
    }
}
