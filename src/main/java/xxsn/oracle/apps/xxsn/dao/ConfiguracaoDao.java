/*
 * Reads the certificate and proxy settings stored for one company CNPJ from nfee_config_properties
 * over a JDBC connection supplied by the caller, and copies them into a Configuracao.
 * getConfiguracao prepares one parameterized query, reads at most one row, builds the bean and
 * writes the non-secret values to the LogFile through StatusConcurrent. The caller owns the
 * connection and it is not closed here. Failures are logged rather than thrown, so a null return
 * means either no row or an error.
 */
package xxsn.oracle.apps.xxsn.dao;

import java.sql.Connection;
import java.sql.ResultSet;

import oracle.apps.fnd.cp.request.LogFile;
import oracle.jdbc.OraclePreparedStatement;

import xxsn.oracle.apps.xxsn.modelagem.Configuracao;
import xxsn.oracle.apps.xxsn.util.StatusConcurrent;

public class ConfiguracaoDao {

	public static final String NFEE_HIST = "Versão Inicial Inclusao $Header > 122.190729 PPG "
			+ "Bug no Processo de Confirmação da Operação - 29-07-2019 - Fulano";

	public ConfiguracaoDao() {
	}

	/**
	 * Returns null both when no row matches and when a step before the bean is created throws,
	 * because the catch block swallows the exception. The caller must check for null before using
	 * the result. Only exceptions from the closes in finally leave the method.
	 */
	public Configuracao getConfiguracao(String cnpjEmpresa, final LogFile log, Connection conn) throws Exception {
		StatusConcurrent concurrent = new StatusConcurrent();
		Configuracao configuracao = null;
		ResultSet resultSet = null;
		OraclePreparedStatement oPmst = null;
		try {
			String dirCertificado = null;
			String fileCertificado = null;
			String caminhoDoCertificadoDoCliente = null;
			String senhaDoCertificadoDoCliente = null;
			String arquivoCacertsGeradoParaCadaEstado = null;
			String proxyVerificar = null;
			String proxyPort = null;
			String proxyUrl = null;
			String proxyUser = null;
			String proxyPassword = null;

				// The subquery keeps, for each status of this CNPJ, only the rows with the
				// earliest data_validade, and status INVALIDO is excluded. The password column
				// comes back through a database package function under the alias
				// senha_certificado, which is the label read below.
				String consulta = "SELECT   "
						   +"  ncp.dir_certificado         "
						   +" , ncp.file_certificado       "
						   +" , nfee_toolkit_pk.f_decrypt_cert(ncp.SENHA_CERTIFICADO) as senha_certificado      "
						   +" , ncp.file_cacerts     " 
						   +" , ncp.proxy_ver        "
						   +" , ncp.proxy_port       "
						   +" , ncp.proxy_url        "
						   +" , ncp.proxy_user       "
						   +" , ncp.proxy_pass       " 
						   +" , (substr(ncp.cnpj_empresa,1,8))  "  
						   +" FROM nfee_config_properties ncp "
						   +" WHERE ncp.cnpj_empresa = ? " 
						   +" AND ncp.status <> 'INVALIDO' "
						   +" AND ncp.data_validade in ( SELECT min(nfc2.data_validade)  "
						   +"                             FROM nfee_config_properties nfc2  "
						   +"                            WHERE nfc2.cnpj_empresa = ncp.cnpj_empresa " 
						   +"                              AND nfc2.status = ncp.status)"; 						
											
				
				oPmst = (OraclePreparedStatement) conn.prepareStatement(consulta);

				oPmst.setString(1, cnpjEmpresa);
				resultSet = oPmst.executeQuery();

				// Only the first row is read; if several rows pass the filter, for example one per
				// distinct status, the rest are ignored.
				if (resultSet.next()) {
					dirCertificado = resultSet.getString("dir_certificado");
					
					fileCertificado = resultSet.getString("file_certificado");
					
					// Plain concatenation with no separator added, so dir_certificado must end
					// with a path separator: /certs/ plus a.pfx gives /certs/a.pfx, but /certs
					// gives /certsa.pfx. A null column adds the text null.
					caminhoDoCertificadoDoCliente = resultSet.getString("dir_certificado") +
											        resultSet.getString("file_certificado");
					
					senhaDoCertificadoDoCliente = resultSet.getString("senha_certificado");
											
					arquivoCacertsGeradoParaCadaEstado = resultSet.getString("file_cacerts");
					
					proxyVerificar = resultSet.getString("proxy_ver");
					
					proxyPort = resultSet.getString("proxy_port");
					
					proxyUrl = resultSet.getString("proxy_url");
					
					proxyUser = resultSet.getString("proxy_user");
					
					proxyPassword = resultSet.getString("proxy_pass");

					configuracao = new Configuracao();

					configuracao.setDirCertificado(dirCertificado);
					
					configuracao.setFileCertificado(fileCertificado);
					
					configuracao.setCaminhoDoCertificadoDoCliente(caminhoDoCertificadoDoCliente);

					configuracao.setSenhaDoCertificadoDoCliente(senhaDoCertificadoDoCliente);

					configuracao.setArquivoCacertsGeradoParaCadaEstado(arquivoCacertsGeradoParaCadaEstado);

					configuracao.setProxyVerificar(proxyVerificar);

					configuracao.setProxyPort(proxyPort);

					configuracao.setProxyUrl(proxyUrl);

					configuracao.setProxyUser(proxyUser);

					configuracao.setProxyPassword(proxyPassword);

					// Both passwords are left out of these log lines.
					concurrent.wtrLog(
							"|  [getConfiguracao] Cnpj Empresa                       : " + cnpjEmpresa, log);
					concurrent.wtrLog(
							"|  [getConfiguracao] porxy Verifica                     : " + proxyVerificar, log);
					concurrent.wtrLog(
							"|  [getConfiguracao] proxy                              : " + proxyUrl, log);
					concurrent.wtrLog(
							"|  [getConfiguracao] proxy port                         : " + proxyPort, log);
					concurrent.wtrLog(
							"|  [getConfiguracao] proxy user                         : " + proxyUser, log);
					concurrent.wtrLog(
							"|  [getConfiguracao] caminhoDoCertificadoDoCliente      : " + caminhoDoCertificadoDoCliente, log);
					concurrent.wtrLog(
							"|  [getConfiguracao] arquivoCacertsGeradoParaCadaEstado : " + arquivoCacertsGeradoParaCadaEstado,
							log);
				} else {
					concurrent.wtrLog("|  [getConfiguracao] Valor do resultSet: " + resultSet.next(), log);
				}

			// Closing here and again in finally does no harm, since closing a JDBC statement or
			// result set that is already closed has no effect.
			resultSet.close();
			oPmst.close();
		} catch (Exception e) {
			concurrent.wtrLog("[getConfiguracao]" + e, log);
			e.printStackTrace();
		} finally {
			if (resultSet != null) {
				resultSet.close();
			}
			if (oPmst != null) {
				oPmst.close();
			}
		}
		return configuracao;
	}

}
