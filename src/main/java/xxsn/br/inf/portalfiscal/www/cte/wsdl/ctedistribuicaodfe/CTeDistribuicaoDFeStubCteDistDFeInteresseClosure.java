/*
 * Adapts a CteDistDFeInteresse bean into an Axis2 data source that writes its XML on demand. The
 * constructor hands the bean and name to the base class, and serialize writes the interesse field
 * using the stored factory.
 */
package xxsn.br.inf.portalfiscal.www.cte.wsdl.ctedistribuicaodfe;

class CTeDistribuicaoDFeStubCteDistDFeInteresseClosure extends org.apache.axis2.databinding.ADBDataSource {
    
    final xxsn.br.inf.portalfiscal.www.cte.wsdl.ctedistribuicaodfe.CTeDistribuicaoDFeStub.CteDistDFeInteresse interesse;
    
    private final org.apache.axiom.om.OMFactory factory;
    
    
    CTeDistribuicaoDFeStubCteDistDFeInteresseClosure(xxsn.br.inf.portalfiscal.www.cte.wsdl.ctedistribuicaodfe.CTeDistribuicaoDFeStub.CteDistDFeInteresse interesse, org.apache.axis2.databinding.ADBBean bean, javax.xml.namespace.QName qName, org.apache.axiom.om.OMFactory factory) {
        super(bean, qName);
        this.interesse = interesse;
        this.factory = factory;
    }
    
    /**
     * The element name is always the type's MY_QNAME, so the qName given to the constructor does
     * not change the name written here.
     */
    public void serialize(org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter xmlWriter) throws javax.xml.stream.XMLStreamException {
        interesse.serialize(CTeDistribuicaoDFeStub.CteDistDFeInteresse.MY_QNAME, factory, xmlWriter);
    }
}
