/*
 * Adapts an NfeDistDFeInteresse bean into an Axis2 data source that writes its XML lazily. The
 * constructor gives the bean and name to the base class, and serialize writes the interesse field
 * using the stored factory.
 */
package xxsn.br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe;

class NFeDistribuicaoDFeStubNfeDistDFeInteresseClosure extends org.apache.axis2.databinding.ADBDataSource {
    
    final xxsn.br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe.NFeDistribuicaoDFeStub.NfeDistDFeInteresse interesse;
    
    private final org.apache.axiom.om.OMFactory factory;
    
    
    NFeDistribuicaoDFeStubNfeDistDFeInteresseClosure(xxsn.br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe.NFeDistribuicaoDFeStub.NfeDistDFeInteresse interesse, org.apache.axis2.databinding.ADBBean bean, javax.xml.namespace.QName qName, org.apache.axiom.om.OMFactory factory) {
        super(bean, qName);
        this.interesse = interesse;
        this.factory = factory;
    }
    
    /**
     * The element is always named by the type's MY_QNAME, so the qName passed to the constructor
     * does not affect this output.
     */
    public void serialize(org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter xmlWriter) throws javax.xml.stream.XMLStreamException {
        interesse.serialize(NFeDistribuicaoDFeStub.NfeDistDFeInteresse.MY_QNAME, factory, xmlWriter);
    }
}
