/*
 * Adapts an NfeDadosMsg_type0 bean into an Axis2 data source whose XML is produced only when a
 * writer asks for it. The constructor passes the bean and name to the base class, and serialize
 * writes msgType under that name with the stored factory.
 */
package xxsn.br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe;

class NFeDistribuicaoDFeStubNfeDadosMsgType0Closure extends org.apache.axis2.databinding.ADBDataSource {
    
    final xxsn.br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe.NFeDistribuicaoDFeStub.NfeDadosMsg_type0 msgType;
    
    private final org.apache.axiom.om.OMFactory factory;
    
    
    NFeDistribuicaoDFeStubNfeDadosMsgType0Closure(xxsn.br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe.NFeDistribuicaoDFeStub.NfeDadosMsg_type0 msgType, org.apache.axis2.databinding.ADBBean bean, javax.xml.namespace.QName qName, org.apache.axiom.om.OMFactory factory) {
        super(bean, qName);
        this.msgType = msgType;
        this.factory = factory;
    }
    
    /**
     * Output is taken from msgType rather than the base-class bean, so if the two differ the XML
     * follows msgType.
     */
    public void serialize(org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter xmlWriter) throws javax.xml.stream.XMLStreamException {
        msgType.serialize(parentQName, factory, xmlWriter);
    }
}
