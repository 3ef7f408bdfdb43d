/*
 * Adapts an NfeRecepcaoEventoResult bean into an Axis2 data source whose XML is written only when
 * a writer asks for it. The constructor hands the bean and name to the base class, and serialize
 * writes the result field using the stored factory.
 */
package xxsn.br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento;

class RecepcaoEventoStubNfeRecepcaoEventoResultClosure extends org.apache.axis2.databinding.ADBDataSource {
    
    final xxsn.br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento.RecepcaoEventoStub.NfeRecepcaoEventoResult result;
    
    private final org.apache.axiom.om.OMFactory factory;
    
    
    RecepcaoEventoStubNfeRecepcaoEventoResultClosure(xxsn.br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento.RecepcaoEventoStub.NfeRecepcaoEventoResult result, org.apache.axis2.databinding.ADBBean bean, javax.xml.namespace.QName qName, org.apache.axiom.om.OMFactory factory) {
        super(bean, qName);
        this.result = result;
        this.factory = factory;
    }
    
    /**
     * The element is always named by NfeRecepcaoEventoResult.MY_QNAME, so a different qName passed
     * to the constructor has no effect on this output.
     */
    public void serialize(org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter xmlWriter) throws javax.xml.stream.XMLStreamException {
        result.serialize(RecepcaoEventoStub.NfeRecepcaoEventoResult.MY_QNAME, factory, xmlWriter);
    }
}
