package xxsn.br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe;

/**
 *  NFeDistribuicaoDFeCallbackHandler.java
 */
public abstract class NFeDistribuicaoDFeCallbackHandler{
    /**
     * Set once by a constructor and handed back unchanged by getClientData. Both callback methods
     * below are empty, so a result or error is ignored unless a subclass overrides them.
     */
    protected Object clientData;

    /**
     * User can pass in any object that needs to be accessed once the NonBlocking
     * Web service call is finished and appropriate method of this CallBack is called.
     * @param clientData Object mechanism by which the user can pass in user data
     * that will be avilable at the time this callback is called.
     */
    public NFeDistribuicaoDFeCallbackHandler(Object clientData){
        this.clientData = clientData;
    }

    /**
     * Please use this constructor if you don't want to set any clientData
     */
    public NFeDistribuicaoDFeCallbackHandler(){
        // With this constructor getClientData returns null, so callbacks must not assume client
        // data is present.
        this.clientData = null;
    }

    /**
     * Get the client data
     */

    public Object getClientData() {
        // Returns the object given to the constructor, or null if none was given.
        return clientData;
    }

     
        /**
         * Call back method for nfeDistDFeInteresse method
         * override this method for handling normal response from nfeDistDFeInteresse operation
         */
        public void receiveResultnfeDistDFeInteresse(
                 xxsn.br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe.NFeDistribuicaoDFeStub.NfeDistDFeInteresseResponse result
            ) {
           
        }

        /**
          * Error handler
          * override this method for handling error response from nfeDistDFeInteresse operation
          */
        public void receiveErrornfeDistDFeInteresse(java.lang.Exception e) {
            
        }
       


}
