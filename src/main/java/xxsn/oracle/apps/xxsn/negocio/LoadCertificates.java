/*
 * Loads a PKCS#12 client certificate and registers it as the "https" protocol handler in Commons
 * HttpClient's static registry. Later HTTPS connections made through that library use the chosen
 * key pair together with the given per-state cacerts file. loadCertificates is the single entry
 * point and reports checked failures to the concurrent log instead of throwing them.
 */
package xxsn.oracle.apps.xxsn.negocio;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import oracle.apps.fnd.cp.request.LogFile;

import org.apache.commons.httpclient.protocol.Protocol;

import xxsn.oracle.apps.xxsn.util.StatusConcurrent;

public class LoadCertificates {

	/**
	 * A later call replaces the protocol registered by an earlier one. A failed load leaves any
	 * previously registered https protocol in place, and a null password throws
	 * NullPointerException to the caller.
	 */
	public void loadCertificates(String caminhoDoCertificadoDoCliente, 
	                                       String senhaDoCertificadoDoCliente, 
	                                       String arquivoCacertsGeradoParaCadaEstado, LogFile log) {

	       
	       StatusConcurrent concurrent = new StatusConcurrent();               	   		
		
		try {
			InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
			KeyStore ks = KeyStore.getInstance("pkcs12");
			try {
				// The stream is closed even when the password is wrong or the file is not PKCS#12.
				ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());
			} finally {
				entrada.close();
			}
			
			concurrent.wtrLog("|   [loadCertificates] Configurações do certificado digital", log);
						
			String alias = "";

			// Usa o primeiro alias que contem chave privada
			Enumeration<String> aliasesEnum = ks.aliases();
			// If no alias holds a private key, alias ends as the last alias listed, and it stays
			// "" for an empty store.
			while (aliasesEnum.hasMoreElements()) {
				alias = aliasesEnum.nextElement();
				if (ks.isKeyEntry(alias)) {
					break;
				}
			}

			X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
			PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());
			SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey, log);
			socketFactoryDinamico.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);
			// Port 443 is the default port for https URLs that name no port.
			Protocol protocol = new Protocol("https", socketFactoryDinamico, 443);
			Protocol.registerProtocol("https", protocol);
			
		} catch (FileNotFoundException e1) {
			concurrent.wtrLog("|   [loadCertificates] FileNotFoundException : " + e1, log);
			e1.printStackTrace();
		} catch (KeyStoreException e1) {
			concurrent.wtrLog("|   [loadCertificates] KeyStoreException : " + e1, log);
			e1.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			concurrent.wtrLog("|   [loadCertificates] NoSuchAlgorithmException : " + e, log);
			e.printStackTrace();
		} catch (CertificateException e) {
			concurrent.wtrLog("|   [loadCertificates] CertificateException : " + e, log);
			e.printStackTrace();
		} catch (IOException e) {
			concurrent.wtrLog("|   [loadCertificates] IOException : " + e, log);
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			concurrent.wtrLog("|   [loadCertificates] UnrecoverableKeyException : " + e, log);
			e.printStackTrace();
		}
	}
}
