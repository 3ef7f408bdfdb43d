/*
 * Base class for asynchronous callbacks of the event reception stub. Subclasses override the empty
 * result and error hooks and can carry caller data, which getClientData returns.
 */
package xxsn.oracle.apps.xxsn.sefaz.nferecepcaoevento4;

public abstract class NFeRecepcaoEvento4CallbackHandler{
	protected Object clientData;

	public NFeRecepcaoEvento4CallbackHandler(Object clientData){
		this.clientData = clientData;
	}

	public NFeRecepcaoEvento4CallbackHandler(){
		this.clientData = null;
	}

	/**
	 * Get the client data
	 */
	public Object getClientData(){
		return clientData;
	}

	public void receiveResultnfeRecepcaoEvento(NFeRecepcaoEvento4Stub.NfeResultMsg result){
	}

	public void receiveErrornfeRecepcaoEvento(Exception e){
	}
}
