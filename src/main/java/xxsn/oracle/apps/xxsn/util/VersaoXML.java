/*
 * Looks up the version attribute of a stored SEFAZ validation response for an access key. It
 * defaults to 3.10 when no row with status 100 exists.
 */
package xxsn.oracle.apps.xxsn.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class VersaoXML{
	/***
	 * Objectivo : Retorna a versão do XML retornado pela validação SEFAZ;
	 * caso não exista retorno, será assumida a versão 3.10
	 */
	public static String getVersaoFromValidaSefaz(String chave, Connection con) throws SQLException{
		String xmlRet = "3.10";

		PreparedStatement pstm = null;
		ResultSet rs = null;

		try{
			String sql =
				"SELECT xml_ret FROM nfee_retorno_consulta WHERE chave = ? and source = 'VALIDA_SEFAZ' and status_ret = '100'";

			pstm = con.prepareStatement(sql);
			pstm.setString(1, chave);

			rs = pstm.executeQuery();
			if(rs.next()){
				xmlRet = rs.getString(1);
				xmlRet = xmlRet.toUpperCase();
				// Skips the seven characters of VERSAO= plus the opening quote, then takes four
				// characters, so VERSAO="4.00" yields 4.00. Only the first row and first match are
				// used.
				xmlRet =
						xmlRet.substring(xmlRet.indexOf("VERSAO=") + 8, xmlRet.indexOf("VERSAO=") + 8 +
										 4);
				xmlRet = xmlRet.replaceAll(" ", "");
				xmlRet = xmlRet.replaceAll("\"", "");
			}

		} catch(SQLException e){
			e.printStackTrace();
			throw e;
		} finally{
			if(pstm != null){
				pstm.close();
				pstm = null;
			}
		}

		return xmlRet;
	}

}
