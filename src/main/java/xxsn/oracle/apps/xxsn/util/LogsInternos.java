package xxsn.oracle.apps.xxsn.util;

/**
 * Writes to standard output, not to the concurrent request log.
 */
public class LogsInternos{
	/**
	 * Objectivo : Imprimir o log de erro
	 */
	public void error(String error){
		System.out.println("| ERROR: " + error);
	}

	/**
	 * Objectivo : Imprimir o log de informação
	 */
	public void info(String info){
		System.out.println("| INFO: " + info);
	}
}
