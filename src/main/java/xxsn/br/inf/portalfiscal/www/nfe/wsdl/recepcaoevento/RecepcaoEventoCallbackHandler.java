package xxsn.br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento;

/**
 *  RecepcaoEventoCallbackHandler.java
 */
public abstract class RecepcaoEventoCallbackHandler{
    /**
     * Set once by a constructor and handed back unchanged by getClientData. Both callback methods
     * below do nothing, so a subclass must override them or outcomes are lost.
     */
    protected Object clientData;

    /**
     * User can pass in any object that needs to be accessed once the NonBlocking
     * Web service call is finished and appropriate method of this CallBack is called.
     * @param clientData Object mechanism by which the user can pass in user data
     * that will be avilable at the time this callback is called.
     */
    public RecepcaoEventoCallbackHandler(Object clientData){
        this.clientData = clientData;
    }

    /**
     * Please use this constructor if you don't want to set any clientData
     */
    public RecepcaoEventoCallbackHandler(){
        // With this constructor getClientData returns null, so callbacks must not assume client
        // data exists.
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
         * Call back method for nfeRecepcaoEvento method
         * override this method for handling normal response from nfeRecepcaoEvento operation
         */
        public void receiveResultnfeRecepcaoEvento(
                 xxsn.br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento.RecepcaoEventoStub.NfeRecepcaoEventoResult result
            ) {
           
        }

        /**
          * Error handler
          * override this method for handling error response from nfeRecepcaoEvento operation
          */
        public void receiveErrornfeRecepcaoEvento(java.lang.Exception e) {
            
        }
       


}
