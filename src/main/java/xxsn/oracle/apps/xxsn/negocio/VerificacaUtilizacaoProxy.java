/*
 * Prepares process-wide state before outbound HTTP calls. It redirects System.out to saida.txt in
 * the certificate directory, then sets or clears the JVM http proxy system properties according to
 * the proxy flag in Configuracao. Both effects are global to the JVM, so every later System.out
 * print and HTTP connection in the process sees them.
 */
package xxsn.oracle.apps.xxsn.negocio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;

import oracle.apps.fnd.cp.request.LogFile;

import xxsn.oracle.apps.xxsn.modelagem.Configuracao;
import xxsn.oracle.apps.xxsn.util.StatusConcurrent;

public class VerificacaUtilizacaoProxy {
	
	// saida.txt aberto na chamada anterior, fechado quando o proximo o substitui
	private static PrintStream saida;

	public void setProxy(Configuracao configuracaoInfra, LogFile log){
		StatusConcurrent concurrent = new StatusConcurrent();
		
		try {
			// The new stream is installed before the previous one is closed, so System.out is not
			// left on a closed stream; if opening fails, both System.out and saida stay as they
			// were.
			PrintStream anterior = saida;
			// The directory is concatenated directly, so getDirCertificado must end with a path
			// separator.
			saida = new PrintStream(new File(configuracaoInfra.getDirCertificado()+"saida.txt"));
			System.setOut(saida);
			if (anterior != null) {
				anterior.close();
			}
		} catch (FileNotFoundException e) {
			concurrent.wtrLog("|   [setProxy] Erro."+e, log);
			e.printStackTrace();
		}
		
		concurrent.wtrLog("|   [setProxy] getProxyVerificar() "+configuracaoInfra.getProxyVerificar(), log);
		// Only the text "true", in any case and with surrounding blanks ignored, enables the
		// proxy; null or any other value takes the else branch and removes host and port.
		if (configuracaoInfra.getProxyVerificar() != null && configuracaoInfra.getProxyVerificar().trim().equalsIgnoreCase("true")){
			concurrent.wtrLog("|   [setProxy] TRUE.", log);
			concurrent.wtrLog("|   [setProxy] Usando proxy.", log);
			concurrent.wtrLog("|   [setProxy] proxy      : " + configuracaoInfra.getProxyUrl(), log);
			concurrent.wtrLog("|   [setProxy] proxy port : " + configuracaoInfra.getProxyPort(), log);
			System.setProperty("http.proxySet", "true");
			System.setProperty("http.proxyHost", configuracaoInfra.getProxyUrl());
			System.setProperty("http.proxyPort", configuracaoInfra.getProxyPort());
			System.setProperty("http.proxyUser", configuracaoInfra.getProxyUser());
			System.setProperty("http.proxyPassword", configuracaoInfra.getProxyPassword());
		} else {
			concurrent.wtrLog("|   [setProxy] FALSE.", log);
			System.setProperty("http.proxySet", "false");
			System.getProperties().remove("http.proxyHost");
			System.getProperties().remove("http.proxyPort");
		}
	}

}
