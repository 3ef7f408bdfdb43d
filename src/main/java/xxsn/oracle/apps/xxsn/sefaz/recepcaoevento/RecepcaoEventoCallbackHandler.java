package xxsn.oracle.apps.xxsn.sefaz.recepcaoevento;

import xxsn.br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento.RecepcaoEventoStub;

/**
 *  RecepcaoEventoCallbackHandler Callback class, Users can extend this class and implement
 *  their own receiveResult and receiveError methods.
 */
public abstract class RecepcaoEventoCallbackHandler{
	protected Object clientData;

	public RecepcaoEventoCallbackHandler(Object clientData){
		this.clientData = clientData;
	}

	/**
	 * With this constructor getClientData always returns null.
	 */
	public RecepcaoEventoCallbackHandler(){
		this.clientData = null;
	}

	/**
	 * Get the client data
	 */
	public Object getClientData(){
		return clientData;
	}

	public void receiveResultnfeRecepcaoEvento(RecepcaoEventoStub.NfeRecepcaoEventoResult result){
	}

	/**
	 * An empty body means call errors are swallowed unless a subclass overrides it.
	 */
	public void receiveErrornfeRecepcaoEvento(Exception e){
	}
}
