/*
 * Adapts an NfeDistDFeInteresseResponse bean into an Axis2 data source whose XML is written only
 * when serialize runs. The base class holds the bean and name from the constructor, and the output
 * comes from the response field and the stored factory.
 */
package xxsn.br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe;

class NFeDistribuicaoDFeStubNfeDistDFeInteresseResponseClosure extends org.apache.axis2.databinding.ADBDataSource {
    
    final xxsn.br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe.NFeDistribuicaoDFeStub.NfeDistDFeInteresseResponse response;
    
    private final org.apache.axiom.om.OMFactory factory;
    
    
    NFeDistribuicaoDFeStubNfeDistDFeInteresseResponseClosure(xxsn.br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe.NFeDistribuicaoDFeStub.NfeDistDFeInteresseResponse response, org.apache.axis2.databinding.ADBBean bean, javax.xml.namespace.QName qName, org.apache.axiom.om.OMFactory factory) {
        super(bean, qName);
        this.response = response;
        this.factory = factory;
    }
    
    /**
     * Because MY_QNAME is fixed, passing some other qName at construction does not rename the
     * element written here.
     */
    public void serialize(org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter xmlWriter) throws javax.xml.stream.XMLStreamException {
        response.serialize(NFeDistribuicaoDFeStub.NfeDistDFeInteresseResponse.MY_QNAME, factory, xmlWriter);
    }
}
