/*
 * Adapts an NfeDistDFeInteresseResult_type0 bean into an Axis2 data source that writes XML on
 * demand. The constructor stores the bean and name in the base class, and serialize writes
 * resultType under the inherited parentQName.
 */
package xxsn.br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe;

class NFeDistribuicaoDFeStubNfeDistDFeInteresseResultType0Closure extends org.apache.axis2.databinding.ADBDataSource {
    
    final xxsn.br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe.NFeDistribuicaoDFeStub.NfeDistDFeInteresseResult_type0 resultType;
    
    private final org.apache.axiom.om.OMFactory factory;
    
    
    /**
     * The qName given here becomes the element name that serialize writes, through the inherited
     * parentQName.
     */
    NFeDistribuicaoDFeStubNfeDistDFeInteresseResultType0Closure(xxsn.br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe.NFeDistribuicaoDFeStub.NfeDistDFeInteresseResult_type0 result_type, org.apache.axis2.databinding.ADBBean bean, javax.xml.namespace.QName qName, org.apache.axiom.om.OMFactory factory) {
        super(bean, qName);
        this.resultType = result_type;
        this.factory = factory;
    }
    
    public void serialize(org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter xmlWriter) throws javax.xml.stream.XMLStreamException {
        resultType.serialize(parentQName, factory, xmlWriter);
    }
}
