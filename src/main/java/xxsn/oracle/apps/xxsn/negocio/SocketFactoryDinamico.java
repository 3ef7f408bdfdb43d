/*
 * Builds client TLS sockets for commons-httpclient that authenticate with one given certificate
 * and private key, and that trust only servers found in a keystore file. Each createSocket
 * overload funnels into the five-argument one. That method builds a fresh TLSv1.2 context, turns
 * on HTTPS host name checking, binds a local address if one was given and connects with the
 * httpclient timeout. setFileCacerts must be called before the first socket is made, because the
 * context reads the file on every call.
 */
package xxsn.oracle.apps.xxsn.negocio;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import oracle.apps.fnd.cp.request.LogFile;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

import xxsn.oracle.apps.xxsn.util.StatusConcurrent;

/**
 * Socket factory HTTPS (commons-httpclient 3.1) para os webservices da SEFAZ:
 * apresenta o certificado A1 da empresa (chave + certificado) como certificado de cliente
 * e confia nos servidores do arquivo cacerts do estado (senha "changeit") cujo certificado
 * traz o nome do host da URL.
 * Uso: new Protocol("https", new SocketFactoryDinamico(cert, chave), 443) + Protocol.registerProtocol.
 */
public class SocketFactoryDinamico implements ProtocolSocketFactory {

    private static final String SENHA_CACERTS = "changeit";
    private static final String ALIAS = "certificadoA1";

    private final X509Certificate certificate;
    private final PrivateKey privateKey;
    private final LogFile log;
    /**
     * Not final and not set by any constructor. If it stays null, new FileInputStream in
     * getSSLContext throws a NullPointerException and no socket is created.
     */
    private String fileCacerts;

    public SocketFactoryDinamico(X509Certificate certificate, PrivateKey privateKey) {
        this(certificate, privateKey, null);
    }

    public SocketFactoryDinamico(X509Certificate certificate, PrivateKey privateKey, LogFile log) {
        this.certificate = certificate;
        this.privateKey = privateKey;
        this.log = log;
    }

    public void setFileCacerts(String fileCacerts) {
        this.fileCacerts = fileCacerts;
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return createSocket(host, port, null, 0, null);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
        throws IOException, UnknownHostException {
        return createSocket(host, port, localAddress, localPort, null);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
                               HttpConnectionParams params) throws IOException, UnknownHostException {
        SSLSocket socket = (SSLSocket) getSSLContext().getSocketFactory().createSocket();
        //CONFERE SE O CERTIFICADO DO SERVIDOR E DO HOST DA URL
        SSLParameters sslParams = socket.getSSLParameters();
        // With this algorithm the handshake checks the name in the server certificate against the
        // host given to connect. A trusted certificate issued for another host is rejected.
        sslParams.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(sslParams);
        // Binding has to happen before connect. With no local address the system picks one.
        if (localAddress != null) {
            socket.bind(new InetSocketAddress(localAddress, localPort));
        }
        // A timeout of 0, used when params is null, makes connect wait without limit.
        socket.connect(new InetSocketAddress(host, port), params == null ? 0 : params.getConnectionTimeout());
        return socket;
    }

    /**
     * Loads the trust store and builds a new context for every socket, so a changed keystore file
     * takes effect on the next connection. Security errors are logged when a LogFile was given and
     * then rethrown as IOException. File errors propagate unchanged.
     */
    private SSLContext getSSLContext() throws IOException {
        try {
            //CACERTS DO ESTADO: SERVIDORES SEFAZ CONFIAVEIS
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream entrada = new FileInputStream(fileCacerts);
            try {
                trustStore.load(entrada, SENHA_CACERTS.toCharArray());
            } finally {
                entrada.close();
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);

            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Passing null for the SecureRandom lets the JSSE provider use its default source.
            sslContext.init(new KeyManager[] { new KeyManagerA1() }, tmf.getTrustManagers(), null);
            return sslContext;
        } catch (GeneralSecurityException e) {
            if (log != null) {
                new StatusConcurrent().wtrLog("|   [SocketFactoryDinamico] Erro ao criar contexto SSL : " + e, log);
            }
            throw new IOException("Erro ao criar contexto SSL: " + e.getMessage(), e);
        }
    }

    /** KeyManager que sempre apresenta o certificado A1 informado ao servidor. */
    private class KeyManagerA1 implements X509KeyManager {

        /**
         * Ignores key types, issuers and socket, so this one alias is offered to every server.
         */
        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            return ALIAS;
        }

        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[] { ALIAS };
        }

        /**
         * The alias is ignored. The chain holds only the given certificate, with no intermediate
         * certificates.
         */
        public X509Certificate[] getCertificateChain(String alias) {
            return new X509Certificate[] { certificate };
        }

        public PrivateKey getPrivateKey(String alias) {
            return privateKey;
        }

        /**
         * Returns null because this manager only supplies client credentials, never server keys.
         */
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }
    }
}
