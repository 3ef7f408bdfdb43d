/*
 * Runs as a concurrent program that launches NFEE_EXEC_JAVA_VAL_SH.sh with the request's
 * parameters and turns the script's output into log lines and a printed report. runProgram loads
 * the parameters into the shared args table and checks manifest (NRE) requests. It then builds the
 * argument list and calls execServiceSefaz, which starts the script, logs its output up to
 * <<START_REPORT>> and collects the later lines for showReport to print in the VAL, NRE or NMD
 * layout. Statuses are set through setStatusConcurrent, which releases the connection and exits
 * the JVM, so the first status set ends the program.
 */
package xxsn.oracle.apps.xxsn.nfe;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import oracle.apps.fnd.cp.request.CpContext;
import oracle.apps.fnd.cp.request.JavaConcurrentProgram;
import oracle.apps.fnd.cp.request.LogFile;
import oracle.apps.fnd.cp.request.OutFile;
import oracle.apps.fnd.cp.request.ReqCompletion;
import oracle.apps.fnd.cp.request.ReqDetails;
import oracle.apps.fnd.util.NameValueType;
import oracle.apps.fnd.util.ParameterList;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;

public class NfeeExecServiceSefaz implements JavaConcurrentProgram {

	public static final String RCS_ID = "$Header: NfeeExecServiceSefaz.class 120.5.0.002 2016/08/16 07:00:05 appsdev noship $";

	protected Connection conn = null;
	protected CpContext ctxContext;
	protected OutFile out;
	protected LogFile log;
	protected ReqCompletion reqc;
	protected ReqDetails reqd;
	/**
	 * Parameter values keyed by 0-based Integer position, filled by loadParameterList and read
	 * through getParameter.
	 */
	protected Hashtable args = new Hashtable();
	/**
	 * Directory holding the shell script, read from the NFEE_CACERTS_PATH profile at the start of
	 * runProgram.
	 */
	private String profileCaminhoShell = "";

	public void runProgram(CpContext cpContext) {
		log = cpContext.getLogFile();
		out = cpContext.getOutFile();
		reqc = cpContext.getReqCompletion();
		reqd = cpContext.getReqDetails();
		conn = cpContext.getJDBCConnection();
		ctxContext = cpContext;
		String l_sServiceName = "";
		String[] l_sArgs = null;
		String l_sMsg = "";

		profileCaminhoShell = cpContext.getProfileStore().getProfile(
		        "NFEE_CACERTS_PATH");

		int l_iCountParam = 0;

		try {
			// Java reads "GMT-2" as two hours behind UTC; the default zone is JVM-wide and sets
			// the timestamps written by wtrLog and getSysdate.
			TimeZone.setDefault(TimeZone.getTimeZone("GMT-2"));

			wtrLog("Inicio do processo de execucao de servicos Sefaz 5.01");
			loadParameterList();
			// Parameter 2 selects the service and is also the first element of the argument array
			// handed to the script.
			l_sServiceName = getParameter(2);

			if (l_sServiceName.equals("NRE")) {
				wtrLog("Executando Servico de Manifesto");
				// Indices 2 to size-1 are copied except 7, hence size minus 3 slots: with 10
				// parameters, indices 2 to 9 give eight values, and skipping index 7 leaves 7.
				l_sArgs = new String[args.size() - 3];
				for (int x = 2; x < args.size(); x++) {
					// o parametro 7 nao e repassado; espacos sao codificados como "%10"
					if (x != 7) {
						l_sArgs[l_iCountParam] = ((String) args.get(x))
						        .replaceAll(" ", "%10");
						l_iCountParam++;
					}
				}
				// For event code 210200, when the database reports no eligible NF, status 1 is set
				// and setStatusConcurrent exits, so the script is not run.
				if (getParameter(5).equals("210200")) { // Confirmar a Operacao
					// verifica se ha alguma NF para confirmacao
					if (!isNFConfirmOperation()) {
						l_sMsg = "Nenhuma NF aprovada carregada pelo manifesto esta disponivel para \"Confirmar a Operacao\" no Sefaz !!!";
						wtrOut(l_sMsg);
						setStatusConcurrent(1, l_sMsg);
					}
				} else if (getParameter(5).equals("210240")
				        && (getParameter(8) == null
				                || getParameter(8).equals("")
				                || getParameter(8).length() < 15 || getParameter(
				                8).length() > 255)) { // Operacao nao Realizada
					// Reached for event code 210240 when parameter 8, the justification, is empty
					// or outside 15 to 255 characters; status 2 then ends the program.
					wtrLog("O campo Justificativa deve ter no minimo 15 caracteres e no maximo 255.");
					wtrOut("O campo Justificativa deve ter no minimo 15 caracteres e no maximo 255.");
					setStatusConcurrent(2, "O campo Justificativa deve ter no minimo 15 caracteres e no maximo 255.");
					return;
				}
			} else {
				wtrLog("Executando Servico de Sefaz");
				// Indices 2 to size-1 are copied unchanged, so size minus 2 slots are needed: 6
				// parameters give 4.
				l_sArgs = new String[args.size() - 2];
				for (int x = 2; x < args.size(); x++) {
					l_sArgs[l_iCountParam] = (String) args.get(x);
					l_iCountParam++;
				}
			}
			// Failures inside execServiceSefaz set status 2 and exit on their own, so the success
			// status below is reached only after the script ran and its report was printed.
			execServiceSefaz(l_sArgs);
			wtrLog("Fim do processo de execucao de servicos Sefaz 5.01");
			setStatusConcurrent(0, "Execucao realizada com sucesso!!!");

		} catch (Exception ex) {
			wtrLog(ex.getMessage());
			setStatusConcurrent(2, ex.getMessage());
		}
	}

	public void wtrLog(String msg) {
		// Each line is prefixed with the time in the default zone as dd/MM/yyyy HH:mm:ss, followed
		// by a dash.
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Calendar currentDate = Calendar.getInstance();
		currentDate.setTime(new Date());
		log.writeln(df.format(currentDate.getTime()) + "-" + msg, 0);
	}

	public void wtrOut(String msg) {
		out.writeln(msg);
	}

	public void setStatusConcurrent(int statusId, String message) {

		// The codes passed in this class are 0 for success, 1 when there is nothing to process and
		// 2 for errors. System.exit stops the JVM, so no caller resumes after this call and a
		// later status never replaces the first.
		reqc.setCompletion(statusId, message);
		ctxContext.releaseJDBCConnection();
		System.exit(0);
	}

	public void loadParameterList() {
		ParameterList paramList = ctxContext.getParameterList();
		NameValueType valueType = null;
		int l_iCountParam = 0;

		while (paramList.hasMoreElements()) {
			valueType = paramList.nextParameter();
			wtrLog("Parameter[" + l_iCountParam + "]"
			        + ":" + valueType.getValue());
			args.put(l_iCountParam, valueType.getValue());
			l_iCountParam++;
		}
	}

	public String getParameter(int parameterNum) {

		// Absent indexes yield an empty string rather than null, so callers compare the result
		// with equals directly.
		String l_sValue = "";

		if (args != null) {
			if (args.containsKey(parameterNum)) {
				l_sValue = (String) args.get(parameterNum);
			}
		}
		return l_sValue;
	}

	/**
	 * Esse metodo e responsavel pela chamada do shellscript que ira subir o Java. Entrada: parametros do Java
	 */
	public void execServiceSefaz(String[] argsParam) {
		// The argument array is the script path, then parameters 0 and 1, then argsParam, which
		// starts with parameter 2. For non-NRE parameters A, B, VAL, X the process gets script, A,
		// B, VAL, X.
		wtrLog("called execServiceSefaz - begin");
		ArrayList reportArry = new ArrayList();
		boolean l_bReport = false;
		String[] l_sSplitLine = null;

		try {
			wtrLog("*****************");
			wtrLog("VALOR DO PERFIL : " + profileCaminhoShell);
			wtrLog("Arquivo Shell   : NFEE_EXEC_JAVA_VAL_SH.sh");

			List<String> listOpcoes = new ArrayList<String>();
			// This space-joined string is only logged; the process receives the list elements as
			// separate arguments, so a value containing spaces stays one argument.
			String l_sExecCommand = getParameter(0) + " " + getParameter(1);
			listOpcoes.add(profileCaminhoShell + File.separator
			        + "NFEE_EXEC_JAVA_VAL_SH.sh");
			listOpcoes.add(getParameter(0));
			listOpcoes.add(getParameter(1));
			String l_sArgs = "";

			for (int x = 0; x < argsParam.length; x++) {
				listOpcoes.add(argsParam[x]);
				l_sArgs = l_sArgs + " " + argsParam[x];
			}
			l_sExecCommand += l_sArgs;
			String[] opcoes = new String[listOpcoes.size()];
			int pont = 0;
			for (String opt : listOpcoes) {
				wtrLog("Montando Parametros[" + pont + "] - " + opt);
				opcoes[pont] = opt;
				pont++;
			}

			wtrLog("Iniciando processo Executa Sefaz");
			wtrLog("Comando Gerado: " + l_sExecCommand);
			wtrLog("Tratamento Axis Versus LOG Em servidores NFS");

			wtrLog("Chamando Shell Script UNIX");

			// stderr do script vai para o stderr do programa (nao entra no log nem no relatorio)
			Process process = new ProcessBuilder(opcoes).redirectError(ProcessBuilder.Redirect.INHERIT).start();

			wtrLog("Executado Shell Script UNIX");
			InputStream l_is = process.getInputStream();
			InputStreamReader l_isr = new InputStreamReader(l_is);
			BufferedReader l_br = new BufferedReader(l_isr);

			// linhas antes de <<START_REPORT>> vao para o log; as seguintes formam o relatorio
			String l_sLine = "";
			// The line holding <<START_REPORT>> is neither logged nor kept. Each later line is
			// split on <<REPORT>> and element 1 is stored, so "x<<REPORT>>12;345" stores "12;345".
			// A later line without text after the marker throws and ends with status 2.
			while ((l_sLine = l_br.readLine()) != null) {
				if (l_sLine.indexOf("<<START_REPORT>>") == -1 && !l_bReport) {
					wtrLog(l_sLine);
				} else {
					if (l_bReport) {
						l_sSplitLine = l_sLine.split("<<REPORT>>");
						reportArry.add(l_sSplitLine[1]);
					}
					l_bReport = true;
				}
	        }
			l_br.close();
			// Standard output is read to the end before waitFor, so the script cannot stall
			// writing to a full pipe.
			process.waitFor();

			showReport(reportArry, getParameter(2));

		} catch (IOException e) {
			wtrLog("Error execServiceSefaz IOException:" + e.getMessage());
			setStatusConcurrent(2, e.getMessage());
		} catch (Exception ex) {
			wtrLog("Error execServiceSefaz Exception:" + ex.getMessage());
			ex.printStackTrace();
			setStatusConcurrent(2, ex.getMessage());
		}

	}

	public void showReport(ArrayList reportArry, String method) {
		// VAL and VALCLL with no report lines end with status 1, and NRE prints only when lines
		// exist. NMD always prints, with a zero total when the list is empty. Any other name
		// prints nothing, and runProgram then reports success.
		if ("VAL".equals(method) || "VALCLL".equals(method)) {
			if (reportArry != null && reportArry.size() > 0) {
				impVAL(reportArry);
			} else {
				wtrOut("Nenhuma nota encontrada para validacao no Sefaz!!");
				setStatusConcurrent(1, "Nenhuma nota encontrada para validacao no Sefaz!!");
			}
		} else if (method.equals("NRE")) {
			if (reportArry != null && reportArry.size() > 0) {
				impNRE(reportArry);
			}
		} else if (method.equals("NMD")) {
			impNMD(reportArry);
		}
	}

	public void impVAL(ArrayList reportArry) {
		wtrOut("\t\t\t\t\t======================================================================"
		        + "\t\t\t" + getSysdate());
		wtrOut("\t\t\t\t\t=== Relacao de Notas Validadas no SEFAZ e seus respectivos Status ====");
		wtrOut("\t\t\t\t\t======================================================================");
		wtrOut("");
		wtrOut("NNF\t\tID\tOrigem\tCnpj Emit\tChave\t\t\t\t\t\tXML\tMotivo");
		boolean l_bNewLine = false;
		int l_iCountNF = 0;
		String l_sLine = "";
		// Starts as "x", so a first row whose id differs from it opens a new group.
		String l_sHeaderIdAux = "x";

		for (int xLine = 0; xLine < reportArry.size(); xLine++) {
			// Fields split on ';' are 0 id, 1 NNF, 2 origin, 3 CNPJ and 4 key, all required, then
			// 5 XML and 6 and 7 the reason joined by a dash; missing fields 5 to 7 print as
			// blanks.
			String[] l_sDados = ((String) reportArry.get(xLine)).split(";");
			// Consecutive rows sharing field 0 form one group. The first row prints every column
			// and is counted; the rest print tabs and only fields 5 to 7. Ids 5, 5, 6 give two
			// groups and a total of 2.
			if (!l_sHeaderIdAux.equals(l_sDados[0])) {
				if (l_bNewLine) {
					// A row of 150 dashes, built by padding and replacing spaces, separates groups
					// but does not precede the first one.
					wtrOut(String.format("%150s", "").replaceAll(" ", "-"));
				}
				l_bNewLine = true;
				l_sLine = l_sDados[1];
				// An NNF longer than 7 characters is followed by one tab before the id and a
				// shorter one by two, which keeps the id column aligned.
				if (l_sDados[1].length() > 7) {
					l_sLine += "\t" + l_sDados[0];
				} else {
					l_sLine += "\t\t" + l_sDados[0];
				}
				l_sLine += "\t" + l_sDados[2];
				l_sLine += "\t" + l_sDados[3];
				l_sLine += "\t" + l_sDados[4];
				l_iCountNF++;
			} else {
				l_sLine = "\t\t\t\t\t\t\t\t\t\t\t";
			}
			l_sLine += "\t" + (l_sDados.length > 5 ? l_sDados[5] : "    ");
			l_sLine += "\t" + (l_sDados.length > 6 ? l_sDados[6] : "   ")
			        + "-" + (l_sDados.length > 7 ? l_sDados[7] : " ");
			l_sHeaderIdAux = l_sDados[0];
			wtrOut(l_sLine);
		}
		wtrOut("");
		wtrOut("");
		wtrOut(String.format("%30s", "").replaceAll(" ", "="));
		wtrOut("Total de NFs processadas: " + l_iCountNF);
		wtrOut(String.format("%30s", "").replaceAll(" ", "="));
	}

	public String getSysdate() {
		String l_sDateTime = "";

		// Resets the JVM-wide default zone on every call, overriding any zone set elsewhere.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT-2"));

		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		Calendar currentDate = Calendar.getInstance();
		currentDate.setTime(new Date());
		l_sDateTime = df.format(currentDate.getTime());

		return l_sDateTime;
	}

	// Manifesto
	// Verifica se ha NF aprovadas carregadas pelo manifesto disponiveis para
	// Confirmar a Operacao
	public boolean isNFConfirmOperation() {
		boolean l_bReturn = false;
		String l_sReturn = "";
		OracleCallableStatement oStmt = null;
		try {
			// Calls the PL/SQL function through an anonymous block, and only the exact string TRUE
			// counts as true. On SQLException the statement is closed, status 2 is set and the
			// program exits.
			oStmt = (OracleCallableStatement) conn
			        .prepareCall("begin ? := NFEE_VALID_SEFAZ.is_nnf_confirm_operation; end;");
			oStmt.registerOutParameter(1, OracleTypes.VARCHAR);
			oStmt.execute();
			l_sReturn = oStmt.getString(1);

			if (l_sReturn.equals("TRUE")) {
				l_bReturn = true;
			}
			oStmt.close();
		} catch (SQLException e) {
			try {
				if (oStmt != null) {
					oStmt.close();
				}
			} catch (SQLException e2) {
			}
			wtrLog("[ERROR] - isNFConfirmOperation:" + e.getMessage());
			e.printStackTrace();
			setStatusConcurrent(2, e.getMessage());
		}

		return l_bReturn;
	}

	// Manifesto
	public String getDescOperation(String operation) {

		String l_sDescOpe = "";

		// parseInt throws NumberFormatException on a non-numeric code, which the catch in
		// execServiceSefaz turns into status 2; unknown numeric codes return an empty description.
		int l_iOperation = Integer.parseInt(operation);

		switch (l_iOperation) {
			case 210200:
				l_sDescOpe = "Confirmacao da Operacao";
				break;
			case 210210:
				l_sDescOpe = "Ciencia da Operacao";
				break;
			case 210220:
				l_sDescOpe = "Desconhecimento da Operacao";
				break;
			case 210240:
				l_sDescOpe = "Operacao nao Realizada";
				break;
		}

		return l_sDescOpe;
	}

	// Manifesto
	public void impNRE(ArrayList reportArry) {

		String l_sDescOperation = getDescOperation(getParameter(5));
		int l_iTam = 76;
		// Padding that centres the event name in the 76-wide banner, where 10 covers the two
		// 5-character edges. "Ciencia da Operacao" has 19 characters, giving (76-29)/2 = 23 spaces
		// on each side.
		int l_iSpacer = (l_iTam - (l_sDescOperation.length() + 10)) / 2;
		String l_sImpCabOpe = "\t\t\t\t\t==== "
		        + String
		                .format("%" + l_iSpacer + "s", "")
		        + l_sDescOperation + String.format("%-" + l_iSpacer + "s", "")
		        + " ====";
		wtrOut("\t\t\t\t\t==========================================================================="
		        + "\t\t\t" + getSysdate());
		wtrOut("\t\t\t\t\t==== Relacao de Notas enviadas para o SEFAZ e seus respectivos Status  ====");
		wtrOut(l_sImpCabOpe);
		wtrOut("\t\t\t\t\t===========================================================================");
		wtrOut("");
		wtrOut("NNF\t\tID\tOrigem\tCnpj Emit\tChave\t\t\t\t\t\tMotivo");
		int l_iCountNF = 0;
		String l_sLine = "";
		String l_sHeaderIdAux = "0";
		boolean l_bNewLine = false;

		for (int xLine = 0; xLine < reportArry.size(); xLine++) {
			String[] l_sDados = ((String) reportArry.get(xLine)).split(";");
			// Grouping works as in impVAL, but only field 5, the reason, follows each row.
			if (!l_sHeaderIdAux.equals(l_sDados[0])) {
				if (l_bNewLine) {
					wtrOut(String.format("%150s", "").replaceAll(" ", "-"));
				}
				l_bNewLine = true;
				l_sLine = l_sDados[1];
				if (l_sDados[1].length() > 7) {
					l_sLine += "\t" + l_sDados[0];
				} else {
					l_sLine += "\t\t" + l_sDados[0];
				}
				l_sLine += "\t" + l_sDados[2];
				l_sLine += "\t" + l_sDados[3];
				l_sLine += "\t" + l_sDados[4];
				l_iCountNF++;
			} else {
				l_sLine = "\t\t\t\t\t\t\t\t\t\t\t";
			}
			l_sLine += "\t" + (l_sDados.length > 5 ? l_sDados[5] : "   ");

			l_sHeaderIdAux = l_sDados[0];

			wtrOut(l_sLine);
		}
		wtrOut("");
		wtrOut("");
		wtrOut(String.format("%30s", "").replaceAll(" ", "="));
		wtrOut("Total de NFs processadas: " + l_iCountNF);
		wtrOut(String.format("%30s", "").replaceAll(" ", "="));
	}

	// Manifesto
	public void impNMD(ArrayList reportArry) {
		wtrOut("\t\t\t\t\t==========================================================================="
		        + "\t\t\t" + getSysdate());
		wtrOut("\t\t\t\t\t====        Relacao de Notas processadas pelo Manifesto Sefaz          ====");
		wtrOut("\t\t\t\t\t===========================================================================");
		wtrOut("");
		wtrOut("NNF\t\tID\tOrigem\tCnpj Emit\tChave\t\t\t\t\t\tCiencia Download Validacao Cancelamento Mensagem");
		int l_iCountNF = 0;
		String l_sLine = "";
		for (int xLine = 0; xLine < reportArry.size(); xLine++) {
			String[] l_sDados = ((String) reportArry.get(xLine)).split(";");
			// Each row prints on its own line with no grouping, so the total counts rows. Fields 0
			// to 7 are required and 8 and 9 are optional; they are separated by fixed runs of 7,
			// 8, 11 and 7 spaces.
			l_sLine = l_sDados[1];
			if (l_sDados[1].length() > 7) {
				l_sLine += "\t" + (l_sDados[0] == null ? " " : l_sDados[0]);
			} else {
				l_sLine += "\t\t" + (l_sDados[0] == null ? " " : l_sDados[0]);
			}
			l_sLine += "\t" + l_sDados[2];
			l_sLine += "\t" + l_sDados[3];
			l_sLine += "\t" + l_sDados[4];
			l_sLine += "\t   " + l_sDados[5];
			l_sLine += String.format("%7s", "") + l_sDados[6];
			l_sLine += String.format("%8s", "") + l_sDados[7];
			l_sLine += String.format("%11s", "")
			        + (l_sDados.length > 8 ? l_sDados[8] : "");
			l_sLine += String.format("%7s", "")
			        + (l_sDados.length > 9 ? l_sDados[9] : "");
			l_iCountNF++;
			wtrOut(l_sLine);
		}
		wtrOut("");
		wtrOut("");
		wtrOut(String.format("%30s", "").replaceAll(" ", "="));
		wtrOut("Total de NFs processadas: " + l_iCountNF);
		wtrOut(String.format("%30s", "").replaceAll(" ", "="));
	}
}
