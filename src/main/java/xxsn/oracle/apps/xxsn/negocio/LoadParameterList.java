/*
 * Reads the concurrent request's parameters in enumeration order and returns their values keyed by
 * 0-based position. It logs each index, name and value through StatusConcurrent.wtrLog. The table
 * is also kept in the args field, which is replaced on each call.
 */
package xxsn.oracle.apps.xxsn.negocio;

import java.util.Hashtable;

import oracle.apps.fnd.cp.request.CpContext;
import oracle.apps.fnd.cp.request.LogFile;
import oracle.apps.fnd.util.NameValueType;
import oracle.apps.fnd.util.ParameterList;

import xxsn.oracle.apps.xxsn.util.StatusConcurrent;

public class LoadParameterList {
	
	private Hashtable<Integer, String> args;
	
	public Hashtable<Integer, String> loadParameterList(CpContext cpContext, LogFile log){
		StatusConcurrent concurrent = new StatusConcurrent();
		ParameterList paramList = cpContext.getParameterList();
		args = new Hashtable<Integer, String>();
		NameValueType valueType = null;
		int l_iCountParam = 0;
		
		concurrent.wtrLog("| [LoadParameterList] Parametros do concurrent ", log);
		
		while(paramList.hasMoreElements()){
			valueType = paramList.nextParameter();
			concurrent.wtrLog("|  ["+l_iCountParam+" "+valueType.getName()+"]:"+valueType.getValue(), log);
			// Hashtable.put throws NullPointerException on a null value, so a parameter without a
			// value stops the loop with that exception.
			args.put(l_iCountParam, valueType.getValue());
			l_iCountParam++;
		}
		
		concurrent.wtrLog("| [LoadParameterList] Parametros do concurrent ", log);
		
		return args;
	}

}
