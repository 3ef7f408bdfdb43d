/*
 * Adapts a CteDistDFeInteresseResponse bean into an Axis2 data source whose XML is written only
 * when serialize is called. The base class keeps the bean and name from the constructor, and the
 * output comes from the response field and the stored factory.
 */
package xxsn.br.inf.portalfiscal.www.cte.wsdl.ctedistribuicaodfe;

class CTeDistribuicaoDFeStubCteDistDFeInteresseResponseClosure extends org.apache.axis2.databinding.ADBDataSource {
    
    final xxsn.br.inf.portalfiscal.www.cte.wsdl.ctedistribuicaodfe.CTeDistribuicaoDFeStub.CteDistDFeInteresseResponse response;
    
    private final org.apache.axiom.om.OMFactory factory;
    
    
    CTeDistribuicaoDFeStubCteDistDFeInteresseResponseClosure(xxsn.br.inf.portalfiscal.www.cte.wsdl.ctedistribuicaodfe.CTeDistribuicaoDFeStub.CteDistDFeInteresseResponse response, org.apache.axis2.databinding.ADBBean bean, javax.xml.namespace.QName qName, org.apache.axiom.om.OMFactory factory) {
        super(bean, qName);
        this.response = response;
        this.factory = factory;
    }
    
    /**
     * Uses the fixed MY_QNAME, so a different qName passed at construction does not rename the
     * written element.
     */
    public void serialize(org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter xmlWriter) throws javax.xml.stream.XMLStreamException {
        response.serialize(CTeDistribuicaoDFeStub.CteDistDFeInteresseResponse.MY_QNAME, factory, xmlWriter);
    }
}
