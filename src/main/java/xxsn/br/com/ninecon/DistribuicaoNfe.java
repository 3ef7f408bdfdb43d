/*
 * Downloads fiscal documents from the NFe and CTe distribution web services as a concurrent
 * request, for one CNPJ or for every CNPJ flagged in NFEE_config_properties. runProgram reads the
 * parameters and the per-CNPJ configuration, installs that company's certificate for HTTPS and,
 * for each endpoint, calls executarProcesso. executarProcesso builds the distDFeInt request, sends
 * it through execStubDistribuicao with one retry, and unpacks each gzipped document. Full
 * nfeProc/cteProc XML is written to disk and recorded through salvaRetorno, while resNFe summaries
 * get a signed acknowledgement event from manifestarNotaFiscal. NSUs that are read go to
 * NFEE_CONTROL_NSU, which validarNsuNaoProcessado scans for gaps.
 */
package xxsn.br.com.ninecon;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import oracle.apps.fnd.common.VersionInfo;
import oracle.apps.fnd.cp.request.CpContext;
import oracle.apps.fnd.cp.request.JavaConcurrentProgram;
import oracle.apps.fnd.cp.request.LogFile;
import oracle.apps.fnd.cp.request.OutFile;
import oracle.apps.fnd.cp.request.ReqCompletion;
import oracle.apps.fnd.util.NameValueType;
import oracle.apps.fnd.util.ParameterList;
import oracle.jdbc.internal.OraclePreparedStatement;
import oracle.jdbc.internal.OracleResultSet;
import oracle.sql.CLOB;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.commons.httpclient.protocol.Protocol;

import xxsn.br.com.ninecon.nfe.bean.manifestoDestinatario.ObjectFactory;
import xxsn.br.com.ninecon.nfe.bean.manifestoDestinatario.TEnvEvento;
import xxsn.br.com.ninecon.nfe.bean.manifestoDestinatario.TEvento;
import xxsn.br.com.ninecon.nfe.util.AssinarXMLsCertfificadoA1;
import xxsn.br.inf.portalfiscal.nfe.RetDistDFeInt;
import xxsn.br.inf.portalfiscal.www.cte.wsdl.ctedistribuicaodfe.CTeDistribuicaoDFeStub;
import xxsn.br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe.NFeDistribuicaoDFeStub;
import xxsn.br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento.RecepcaoEventoStub;
import xxsn.oracle.apps.xxsn.negocio.SocketFactoryDinamico;
import xxsn.oracle.apps.xxsn.sefaz.nferecepcaoevento4.NFeRecepcaoEvento4Stub;

/**
 * Entry point for the concurrent manager, which calls runProgram with the request context. The
 * certificate location and password of the CNPJ being processed are kept in static fields, so they
 * belong to the class rather than to one instance or one request.
 */
public class DistribuicaoNfe implements JavaConcurrentProgram {
    public final static String RCS_ID = "$Header: DistribuicaoNfe.java 122.5.14.006 2019/07/01 12:26:45 devusr noship $";
    /**
     * Evaluated once at class initialization, which records RCS_ID through VersionInfo under the
     * given package name.
     */
    public static final boolean RCS_ID_RECORDED = VersionInfo.recordClassVersion(RCS_ID, "xxsn.oracle.apps.xxsn.processos");
    public final static String NFEE_HIST = "Versão Inicial Inclusao $Header"+
                                           "$Header: DistribuicaoNfe.java 120.0.12020000.3 2018/08/10 12:26:45 devusr noship"+
                                           "$Header: DistribuicaoNfe.java 122.5.14.004 2018/10/22 12:26:45 devusr noship > Ticket 282367 >'Tratativa Erro na tentativa versao do evento: ORA-01000: máximo de cursores abertos excedido'"+
                                           "$Header: DistribuicaoNfe.java 122.5.14.005 2018/11/13 12:26:45 devusr noship > Ticket 283167 >'Problema unmarshal Segurança Conteudo : org.xml.sax.SAXNotRecognizedException: http://javax.xml.XMLConstants/feature/secure-processing'"+
                                           "$Header: DistribuicaoNfe.java 122.5.14.006 2019/07/01 12:26:45 devusr noship > CLIENTEA: Prefixo Namespace Não permitido - ds:Signature\t- xxsn.br.com.ninecon.DistribuicaoNfe.runProgram(DistribuicaoNfe.java:496)";
    
    /**
     * These four fields hold the directory, cacerts file name, password and certificate file name
     * of the current CNPJ. runProgram overwrites them at the start of each CNPJ.
     * manifestarNotaFiscal reads dirCertificado + fileCertificado and senhaCertificado to sign
     * events, so every event is signed with the certificate loaded most recently.
     */
    static String dirCertificado = null; 
    static String fileCacerts = null; 
    static String senhaCertificado = null; 
    static String fileCertificado = null;
    
    /**
     * This number of days is concatenated as text into the gap query, so it must stay a plain
     * number: it becomes part of the SQL, as trunc(sysdate) minus this value.
     */
    private static String diasNsuNaoProcessados = "90"; //ULTIMOS DIAS PARA CONSULTA DE NSUS ANTERIORES AINDA NAO PROCESSADOS - FILTRO POR "CREATION_DATE" NAS COLUNAS DA TABELA NFEE_CONTROL_NSU
    
    
    public DistribuicaoNfe() {
        super();
    }
    
    /**
     * Reads the request parameters and expands the CNPJ list. For each CNPJ it loads configuration
     * and certificate, resolves the output folder and entity, then loops over the matching
     * endpoints. The default flow calls executarProcesso with the chosen operation. After that,
     * each endpoint's stored NSUs are checked for gaps, which are listed, re-read one by one for
     * nsubroken, and a given range is read NSU by NSU for crangensu.
     */
    @Override
    public void runProgram(CpContext pCpContext) {
        // Completion code handed to ReqCompletion at the end. It only ever moves from 0 to 1 here,
        // when a gap is found; the catch block reports 2 on its own.
        int statusConcurrent = 0;
        Connection mJConn = pCpContext.getJDBCConnection();
        ReqCompletion lRC = pCpContext.getReqCompletion();
        OutFile lOF       = pCpContext.getOutFile();
        LogFile lLF       = pCpContext.getLogFile();   
        ParameterList lPara = pCpContext.getParameterList();  
        lOF.writeln("Inicio do processo: " + Calendar.getInstance().getTime());
        lOF.writeln("****** DISTRIBUICAO DFE *******");
        NameValueType param = null;
        String nsuShare = null;
        String nsuInicial = null;
        String nsuFinal = null;
        // Defaults apply when a parameter is absent: distnsu cursor reading, an empty key and
        // CNPJ, tpAmb 2, 50 NSUs per run, and an empty document type that selects both NFe and CTe
        // endpoints.
        String operacao = "distnsu";
        String chaveConsulta = "";
        String cnpjEntrada = "";
        String tpAmp = "2";
        String entityId = null;
        String qtdeNsuProc = "50";
        String tipoDocumento = ""; //DEFAULT "" AMBOS NFE E CTE
        String nfeeSetupInstallId = null;
        String folder = null;    
        // Parameters are matched by substring of the upper-cased name, checked in this order, so
        // the first keyword found wins. For example, a parameter named P_NSUFINAL reaches only the
        // NSUFINAL branch. A name containing none of the keywords is ignored.
        while (lPara.hasMoreElements()){
            param = lPara.nextParameter();            
            if (param.getName().toUpperCase().indexOf("NSUINICIAL") >= 0){
                nsuInicial = param.getValue();                
                if (nsuInicial != null && !nsuInicial.isEmpty()){
                        // Pads to fifteen digits, the width every NSU has in the requests: "123"
                        // becomes "000000000000123". Integer.valueOf limits the input to int
                        // range, and a non-numeric value throws NumberFormatException here, before
                        // the try block below.
                        nsuInicial = String.format("%015d", Integer.valueOf(nsuInicial));
                        // nsuShare keeps the padded start value so that every CNPJ in the loop
                        // restarts from the same NSU.
                        nsuShare = nsuInicial;
                    }                
            }else if (param.getName().toUpperCase().indexOf("NSUFINAL") >= 0){
                nsuFinal = param.getValue();                
                if (nsuFinal != null && !nsuFinal.isEmpty()){
                        // Same fifteen-digit padding as the start value. nsuFinal is used only by
                        // the crangensu range and the parameter log.
                        nsuFinal = String.format("%015d", Integer.valueOf(nsuFinal));
                    }
            }else if (param.getName().toUpperCase().indexOf("OPERACAO") >= 0){
                operacao = param.getValue();
            }else if (param.getName().toUpperCase().indexOf("CHAVE") >= 0){
                chaveConsulta = param.getValue();
            }else if (param.getName().toUpperCase().indexOf("CNPJ") >= 0){
                cnpjEntrada = param.getValue();
            }else if (param.getName().toUpperCase().indexOf("TPAMB") >= 0){
                tpAmp = param.getValue();
            }else if (param.getName().toUpperCase().indexOf("FOLDER") >= 0){
                folder = param.getValue();
            }else if (param.getName().toUpperCase().indexOf("SETUPID") >= 0){
                nfeeSetupInstallId = param.getValue();
            }else if (param.getName().toUpperCase().indexOf("QTDENSUPROC") >= 0){
                qtdeNsuProc = param.getValue();
            }else if (param.getName().toUpperCase().indexOf("TIPO_DOCUMENTO") >= 0){
                tipoDocumento = param.getValue();
            }
        }
        //SE VAZIO DEFINIR DO INICIO "000000000000000" 
        if (nsuInicial == null || nsuInicial.isEmpty()){
            // executarProcesso treats all zeros as "not informed", so with no start parameter
            // distnsu resumes from the highest NSU stored for the entity.
            nsuInicial="000000000000000";  
            nsuShare=nsuInicial;
        }
        
        //LOG DE PARAMNETROS DE ENTRADA - IN 
        lOF.writeln("PARAMETROS DO CONCURRENT ");
        lOF.writeln("");
        lOF.writeln("Operacao              : " + operacao);  
        lOF.writeln("Nsu Inicial           : " + nsuInicial);  
        lOF.writeln("Nsu Final             : " + nsuFinal); 
        lOF.writeln("Chave                 : " + chaveConsulta);  
        lOF.writeln("Cnpj                  : " + cnpjEntrada); 
        lOF.writeln("Tipo ambiente         : " + tpAmp);
        lOF.writeln("Nfee Setup Install Id : " + nfeeSetupInstallId);
        lOF.writeln("Diretorio             : " + folder); 
        lOF.writeln("Tipo de Documento     : " + tipoDocumento); 
        lOF.writeln("Limitador Qtde NSU    : " + qtdeNsuProc); 
        lOF.writeln("-----------------------------------------------------");
        lOF.writeln("");
        // Everything below runs inside one try. Any exception, for any CNPJ, skips the remaining
        // CNPJs and ends the request with completion 2.
        try {
            //ARRAYLIST CNPJ INDIVIDUALIZADOS
            List<String> cnpjs = new ArrayList<>();
        
            //BUSCA POR TODOS CNPJ COM INTEGRACAO SEFAZ CONFIGURADOS PELA NFEE
            if(cnpjEntrada.toLowerCase().equals("todos")){
                //BUSCAR TODOS CNPJ QUE POSSUI CERTIFICADO CONFIGURADO PARA LEITURA             
                String queryCnpjDisponiveis = "SELECT cnpj_empresa FROM NFEE_config_properties\n"+
                                              " where cnpj_empresa is not null and flg_usa_manifesto = 'Y'";
                OraclePreparedStatement deCnpjs = (OraclePreparedStatement)mJConn.prepareStatement(queryCnpjDisponiveis);
                OracleResultSet rsCnpjs = (OracleResultSet)deCnpjs.executeQuery();
                while (rsCnpjs.next()){                    
                    cnpjs.add(rsCnpjs.getString(1));                    
                }                
                rsCnpjs.close();
                deCnpjs.close();                
            //BUSCA APENAS CNPJ SELECIONADO COMO PARAMETRO DE EXECUCAO DO PROGRAMA
            }else{
                cnpjs.add(cnpjEntrada);
            }
            
            //LOOP PARA CNPJ SELECIONADOS PARA CONSULTA
            for (String cnpj : cnpjs) {
                //RESTAURAR VALOR DE NSU INICIAL A CADA ITERACAO
                nsuInicial = nsuShare;
                
                //LOG DE INICIO DE PROCESSAMENTO POR CNPJ
                lOF.writeln("");
                lOF.writeln("");
                lOF.writeln("");
                lOF.writeln("CNPJ       : " + cnpj);
                lOF.writeln("-----------------------------------------------------");                
                
            
                //BUSCA DOS DADOS DE PROXY E CERTIFICADO
                String queryProxy = "select DIR_CERTIFICADO, FILE_CERTIFICADO,  nfee_toolkit_pk.f_decrypt_cert(SENHA_CERTIFICADO) as SENHA_CERTIFICADO,  FILE_CACERTS, PROXY_VER, PROXY_URL, PROXY_USER, PROXY_PASS, PROXY_PORT, UF " +
                                    " from nfee_config_properties " +
                                    " WHERE CNPJ_EMPRESA = ?";

                // Runs once per CNPJ, in list order. The proxy settings, the https protocol
                // registration and the static certificate fields set below are process-wide and
                // are replaced for each CNPJ. The password column is read through
                // nfee_toolkit_pk.f_decrypt_cert and later used as the keystore password.
                OraclePreparedStatement deProxy = (OraclePreparedStatement) mJConn.prepareStatement(queryProxy);
                deProxy.setString(1, cnpj);
                OracleResultSet rsProxy = (OracleResultSet)deProxy.executeQuery();
                // With no configuration row for the CNPJ, the else branch throws and ends the
                // whole run. The UF read here is sent as cUFAutor in every distribution request
                // and as cUF in the header of the older event service.
                if (rsProxy.next()) {
                    //PROXY
                    String proxyVer = rsProxy.getString("PROXY_VER");
                    String proxyUrl = rsProxy.getString("PROXY_URL");
                    String proxyPort = rsProxy.getString("PROXY_PORT");
                    String proxyUser = rsProxy.getString("PROXY_USER");
                    String proxyPass = rsProxy.getString("PROXY_PASS");
                    
                    //CODIGO DO ESTADO (UF) PARA CONSULTAR SEFAZ
                    String codigoDoEstado = rsProxy.getString("UF");
 
                    //CERTIFICADO
                    dirCertificado = rsProxy.getString("DIR_CERTIFICADO");
                    fileCacerts = rsProxy.getString("FILE_CACERTS");
                    senhaCertificado = rsProxy.getString("SENHA_CERTIFICADO");
                    fileCertificado = rsProxy.getString("FILE_CERTIFICADO");
                    
                    rsProxy.close();
                    deProxy.close();

                    //LOG PREENCHIMENTO PROXY/CERT - IN
                    lOF.writeln("PARAMETROS DO NFEE_CONFIG_PROPERTIES ");
                    lOF.writeln("");
                    lOF.writeln("PROXY_VER  : " + proxyVer);
                    lOF.writeln("PROXY_URL  : " + proxyUrl);
                    lOF.writeln("PROXY_PORT : " + proxyPort);
                    lOF.writeln("PROXY_USER : " + proxyUser);
                    lOF.writeln("PROXY_PASS : " + "***************");
                    lOF.writeln("");
                    lOF.writeln("Diretorio certificado : " + dirCertificado);                  
                    lOF.writeln("Arquivo certificado   : " + fileCertificado);
                    lOF.writeln("Senha certificado     : " +"***************");
                    lOF.writeln("Arquivo cacerts       : " + fileCacerts);
                    lOF.writeln("-----------------------------------------------------");
                    lOF.writeln("");
                                    
                    //CONFIGURAR DIRETORIO/ARQUIVO/SENHA DO CERTIFICADO DO CLIENTE A SER MANIPULADO
                    String caminhoDoCertificadoDoCliente = dirCertificado + fileCertificado;
                    String senhaDoCertificadoDoCliente = senhaCertificado;

                    //CONFIGURAR O ARQUIVO CERTIFICADOS A SER GERADO PARA CADA ESTADO A SER CONSULTADO PARA DISTRIBUICAO DE NSUS
                    String arquivoCacertsGeradoParaCadaEstado = fileCacerts;
                    //CONFIGURA OU REMOVE O PROXY CONFORME PROXY_VER
                    if (proxyVer != null && proxyVer.trim().equalsIgnoreCase("true")) {
                        // These are JVM-wide system properties. When PROXY_VER is true (trimmed,
                        // any case), HTTPS traffic is directed to PROXY_URL on PROXY_PORT.
                        System.setProperty("https.proxyHost", proxyUrl);
                        System.setProperty("https.proxyPort", proxyPort);
                    }else{
                        // Otherwise both the http and https proxy settings are cleared, so a proxy
                        // set for an earlier CNPJ does not carry over to this one.
                        System.setProperty("https.proxySet", "false");
                        System.getProperties().remove("https.proxyHost");
                        System.getProperties().remove("https.proxyPort");
                        System.setProperty("http.proxySet", "false");
                        System.getProperties().remove("http.proxyHost");
                        System.getProperties().remove("http.proxyPort");                        
                    }

                    lOF.writeln("Lendo certificado ...");
                    // The path is DIR_CERTIFICADO and FILE_CERTIFICADO joined with no separator
                    // added, so the directory value must end with one. A missing file, or a wrong
                    // password in the PKCS#12 load below, throws and ends the request.
                    InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
                    
                    lOF.writeln("Obtendo instancia do keystore ...");
                    KeyStore ks = KeyStore.getInstance("pkcs12");
                    
                    lOF.writeln("Carregando certificado ...");
                    ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());

                    // Picks the first alias that holds a key entry. If none does, alias is left at
                    // the last alias enumerated, or stays empty for an empty keystore.
                    String alias = "";
                    for (Enumeration<String> aliasesEnum = ks.aliases(); aliasesEnum.hasMoreElements();) {
                        alias = aliasesEnum.nextElement();
                        if (ks.isKeyEntry(alias)) {
                            break;
                        }
                    }

                    X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
                    PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());

                    // The client certificate and its private key go into SocketFactoryDinamico,
                    // together with the cacerts file name set on the next line.
                    SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);

                    socketFactoryDinamico.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);

                    // Registering under "https" is global in commons-httpclient. Every later https
                    // connection made through it uses this CNPJ's credentials until the next CNPJ
                    // registers its own.
                    Protocol protocol = new Protocol("https", socketFactoryDinamico, 443);
                    Protocol.registerProtocol("https", protocol);
                    
                    //IN - PARAMETROS DE DIRETORIO DESTINO XML & SETUP INSTALATION
                    if (folder == null && nfeeSetupInstallId == null) throw new Exception("Necessario configurar diretorio de saida ou id da configuracao.");
                    
                    //BUSCA DE DIRETORIO DE SAIDA                    
                    if (nfeeSetupInstallId != null) {
                        // A setup id is looked up even when a folder parameter was given, and when
                        // its row exists it replaces that folder. With neither value set, the
                        // request has already ended just above.
                        String queryPath = " SELECT PATH_XML_RECEIVED FROM NFEE_SETUP_INSTALL WHERE NFEE_SETUP_INSTALL_ID = ? ";
                        OraclePreparedStatement dePath = (OraclePreparedStatement)mJConn.prepareStatement(queryPath); 
                        dePath.setString(1,nfeeSetupInstallId);
                        OracleResultSet rsPath = (OracleResultSet)dePath.executeQuery();
                        if(rsPath.next()) {
                            folder = rsPath.getString("PATH_XML_RECEIVED")+File.separator;
                            rsPath.close();
                            dePath.close();
                        }

                        // Covers the case where no setup row was found and folder still holds the
                        // parameter value without a trailing separator.
                        if (!folder.endsWith(File.separator)) folder += File.separator;
                        lOF.writeln("PARAMETROS DO NFEE_SETUP_INSTALL ");
                        lOF.writeln("");
                        lOF.writeln("Pasta de saida   : " + folder);  
                        lOF.writeln("-----------------------------------------------------");
                        lOF.writeln("");
                        
                        //BUSCA ENTITY_ID PARA CONSULTA
                        String queryEntity = " SELECT ENTITY_ID FROM CLL_F189_FISCAL_ENTITIES_ALL WHERE DOCUMENT_TYPE='CNPJ' AND  ENTITY_TYPE_LOOKUP_CODE = 'LOCATION' AND DOCUMENT_NUMBER=?";
                        // Finds the fiscal entity of type LOCATION whose CNPJ document number
                        // matches; no match aborts the request. entityId is fetched only inside
                        // this setup-id branch and is declared outside the CNPJ loop, so without a
                        // setup id it stays null.
                        OraclePreparedStatement deEntity = (OraclePreparedStatement)mJConn.prepareStatement(queryEntity); 
                        deEntity.setString(1,cnpj);
                        OracleResultSet rsEntity = (OracleResultSet)deEntity.executeQuery();
                        if(rsEntity.next()) {
                            entityId = rsEntity.getString("ENTITY_ID");
                        }else { throw new Exception("Erro de configuracao na CLL_F189_FISCAL_ENTITIES_ALL");}
                        lOF.writeln("PARAMETROS DO CLL_F189_FISCAL_ENTITIES_ALL ");
                        lOF.writeln("");
                        lOF.writeln("Entity ID   : " + entityId);  
                        lOF.writeln("-----------------------------------------------------");
                        lOF.writeln("");
                        rsEntity.close();
                        deEntity.close();

                        //INICIO DISTRBUICAO IN
                        lOF.writeln("Iniciando processo de leitura. NSU:" + nsuInicial);
                    }
                    
                    //GET DOS ENDPOINT PARA DISTRIBUICAO DE NSU e tpDoc "NFe, CTe
                    String queryEndPoint = "select URL, TP_DOC from NFEE_URL_ESTADO ";
                    
                    // Endpoint rows are filtered by TP_DOC: NFE selects DIST, CTE selects DIST_C,
                    // and anything else takes every TP_DOC starting with DIST. Later code treats
                    // DIST as NFe and every other TP_DOC as CTe.
                    if(tipoDocumento.toUpperCase().equals("NFE")){
                        queryEndPoint += "WHERE TP_DOC = 'DIST' ";
                    }else if(tipoDocumento.toUpperCase().equals("CTE")){
                        queryEndPoint += "WHERE TP_DOC = 'DIST_C' ";
                    }else{
                        queryEndPoint += "WHERE TP_DOC LIKE 'DIST%' ";  
                    }
                    OraclePreparedStatement deEndPoint = (OraclePreparedStatement)mJConn.prepareStatement(queryEndPoint); 
                    OracleResultSet rsEndPoint = (OracleResultSet)deEndPoint.executeQuery();
                    // Counts the endpoints seen, so that an empty result can be reported as a
                    // configuration error after the loop.
                    int countQtdeEstado = 0;
                    while(rsEndPoint.next()) {
                        countQtdeEstado++;
                        //ENDPOINT SEFAZ CONSULTA 
                        String endPoint = rsEndPoint.getString("URL");
                        
                        String tpDoc = rsEndPoint.getString("TP_DOC");
                        String tpDocDesc = "";
                        // tpDocDesc only feeds the log line. A TP_DOC other than DIST or DIST_C
                        // logs an empty description.
                        if(tpDoc.equals("DIST_C"))
                            tpDocDesc = "Distribuição CTe";
                        else if(tpDoc.equals("DIST")) 
                            tpDocDesc = "Distribuição NFe";
                        
                        //LOG DE USO ENDPOINT
                        lOF.writeln("");
                        lOF.writeln("PARAMETROS DO NFEE_URL_ESTADO ");
                        lOF.writeln("");
                        lOF.writeln("End Point Distribuicao["+tpDocDesc+"]   : "+endPoint);
                        lOF.writeln("-----------------------------------------------------");
                        lOF.writeln("");
 
                        //LOGICA PARA EXECUCAO DE PROCESSO
                        //SE FOR DIFERENTE DA OPERACAO FAIXA DE NSU EXECUTAR O PROCESSO 
                        if(!(operacao.equals("crangensu") || operacao.equals("nsubroken"))) {//FLUXO PRINCIPAL (DEFAULT)
                            // Every operation except crangensu and nsubroken goes through this
                            // call, including distnsu, consnsu and chave. The same operation is
                            // also passed as the last argument, the original operation that
                            // executarProcesso uses when deciding whether to store NSUs.
                            executarProcesso(mJConn, lOF, lLF, nsuInicial, operacao, chaveConsulta, tpAmp, entityId, qtdeNsuProc, folder, cnpj, codigoDoEstado, endPoint, tpDoc, operacao);                        
                        }
                        
                        //VERIFICAR SE EXISTE NSU NAO PROCESSADOS SEQUENCIA QUEBRADA (BROKEN)
                        boolean printNaoProc = false;
                        // The gap check runs after the main read, for every endpoint and every
                        // operation, with qtdeNsuProc as the limit. Integer.parseInt throws on a
                        // non-numeric value, which ends the request.
                        List<String> listaNsuNnaoProc = validarNsuNaoProcessado(mJConn,entityId,Integer.parseInt(qtdeNsuProc),tpDoc); 
                        // Any gap found sets completion to 1. The header is printed once per
                        // endpoint, before the list of missing NSUs.
                        for (String nsuNaoProc : listaNsuNnaoProc) {
                            if(!printNaoProc) {
                                //TITULAR APENAS UMA VEZ
                                lOF.writeln("");
                                lOF.writeln("-----------------------------------------------------");
                                lOF.writeln("ADVERTENCIA - Nsu Nao Processados - Sequencia Quebrada CNPJ:"+cnpj);
                                lOF.writeln("");
                                statusConcurrent = 1;
                                printNaoProc = true;
                            }                            
                            //IMPRIMIR TODOS NSU QUE NÃO FORAM PROCESSADOS NOS ULTIMOS "diasNsuNaoProcessados" DIAS
                            lOF.writeln(nsuNaoProc);
                        }
                        
                        //REPROCESSAR LISTA DE NSU
                        if(operacao.equals("nsubroken")){
                            printNaoProc = false;
                            // With nsubroken, each missing NSU is requested on its own with
                            // consnsu and an empty key. Passing nsubroken as the original
                            // operation makes executarProcesso store every NSU that comes back, so
                            // a filled gap stops being reported in later runs.
                            for (String nsuNaoProc : listaNsuNnaoProc) {
                                if(!printNaoProc) {
                                    //TITULAR APENAS UMA VEZ
                                    lOF.writeln("");
                                    lOF.writeln("-----------------------------------------------------");
                                    lOF.writeln("Reprocessando Lista NSU");
                                    lOF.writeln("");
                                    printNaoProc = true;
                                }  
                                executarProcesso(mJConn, lOF, lLF, nsuNaoProc, "consnsu", "", tpAmp, entityId, qtdeNsuProc, folder, cnpj, codigoDoEstado, endPoint, tpDoc, operacao);
                            }
                        }

                        //CONSULTA POR FAIXA DE NSU
                        if(operacao.equals("crangensu")){
                            // Range mode needs both bounds. A missing bound is only written to the
                            // output and does not raise the completion status.
                            if(nsuInicial == null || nsuInicial.isEmpty() || nsuFinal == null || nsuFinal.isEmpty()){
                                
                                lOF.writeln("Faixa NSU Inicial e Final Não informado!");
                                
                            }else{
                                // NSUs are handled as doubles here and cast back to long for
                                // formatting.
                                double limite = Double.valueOf(qtdeNsuProc);
                                double nsuFrom = Double.valueOf(nsuInicial);
                                double nsuTo = Double.valueOf(nsuFinal);
                                double ponteiro = nsuFrom; 
                                String atual;
                                //VALIDA FAIXA DE NSU MAIOR QUE O ESPERADO NO PARAMETRO - NESTE CASO A FUNCIONALIDADE VAI BUSCAR APENAS PELA QUANTIDADE REFERENCIADA
                                if(limite <= nsuTo - nsuFrom){
                                    lOF.writeln("");
                                    lOF.writeln("-----------------------------------------------------");
                                    lOF.writeln("Faixa NSU de " + nsuInicial +" ate "+ nsuFinal +" muito grande, limitando quantidade em " + qtdeNsuProc);
                                    // Worked example: from 10 to 100 with a limit of 50, the check
                                    // 50 <= 90 holds, so nsuTo becomes 10 + 50 - 1 = 59 and NSUs
                                    // 10 through 59 are read, fifty calls in all.
                                    nsuTo = nsuFrom + limite;
                                    nsuTo = nsuTo - 1;//CORRIGIR SOMA DO NSU INICIAL
                                    atual = String.format("%015d", (long) nsuTo);
                                    lOF.writeln("Nova Faixa ate "+atual);
                                    lOF.writeln("");
                                }
                                
                                //EXECUTAR PROCESSO PARA CADA NSU INFOMADO
                                while(ponteiro <= nsuTo){
                                    atual = String.format("%015d", (long) ponteiro);
                                    // The loop is inclusive, so ponteiro equal to nsuTo is still
                                    // read. Each call passes crangensu as the original operation,
                                    // so the NSUs returned are saved.
                                    executarProcesso(mJConn, lOF, lLF, atual, "consnsu", chaveConsulta, tpAmp, entityId, qtdeNsuProc, folder, cnpj, codigoDoEstado, endPoint, tpDoc, operacao);                        
                                    ponteiro++;
                                }    
                            }                    
                        }                    
                    } //WHILE(rsEndPoint.next())
                    rsEndPoint.close();
                    deEndPoint.close();
                    
                    // Thrown after the endpoint cursor is closed. A CNPJ with no matching endpoint
                    // rows aborts this CNPJ and all later ones.
                    if(countQtdeEstado == 0) throw new Exception("Erro de configuracao na NFEE_URL_ESTADO");
                    
                    //FINALIZAR LOOP POR ESTADOS CADASTRADOS PARA DISTRIBUICAO
                    
                } else {  throw new Exception("Erro de configuracao na nfee_config_properties"); }    
                // FIM CONSULTA BASE   
                
            } //FINAL DO LOOP PARA CADA CNPJ DISPONIVEL
            
            // Reached only when every CNPJ finished without an exception. The message text is the
            // same whether the status is 0 or 1.
            lRC.setCompletion(statusConcurrent, "Request Completed Normal");
            
        } catch (Exception e) {                
            e.printStackTrace();
            // Any exception escaping the CNPJ loop ends the request with 2. printStackTrace writes
            // to standard error, not to the request log or output file.
            lRC.setCompletion(2, "Request Completed With Error");
        }
        lOF.writeln("Final do processo: " + Calendar.getInstance().getTime());
    }

    /**
     * Returns, at most limitador of them, the NSUs missing between the lowest and highest NSU
     * stored for this entity and TP_DOC inside the day window. They come back fifteen-digit padded
     * and in ascending order. Example: with stored NSUs 100, 101, 103 and 105 and a limit of 50,
     * the scan checks 101 through 105 and returns 000000000000102 and 000000000000104.
     */
    private List<String> validarNsuNaoProcessado(Connection mJConn, String entityId, int limitador, String tpDoc) throws SQLException{
            //BUSCA A FAIXA DE NSUS GRAVADOS NOS ULTIMOS "diasNsuNaoProcessados" DIAS PARA LOCALIZAR SEQUENCIA QUEBRADA
            String queryValidaNSUNaoProcessado = "    SELECT MIN(NSU) AS  MIN_NSU\r\n" + 
                                                 "      , MAX(NSU) AS  MAX_NSU\r\n"+
                                                 "      from apps.nfee_control_nsu\r\n"+ 
                                                 "     where entity_id = ? \r\n"+ 
                                                 "       and TP_DOC = ? \r\n" + 
                                                 "       and creation_date >= trunc(sysdate)- " +diasNsuNaoProcessados + "\r\n"+
                                                 "     having nvl(min(nsu),0) != nvl(max(nsu),0) ";
                    
            // The HAVING clause returns no row when min equals max. That includes the case where
            // no row matches and both are null, since nvl turns them into 0 = 0. So a window
            // holding zero or one distinct NSU yields an empty list.
            OraclePreparedStatement nsuNaoProcStmt = (OraclePreparedStatement)mJConn.prepareStatement(queryValidaNSUNaoProcessado);            
            nsuNaoProcStmt.setString(1,entityId);
            nsuNaoProcStmt.setString(2,tpDoc);
            
            List<String> lista = new ArrayList<>();
            
            OracleResultSet nsuNaoProcRs = (OracleResultSet)nsuNaoProcStmt.executeQuery();
            // At most one row comes back, because the query is a single aggregate without GROUP
            // BY.
            double minNsu = 0;
            double maxNsu = 0;
            while(nsuNaoProcRs.next()){
                minNsu = nsuNaoProcRs.getDouble(1);
                maxNsu = nsuNaoProcRs.getDouble(2);
                
                double ponteiro = minNsu;
                int contador = 1;
                
                // contador counts only missing NSUs. The scan can pass over any number of existing
                // NSUs but stops after limitador gaps; with a limit of 1, the example above
                // returns only 102.
                while(ponteiro < maxNsu && contador <= limitador){
                    ponteiro++;                    
                    // One count query runs per candidate NSU, so a span of n values costs n
                    // database round trips.
                    String queryProximo = "SELECT nvl(COUNT(NSU),0) as retorno \r\n" + 
                                          "  from apps.nfee_control_nsu\r\n" + 
                                          " where entity_id = ? \r\n" + 
                                          "   AND NSU = ? \r\n"+ 
                                          "   AND TP_DOC = ? \r\n";
                    OraclePreparedStatement proximoStmt = (OraclePreparedStatement)mJConn.prepareStatement(queryProximo); 
                    proximoStmt.setString(1,entityId);
                    proximoStmt.setDouble(2,ponteiro);
                    proximoStmt.setString(3,tpDoc);
                    OracleResultSet proximoRs = (OracleResultSet)proximoStmt.executeQuery();
                    if(proximoRs.next()){
                        double existeNsu = proximoRs.getDouble(1);
                        // A count of zero means the NSU is absent for this entity and TP_DOC in
                        // the whole table. This query has no creation_date filter, unlike the
                        // range query above.
                        if (existeNsu == 0){
                            String atual = String.format("%015d", (long) ponteiro);
                            lista.add(atual);                                        
                            contador++;
                        }    
                        proximoRs.close();
                        proximoStmt.close();
                    }
                }
            }
            nsuNaoProcRs.close();
            nsuNaoProcStmt.close();
            return lista;
    }
    /**
     * Runs one operation against one endpoint. consnsu and chave send a single request and, when
     * cStat is 138, process the returned batch once. Any other operation sends a distNSU request
     * from the given or stored NSU, then pages through the service up to a capped end, storing
     * every NSU read. Web-service failures are retried once and then end the method quietly.
     * Errors from request parsing, gzip decoding or file writing are not caught here and reach
     * runProgram.
     */
    private void executarProcesso(Connection mJConn, OutFile lOF, LogFile lLF, String nsuIni, String operacao, String chaveConsulta, String tpAmp, String entityId, String qtdeNsuProc, String folder, String cnpj, String codigoDoEstado, String endPoint, String tpDoc, String operacaoOriginalParametro) throws XMLStreamException, JAXBException, IOException, FileNotFoundException {
        //CRIAR OBJETO PARA CHAMADA DISTBUICAO NSU
        StringBuilder xml = new StringBuilder();
        // The request root carries version 1.01 in the NFe namespace for DIST, and version 1.00 in
        // the CTe namespace for every other TP_DOC. Operation names are compared
        // case-insensitively below, whereas runProgram compares crangensu and nsubroken exactly.
        String xmlns ="";
        if(tpDoc.equals("DIST"))             
            xmlns = "versao=\"1.01\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"";  
        else 
            xmlns = "versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\"";   
        
        //TIPO DE OPERACAO DE EXECUCAO DO PROCESSO
        if (operacao.toLowerCase().equals("consnsu")) {
        
        //<ConsNSU>
        //....<NSU>000000000000000</NSU>
        //</ConsNSU>    
        
        xml.append("<distDFeInt " + xmlns + ">")
        .append("<tpAmb>" + tpAmp + "</tpAmb>")
        .append("<cUFAutor>" + codigoDoEstado+"</cUFAutor>")
        .append("<CNPJ>" + cnpj + "</CNPJ>")
        .append("<consNSU>")
        .append("<NSU>" + nsuIni + "</NSU>")
        .append("</consNSU>")
        .append("</distDFeInt>");     
            
        }else if (operacao.toLowerCase().equals("distnsu")) {
        
        /*
        <distNSU>
        ....<ultNSU>000000000000000</ultNSU>
        </distNSU>
        */    
            //PEGAR ULTIMO NSU GRAVADO NA BASE DE DADOS
            String maxNsu = "";
            try{
                // The stored maximum is read even when nsuIni is given, and a lookup failure is
                // only logged. When nsuIni is unset or all zeros, a stored maximum of 4321 becomes
                // ultNSU 000000000004321.
                maxNsu = ultimoNsu(entityId, tpDoc, mJConn);
            } catch (Exception e) {
                lLF.writeln("Erro ao Localizar o Ultimo NSU para Entityid(01):"+entityId+" tpDoc: "+tpDoc + " - "+ e.getMessage(),0);
                e.printStackTrace();
            }
            
            //SEM NSU INFORMADO USA O ULTIMO NSU GRAVADO NA BASE DE DADOS
            if (nsuIni == null || nsuIni.isEmpty() || nsuIni.equals("000000000000000")){
                //EFETUAR NOVA CONSULTA UTILIZANDO FORMATACAO DO ULTIMO VALOR INTEIRO (INCLUIR PADDED)
                nsuIni = String.format("%015d", Long.valueOf(maxNsu));  
                lOF.writeln("");
                lOF.writeln("Informacoes da Base de dados Oracle - Ultimo NSU lido :"+ nsuIni);
                lOF.writeln("");
            }
            
            xml.append("<distDFeInt " + xmlns + ">")
            .append("<tpAmb>" + tpAmp + "</tpAmb>")
            .append("<cUFAutor>" + codigoDoEstado+"</cUFAutor>")
            .append("<CNPJ>" + cnpj + "</CNPJ>")
            .append("<distNSU>")
            .append("<ultNSU>" + nsuIni + "</ultNSU>")
            .append("</distNSU>")
            .append("</distDFeInt>");
            

        }else if (operacao.toLowerCase().equals("chave")) {

        /*
        <ConsChNFe>
            <chNFe>NFezzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz</chNFe>
        </consChNFe>
        */
        xml.append("<distDFeInt  " + xmlns + ">")
                .append("<tpAmb>" + tpAmp + "</tpAmb>")
                .append("<cUFAutor>" + codigoDoEstado + "</cUFAutor>")
                .append("<CNPJ>" + cnpj + "</CNPJ>")
                .append("<consChNFe>")
                .append("<chNFe>" + chaveConsulta + "</chNFe>")
                .append("</consChNFe>")
                .append("</distDFeInt>");
        // For a CTe endpoint these messages record that key lookup is not available for CTe. The
        // consChNFe request built above is still sent.
        if (!tpDoc.equals("DIST")){
             lLF.writeln("Nao e possivel consulta por chave("+chaveConsulta+") para CTe",0);
             lOF.writeln("Nao e possivel consulta por chave("+chaveConsulta+") para CTe");
        }
        }
                
        //LOG DE XML ENVIADO NA DISTRIBUICAO NSU
        lLF.writeln("Realizando consulta :"+xml.toString(),0);
        
        // Starts as an empty result so the variable is assigned on every path. distribExecutada,
        // not rr, tells whether a call succeeded.
        RetDistDFeInner rr = new RetDistDFeInner();
        boolean distribExecutada = false;
        try{
            rr = execStubDistribuicao(xml.toString(), tpDoc,endPoint,lOF,lLF);
            distribExecutada = true;
        } catch (AxisFault e) {
            // AxisFault is a subclass of RemoteException, so it must be caught first. Both
            // branches log, wait 15 seconds and repeat the same request once. execStubDistribuicao
            // also throws RemoteException for a reply it cannot read or that lacks cStat, so such
            // replies are retried too.
            lOF.writeln("Erro ao Tentar executar o endpoint - AxisFault : "+endPoint+" - "+e.getMessage());
            
            //REPETIMOS A TENTATIVA UMA VEZ POIS NÃO TEMOS INFORMAÇÕES DO CURSOR PARA A PRÓXIMA CONSULTA EM CASO DE ABORTAR
            try{
                lOF.writeln("Nova Tentativa...");
                Thread.sleep(15000);
                rr = execStubDistribuicao(xml.toString(), tpDoc,endPoint,lOF,lLF);
                distribExecutada = true;
            } catch (Exception ex) {
                // Any failure of the retry, including an interrupted sleep, is only printed and
                // leaves distribExecutada false.
                ex.printStackTrace();      
            }
        } catch (RemoteException e) {
            lOF.writeln("Erro ao Tentar executar o endpoint - RemoteException : "+endPoint+" - "+e.getMessage());
            
            //REPETIMOS A TENTATIVA UMA VEZ POIS NÃO TEMOS INFORMAÇÕES DO CURSOR PARA A PRÓXIMA CONSULTA EM CASO DE ABORTAR
            try{
                lOF.writeln("Nova Tentativa...");
                Thread.sleep(15000);
                rr = execStubDistribuicao(xml.toString(), tpDoc,endPoint,lOF,lLF);
                distribExecutada = true;
            } catch (Exception ex) {
                ex.printStackTrace();      
            }
        }        
        // Two failed attempts end this operation for this endpoint only. runProgram then continues
        // with the gap check and the next endpoint.
        if(!distribExecutada){
            //ABORT AO SEGUNDO ERRO CONSECUTIVO
            lOF.writeln("A. Nao foi possivel acessar o Endpoint["+endPoint+"] em duas tentativas.");
            return;
        }
        //LEITURA DE RETORNO DE SEFAZ
        lOF.writeln("-----------------------------------------------------");
        lOF.writeln("Retorno do Webservice: ");
        lOF.writeln("");
        lOF.writeln("Cstat      : " + rr.getCStat());
        lOF.writeln("Motivo     : " + rr.getXMotivo());
        lOF.writeln("Ultimo nsu : " + rr.getUltNSU());
        lOF.writeln("Max nsu    : " + rr.getMaxNSU());
        lOF.writeln("");  
        
        //<resNFe>
        //...<(\1) 'desta tag em diante nomes das tags não se repetem, e as mais significativas estão nesta parte'
        //</resNFe>
        
        //<nfeProc>
        //...<!-- le todo o xml como documento -!>
        //</nfeProc>
               
        if(operacao.toLowerCase().equals("consnsu")|| operacao.toLowerCase().equals("chave")){
            //SE CONSULTA POR CHAVE OU NSU INFORMADO SALVAR XML/NSU E DOWNLOAD AUTOMATICO
            if(rr.getCStat().equals("138")){
                
                // Only cStat 138 is read as a batch here. For any other status, a non-empty key
                // records a DOC_NOT_FOUND row, and without a key the result is just logged.
                lOF.writeln("");
                lLF.writeln("Apenas Consulta(consnsu|chave|CStat:138)..",0);
                lOF.writeln("Numero de lotes: " + rr.getLoteDistDFeInt().size());
                lOF.writeln("Iniciando leitura do lote ...");
                lOF.writeln("");
                //PROCESSAMENTO DE ACORDO COM O TIPO DA INFORMACAO
                for (DocZip docZip : rr.getLoteDistDFeInt()) {
                     //SALVAR VALOR DE "NSU" QUE FOI RETORNADO DA SEFAZ PARA NAO REPETIR A LEITURA
                    if(operacaoOriginalParametro.equals("nsubroken") || operacaoOriginalParametro.equals("crangensu")){ //OPERACAO DE CTRL DE NSU
                        // This is the only place operacaoOriginalParametro is read. NSUs from
                        // single requests are saved only when the run is nsubroken or crangensu,
                        // the modes that walk NSUs one at a time. A save failure is logged and the
                        // document is still processed.
                        try{
                            salvaNSU(entityId, docZip.getNSU(), tpDoc, mJConn);
                        } catch (Exception e) {
                            lLF.writeln("Erro ao Salvar o NSU(01): "+docZip.getNSU()+" - entityId: "+entityId+" - tpDoc: "+tpDoc+ " - "+ e.getMessage(),0);
                            e.printStackTrace();
                        }
                    }
                    
                    //DESCOMPACTAR O CONTEUDO GZIP DO DOCUMENTO
                    byte[] res = gZipToXml(docZip.getValue()).getBytes("UTF-8");
                    // gZipToXml drops line breaks. The resulting UTF-8 bytes are both scanned as
                    // text and written unchanged to disk.
                    String resumo = new String(res, "UTF-8"); 
                    
                    //EXIBIR TIPO DE RETORNO EM LOTE PARA CONSNSU
                    String complementoDescricaoLote = "";
                    // The description is the text between the first character and the first space,
                    // so a document starting <resNFe versao=... yields resNFe. When xEvento
                    // appears, the event text is appended after a dash.
                    if(resumo.length() > 0){
                        complementoDescricaoLote = resumo.substring(1,resumo.indexOf(" "));
                        if (resumo.contains("xEvento")){
                            complementoDescricaoLote += " - " + resumo.substring(resumo.indexOf("<xEvento>") + 9, resumo.indexOf("</xEvento>"));
                        }
                    }                                 
                    lOF.writeln("Lote : " + docZip.getNSU()+" - "+complementoDescricaoLote);
                    // The root element decides what happens next: resNFe is acknowledged, while
                    // nfeProc and cteProc are saved and recorded. Any other root is only logged on
                    // these two lines.
                    lLF.writeln("Resumo(1) : "+resumo,0);
                    
                    //SALVA E TRATA DE RETORNO DE INFORMACAO PARCIAL
                    if (resumo.startsWith("<resNFe")){                 
                        //CHAVE PARA MANIFESTO
                        String chave = resumo.substring(resumo.indexOf("<chNFe>") + 7, resumo.indexOf("</chNFe>"));
                        
                        //MANIFESTAR NOTA EM QUESTAO IN                            
                        if(tpDoc.equals("DIST") ){//DEFAULT
                            try{
                                // Acknowledgement is sent only for NFe endpoints. The key was cut
                                // at chNFe start plus 7, which skips the seven-character <chNFe>
                                // tag. A failure is logged and the batch continues.
                                manifestarNotaFiscal(chave, cnpj, tpAmp, mJConn, codigoDoEstado, docZip.getNSU(),lOF,lLF);
                            } catch (Exception e) {
                                lLF.writeln("Erro ao manifestarNotaFiscal(01), chave: "+chave+" - cnpj: "+cnpj+" - tpAmp: "+tpAmp+" - "+ e.getMessage(),0);
                                e.printStackTrace();
                            }
                        }
                    }else if (resumo.startsWith("<nfeProc")){ 
                        //SALVAR XML EM DISCO NFE
                        String chave = chaveDoProc(resumo, "chNFe");
                        lOF.writeln("Salvando XML : " + folder + chave + ".xml" );                            
                        lOF.writeln("-----------------------------------------------------");
                        // The file name comes from the protocol's chNFe or, failing that, from the
                        // Id attribute (see chaveDoProc). saveFileXML throws IOException for a key
                        // containing a path, and that exception reaches runProgram.
                        saveFileXML(folder, chave, res);
                            
                        //SE POSSIVEL RETORNAR INFORMAÇÃO DO STATUS DE PROTOCOLO
                        String xmlRetorno = resumo;
                        // Protocol status and reason are taken from the text after the first
                        // <infProt>, each cut between its opening and closing tags.
                        if (xmlRetorno.indexOf("<infProt") >= 0) {
                            String xx = xmlRetorno.substring(xmlRetorno.indexOf("<infProt"));
                            String xxStatus = xx.substring(xx.indexOf("<cStat>") + 7, xx.indexOf("</cStat>"));
                            String xxMotivo = xx.substring(xx.indexOf("<xMotivo>") + 9, xx.indexOf("</xMotivo>"));
                            String xx2 = xmlRetorno.substring(xmlRetorno.indexOf("infNFe"), xmlRetorno.indexOf("ide"));
                            // The stored key is read from the text between the first infNFe and
                            // the following ide: the 44 characters starting seven past Id=.
                            String xxChave = xx2.substring(xx2.indexOf("Id=") + 7, xx2.indexOf("Id=") + 51);
                            try {
                                salvaRetorno(xxStatus, xxMotivo, xmlRetorno, "DOWN_XML", xxChave, docZip.getNSU(), cnpj, mJConn);
                            } catch (Exception e) {
                                lLF.writeln("Erro ao salvaRetorno(01)"+e.getMessage(), 0);
                                e.printStackTrace();
                            }
                        } else {
                            String xx2 = xmlRetorno.substring(xmlRetorno.indexOf("infNFe"), xmlRetorno.indexOf("ide"));
                            String xxChave = xx2.substring(xx2.indexOf("Id=") + 7, xx2.indexOf("Id=") + 51);
                            try {
                                // Without <infProt>, the document is stored with a null status and
                                // reason. salvaRetorno matches that null only against other
                                // null-status rows for the same key.
                                salvaRetorno(null, null, xmlRetorno, "DOWN_XML", xxChave, docZip.getNSU(), cnpj, mJConn);
                            } catch (Exception e) {
                                lLF.writeln("Erro ao salvaRetorno(02)"+e.getMessage(), 0);
                                e.printStackTrace();
                            }
                        }
                    } else {//Trata CTE 
                        // cteProc gets the same handling, keyed by chCTe or the infCte Id. It uses
                        // source DOWN_XML-cte, so CTe rows never match NFe rows in salvaRetorno.
                        if (resumo.startsWith("<cteProc")) {                            
                            lLF.writeln("Resumo do tipo: cteProc",0); 
                            String chave = chaveDoProc(resumo, "chCTe");
                            //SALVAR CTE NA PASTA                                
                            lOF.writeln("Salvando XML : " + folder + chave + ".xml" );
                            saveFileXML(folder, chave, res);                                
                            
                            String xmlRetorno = resumo;
                            lLF.writeln("xml Retorno : " + xmlRetorno, 0);
                            //Verifica se existe resposta (COM STATUS DE PROTOCOLO)
                            if (xmlRetorno.indexOf("<infProt") >= 0) {
                                String xx = xmlRetorno.substring(xmlRetorno.indexOf("<infProt"));
                                String xxStatus = xx.substring(xx.indexOf("<cStat>") + 7, xx.indexOf("</cStat>"));
                                String xxMotivo = xx.substring(xx.indexOf("<xMotivo>") + 9, xx.indexOf("</xMotivo>"));
                                lOF.writeln("Motivo       : " + xxMotivo);
                                lOF.writeln("Status       : " + xxStatus);
        
                                //PARTE REFERENTE AO TRATAMENTO DO XML CTE
                                String xx2 = "";
                                String xxChave = "";
                                
                                xx2 = xmlRetorno.substring(xmlRetorno.indexOf("infCte"), xmlRetorno.indexOf("ide"));
                                xxChave = xx2.substring(xx2.indexOf("Id=") + 7, xx2.indexOf("Id=") + 51);
                                
                                lLF.writeln("Nao Encontrada a Tag <infCte> e <ide>", 0);
                                
                                try {
                                    salvaRetorno(xxStatus, xxMotivo, xmlRetorno, "DOWN_XML-cte", xxChave, docZip.getNSU(), cnpj, mJConn);
                                } catch (Exception e) {
                                    lLF.writeln("Erro ao salvaRetorno(03)"+e.getMessage(), 0);
                                    e.printStackTrace();
                                }
                            } else {
                                String xx2 = xmlRetorno.substring(xmlRetorno.indexOf("infCte"), xmlRetorno.indexOf("ide"));
                                String xxChave = xx2.substring(xx2.indexOf("Id=") + 7, xx2.indexOf("Id=") + 51);
                                try {
                                    salvaRetorno(null, null, xmlRetorno, "DOWN_XML-cte", xxChave, docZip.getNSU(), cnpj, mJConn);
                                } catch (Exception e) {
                                    lLF.writeln("Erro ao salvaRetorno(04)" + e.getMessage(), 0);
                                    e.printStackTrace();
                                }
                            }
                        }
                    } 
                }//FINALIZA ITERACAO NO LOTE      
            }else if(!chaveConsulta.equals("")){
                //DOCUMENTO NAO LOCALIZADO NA CONSULTA POR CHAVE
                lLF.writeln("Resumo do tipo: "+rr.getXMotivo()+", Codigo Retorno: "+rr.getCStat()+" , Chave: "+chaveConsulta,0);
                lOF.writeln("Resumo do tipo: "+rr.getXMotivo()+", Codigo Retorno: "+rr.getCStat()+" , Chave: "+chaveConsulta);
                // When a key was given and the status is not 138, a small XML summary of status,
                // reason and both NSU counters is stored under source DOC_NOT_FOUND, with no NSU
                // or CNPJ.
                String xmlNotFound = "<XXSN_NFE><cstat>"+rr.getCStat()+"</cstat>"
                        + "<motivo>"+rr.getXMotivo()+"</motivo>"
                        + "<ultimonsu>"+rr.getUltNSU()+"</ultimonsu>"
                        + "<maxnsu>"+rr.getMaxNSU()+"</maxnsu>"
                        + "</XXSN_NFE>";
                try {
                    salvaRetorno(rr.getCStat(), rr.getXMotivo(), xmlNotFound, "DOC_NOT_FOUND", chaveConsulta, null, null, mJConn);
                } catch (Exception e) {
                    lLF.writeln("Erro ao salvaRetorno(06)"+e.getMessage(), 0);
                    e.printStackTrace();
                }
            }else{
                // consnsu without a key and with a status other than 138 writes nothing to the
                // database.
                lOF.writeln("Nenhum Dado Processado");
                lLF.writeln("Nenhum Dado Processado",0);
            }
        }else{//apenas distribuicao
            // distnsu and any other operation name end up here and page through the service
            // starting from a start NSU.
            lLF.writeln("Apenas distribuicao :"+operacao,0); 
            //TRATA O RETORNO, PEGA O ULTIMO NSU RETORNADO, E ITERA PELA DISTRIBUICAO
            Long inicio = Long.valueOf(rr.getUltNSU());
            
            //PEGAR ULTIMO NSU GRAVADO NA BASE DE DADOS
            String maxNsu = "";
            try{
                // Read again here because nsuIni is still the value passed in. A failure is logged
                // and the method goes on.
                maxNsu = ultimoNsu(entityId, tpDoc, mJConn);   
            } catch (Exception e) {
                lLF.writeln("Erro ao Localizar o Ultimo NSU para Entityid(02):"+entityId+" tpDoc: "+tpDoc +" - "+ e.getMessage(),0);
                e.printStackTrace();
            }
            
            if (nsuIni == null || nsuIni.isEmpty() || nsuIni.equals("000000000000000")){
                //SEM NSU INFORMADO A LEITURA CONTINUA A PARTIR DO ULTIMO NSU GRAVADO NA BASE;
                //NSUS QUE FICAREM FORA DA SEQUENCIA SAO TRATADOS PELA VALIDACAO DE SEQUENCIA QUEBRADA
                inicio = Long.valueOf(maxNsu);
                lOF.writeln("");
                lOF.writeln("Ajustando NSU de inicio de acordo com a ultima execucao :"+inicio);
            }else{
                // An informed NSU is parsed as given; Long.valueOf drops the leading zeros of the
                // padded form.
                inicio = Long.valueOf(nsuIni);
            }
            // The end is the maxNSU of the first response, and may be capped below.
            Long fim = Long.valueOf(rr.getMaxNSU()); 

            //LIMITADOR DE NSU A SEREM LIDOS POR EXECUCAO, O DEFAULT É 50
            long qtdeNsuTolerancia = 50L; 
            if (qtdeNsuProc != null){
                try {
                    qtdeNsuTolerancia = Long.valueOf(qtdeNsuProc);
                } catch (Exception e) {
                    // When Long.valueOf cannot parse qtdeNsuProc, the default of 50 is kept, and
                    // this log line prints that default rather than the rejected text.
                    lLF.writeln("Erro ao converter Param Qtde Tolerancia: "+qtdeNsuTolerancia,0);
                }
            }

            // Caps the span at qtdeNsuTolerancia. Start 1000, maxNSU 1200 and tolerance 50 give
            // 1200 - 50 = 1150 >= 1000, so the end drops to 1050. With maxNSU 1030 the check fails
            // and the end stays 1030.
            long fimRecalculado = inicio + qtdeNsuTolerancia;
            if (fim - qtdeNsuTolerancia >= inicio) {
                lOF.writeln("Existem muitos NSUs para serem processados, limitando quantidade leitura em: "+qtdeNsuTolerancia);
                lOF.writeln("Sequencia Final desta execucao reduzida de : "+fim+" para "+fimRecalculado);
                fim = fimRecalculado;
            }            
            lOF.writeln("-----------------------------------------------------");
            lOF.writeln("");  
            lOF.writeln("Iniciando loop para leitura de todos NSUs. De "+inicio +" ate " + fim );
            lOF.writeln("");    
            lOF.writeln("-----------------------------------------------------");  
            Integer ciencia =0;
            boolean primeiraciencia = true;
            // Each pass asks for the documents after doInicioN. As documents arrive, inicio moves
            // to the NSU of the last one, and the loop repeats while it is below fim. fim is
            // compared only after a whole batch, so the last batch can carry inicio past the
            // capped end.
            do{
                // %015d with a Long argument pads the cursor: 1000 becomes 000000000001000.
                String doInicioN = String.format("%015d", inicio);   
                //EXECUTAR CHAMADA DE MONTAGEM DO OBJETO E PEGAR O VALUE DO MAXNSU
                StringBuilder xmlLoop = new StringBuilder();
                xmlLoop.append("<distDFeInt " + xmlns + ">")
                    .append("<tpAmb>" + tpAmp + "</tpAmb>")
                    .append("<cUFAutor>" + codigoDoEstado+"</cUFAutor>")
                    .append("<CNPJ>" + cnpj + "</CNPJ>")
                    .append("<distNSU>")
                    .append("<ultNSU>" + doInicioN + "</ultNSU>")
                    .append("</distNSU>")
                    .append("</distDFeInt>");
                RetDistDFeInner rrLoop = new RetDistDFeInner();
                boolean distribExecutada2 = false;
                try{
                    // Same single retry as the first request. A second failure returns from the
                    // method, leaving the NSUs saved in earlier passes in place.
                    rrLoop = execStubDistribuicao(xmlLoop.toString(), tpDoc,endPoint,lOF,lLF);  
                    distribExecutada2 = true;
                } catch (AxisFault e) {
                    lOF.writeln("Erro ao Tentar executar o endpoint - AxisFault : "+endPoint+" - "+e.getMessage());
                    
                    //REPETIMOS A TENTATIVA UMA VEZ POIS NÃO TEMOS INFORMAÇÕES DO CURSOR PARA A PRÓXIMA CONSULTA EM CASO DE ABORTAR
                    try{                        
                        lOF.writeln("Nova Tentativa...");
                        Thread.sleep(15000);
                        rrLoop = execStubDistribuicao(xmlLoop.toString(), tpDoc,endPoint,lOF,lLF);  
                        distribExecutada2 = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();      
                    }
                } catch (RemoteException e) {
                    lOF.writeln("Erro ao Tentar executar o endpoint - RemoteException : "+endPoint+" - "+e.getMessage());
                    
                    //REPETIMOS A TENTATIVA UMA VEZ POIS NÃO TEMOS INFORMAÇÕES DO CURSOR PARA A PRÓXIMA CONSULTA EM CASO DE ABORTAR
                    try{                        
                        lOF.writeln("Nova Tentativa...");
                        Thread.sleep(15000);
                        rrLoop = execStubDistribuicao(xmlLoop.toString(), tpDoc,endPoint,lOF,lLF); 
                        distribExecutada2 = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();      
                    }
                }   
                if(!distribExecutada2){
                    //ABORT AO SEGUNDO ERRO CONSECUTIVO 
                    lOF.writeln("B. Nao foi possivel acessar o Endpoint["+endPoint+"] em duas tentativas.");
                    return;
                }
                // FIM CHAMADA DE OBJETO
                lOF.writeln("Cstat      : " + rrLoop.getCStat());
                lOF.writeln("Motivo     : " + rrLoop.getXMotivo());
                lOF.writeln("Ultimo nsu : " + rrLoop.getUltNSU());
                lOF.writeln("Max nsu    : " + rrLoop.getMaxNSU());         
                // Only cStat 138 carries a batch, and its documents are handled in the order the
                // service returned them.
                if (rrLoop.getCStat().equals("138")) {
                    lOF.writeln("Numero de lotes: " + rrLoop.getLoteDistDFeInt().size());
                    lOF.writeln("Iniciando leitura do lote ...");
                    for (DocZip docZip : rrLoop.getLoteDistDFeInt()) {
                        //populaçao de controle de nsu, caso de quebra de nsu recuperaçao
                        inicio = Long.valueOf(docZip.getNSU());                        
                        // inicio has just moved to this document's NSU, so the next request
                        // continues after the last document even when a caught error occurs below.
                        // Every NSU read in this mode is stored, which is what ultimoNsu and the
                        // gap check read later.
                        try{
                            salvaNSU(entityId, docZip.getNSU(), tpDoc, mJConn);
                        } catch (Exception e) {
                            lLF.writeln("Erro ao Salvar o NSU(02): "+docZip.getNSU()+" - entityId: "+entityId+" - tpDoc: "+tpDoc+ " - "+ e.getMessage(),0);
                            e.printStackTrace();
                        }
                        //FIM do controle popular nsu
                        lOF.writeln("");
                        lLF.writeln("Lote : " + docZip.getNSU(),0);
                        //DESCOMPACTAR O CONTEUDO GZIP DO DOCUMENTO
                        byte[] res = gZipToXml(docZip.getValue()).getBytes("UTF-8");
                        // Decoding and the description line follow the same steps as in the
                        // single-request branch; errors here carry different numbers in the log.
                        String resumo = new String(res, "UTF-8"); 
                        
                        //EXIBIR TIPO DE RETORNO EM LOTE PARA DISTNSU
                        String complementoDescricaoLote = "";
                        if(resumo.length() > 0){
                            complementoDescricaoLote = resumo.substring(1,resumo.indexOf(" "));
                            if (resumo.contains("xEvento")){
                                complementoDescricaoLote += " - " + resumo.substring(resumo.indexOf("<xEvento>") + 9, resumo.indexOf("</xEvento>"));
                            }
                        }                              
                        lOF.writeln("Lote : " + docZip.getNSU() +" - "+complementoDescricaoLote);
                        lLF.writeln("Resumo(2) : "+resumo,0);
                        
                        //SALVA E TRATA DE RETORNO DE INFORMACAO PARCIAL
                        if (resumo.startsWith("<resNFe")){
                            // resNFe summaries are acknowledged only for NFe endpoints, and a
                            // failure is logged without stopping the batch.
                            lLF.writeln("Resumo do tipo: resNFe",0);
                            String chave = resumo.substring(resumo.indexOf("<chNFe>") + 7, resumo.indexOf("</chNFe>"));
                            if(tpDoc.equals("DIST") ){//DEFAULT
                                try{
                                    manifestarNotaFiscal(chave, cnpj, tpAmp, mJConn, codigoDoEstado, docZip.getNSU(),lOF,lLF);
                                } catch (Exception e) {
                                    lLF.writeln("Erro ao manifestarNotaFiscal(02), chave: "+chave+" - cnpj: "+cnpj+" - tpAmp: "+tpAmp+" - "+ e.getMessage(),0);
                                    e.printStackTrace();
                                }
                            }
                            //GUARDA O NSU DO PRIMEIRO resNFe DO LOTE
                            if (primeiraciencia) {
                                 ciencia = Integer.valueOf(docZip.getNSU());
                                 primeiraciencia = false;
                            }
                        }else if (resumo.startsWith("<nfeProc")){
                            lLF.writeln("Resumo do tipo: nfeProc",0); 
                            //SALVAR XML EM DISCO
                            String chave = chaveDoProc(resumo, "chNFe");
                            lOF.writeln("Salvando XML : " + folder + chave + ".xml" );                            
                            lOF.writeln("-----------------------------------------------------");
                            saveFileXML(folder, chave, res);
                                                            
                            //SE POSSIVEL RETORNAR INFORMAÇÃO DO STATUS DE PROTOCOLO
                            String xmlRetorno = resumo;
                            lLF.writeln("xml Retorno : " + xmlRetorno, 0); 
                            if (xmlRetorno.indexOf("<infProt") >= 0) {
                                String xx = xmlRetorno.substring(xmlRetorno.indexOf("<infProt"));
                                String xxStatus = xx.substring(xx.indexOf("<cStat>") + 7, xx.indexOf("</cStat>"));
                                String xxMotivo = xx.substring(xx.indexOf("<xMotivo>") + 9, xx.indexOf("</xMotivo>"));
                                String xx2 = xmlRetorno.substring(xmlRetorno.indexOf("infNFe"), xmlRetorno.indexOf("ide"));
                                String xxChave = xx2.substring(xx2.indexOf("Id=") + 7, xx2.indexOf("Id=") + 51);
                                try {
                                    salvaRetorno(xxStatus, xxMotivo, xmlRetorno, "DOWN_XML", xxChave, docZip.getNSU(), cnpj, mJConn);
                                } catch (Exception e) {
                                    lLF.writeln("Erro ao salvaRetorno(07)"+e.getMessage(), 0);
                                    e.printStackTrace();            
                                }
                            } else {
                                //retornar conteudo nfeproc                                    
                                String xx2 = xmlRetorno.substring(xmlRetorno.indexOf("infNFe"), xmlRetorno.indexOf("ide"));
                                String xxChave = xx2.substring(xx2.indexOf("Id=") + 7, xx2.indexOf("Id=") + 51);
                                try {
                                    salvaRetorno(null, null, xmlRetorno, "DOWN_XML", xxChave, docZip.getNSU(), cnpj, mJConn);
                                } catch (Exception e) {
                                    e.printStackTrace();   
                                    lLF.writeln("Erro ao salvaRetorno(08)"+e.getMessage(), 0);                                        
                                }
                            }
                        } else if (resumo.startsWith("<cteProc")) {
                            lLF.writeln("Resumo do tipo: cteProc",0); 
                            String chave = chaveDoProc(resumo, "chCTe");
                            lOF.writeln("Salvando XML : " + folder + chave + ".xml" );                            
                            saveFileXML(folder, chave, res);
                            String xmlRetorno = resumo;
                            lLF.writeln("xml Retorno : " + xmlRetorno, 0);                                
                            if (xmlRetorno.indexOf("<infProt") >= 0) {
                                String xx = xmlRetorno.substring(xmlRetorno.indexOf("<infProt"));
                                String xxStatus = xx.substring(xx.indexOf("<cStat>") + 7, xx.indexOf("</cStat>"));
                                String xxMotivo = xx.substring(xx.indexOf("<xMotivo>") + 9, xx.indexOf("</xMotivo>"));
        
                                //PARTE REFERENTE AO TRATAMENTO DO XML CTE
                                String xx2 = "";
                                String xxChave = "";
                                xx2 = xmlRetorno.substring(xmlRetorno.indexOf("infCte"), xmlRetorno.indexOf("ide"));
                                xxChave = xx2.substring(xx2.indexOf("Id=") + 7, xx2.indexOf("Id=") + 51);
        
                                lOF.writeln("Motivo       : " + xxMotivo);
                                lOF.writeln("Status       : " + xxStatus);
                                lLF.writeln("Nao Encontrada a Tag <infCte> e <ide>", 0);                                    
                                try {
                                    salvaRetorno(xxStatus, xxMotivo, xmlRetorno, "DOWN_XML-cte", xxChave, docZip.getNSU(), cnpj, mJConn);
                                } catch (Exception e) {
                                    e.printStackTrace(); 
                                    lLF.writeln("Erro ao salvaRetorno(09)"+e.getMessage(), 0); 
                                }
                            } else {
                                String xx2 = xmlRetorno.substring(xmlRetorno.indexOf("infCte"), xmlRetorno.indexOf("ide"));
                                String xxChave = xx2.substring(xx2.indexOf("Id=") + 7, xx2.indexOf("Id=") + 51);
                                try {
                                    salvaRetorno(null, null, xmlRetorno, "DOWN_XML-cte", xxChave, docZip.getNSU(), cnpj, mJConn);
                                } catch (Exception e) {
                                    lLF.writeln("Erro ao salvaRetorno(10)"+e.getMessage(), 0); 
                                    e.printStackTrace(); 
                                }
                            }
                        } 
                    }   
                } else {
                    lLF.writeln("Resumo do tipo: nenhum documento encontrado",0); 
                    // With no batch, setting inicio equal to fim ends the do-while after this
                    // pass.
                    inicio = fim;
                }
            } while(inicio < fim);        
        }
    }
    
    /**
     * Inflates a gzip payload and decodes it as UTF-8, joining the lines without their
     * terminators: two lines a and b come back as ab. Null or empty input returns an empty string.
     * Corrupt data throws IOException from the GZIP stream.
     */
    public static String gZipToXml(byte[] conteudo) throws IOException {
        if(conteudo == null || conteudo.length == 0) return "";
        GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(conteudo));        
        BufferedReader bf = new BufferedReader(new InputStreamReader(gis, "UTF-8"));
        String line;
        String outStr = "";
        while ((line = bf.readLine()) != null) {
            outStr += line;
        }        
        return outStr;
    }    
           

    //CHAVE DO nfeProc/cteProc: DA TAG DO PROTOCOLO (chNFe/chCTe) OU, SEM PROTOCOLO, DO Id DO infNFe/infCte
    private static String chaveDoProc(String xml, String tag) {
        // Without the tag, the key is the 44 characters starting seven past the first Id=. With
        // the tag, start plus 7 skips <chNFe> or <chCTe>, both seven characters long, and the
        // result is the tag's text.
        if (xml.indexOf("<" + tag + ">") < 0) {
            return xml.substring(xml.indexOf("Id=") + 7, xml.indexOf("Id=") + 51);
        }
        return xml.substring(xml.indexOf("<" + tag + ">") + 7, xml.indexOf("</" + tag + ">"));
    }

    /**
     * Sends a signed event of type 210210 for one NFe key. It tries each NRE endpoint from the
     * highest ORDEM down, stopping when one answers with cStat 128 or 135; an exception or any
     * other status moves on to the next endpoint. Answers containing infEvento or retEnvEvento are
     * stored with source CIOP. The certificate comes from the static fields runProgram loaded for
     * the current CNPJ.
     */
    private static void manifestarNotaFiscal(String chaveNFe, String cnpj, String tpAmp, Connection mJConn, String codigoDoEstado, String nsu, OutFile lOF,LogFile lLF) throws Exception {
        lOF.writeln("----------------------");
        lOF.writeln("Iniciando ciencia da operacao para a chave: " + chaveNFe);
        //ENVIO DO EVENTO DE MANIFESTACAO DO DESTINATARIO (CIENCIA DA OPERACAO), TENTANDO CADA URL CADASTRADA

        String endPoint = "";
        // ORDEM is read back as VERSAO. A value starting with 4 selects the newer stub below, so
        // ORDEM acts as the service version as well as the order.
        String queryEndPoint = "select URL , ORDEM AS VERSAO from NFEE_URL_ESTADO WHERE TP_DOC = 'NRE' ORDER BY ORDEM DESC";
        OraclePreparedStatement stmpUrlCiencia = (OraclePreparedStatement) mJConn.prepareStatement(queryEndPoint);
        OracleResultSet rsUrlCiencia = (OracleResultSet) stmpUrlCiencia.executeQuery();          
        boolean cienciaEfetuada = false;
        int contadorUrl = 1;
        while(!cienciaEfetuada && rsUrlCiencia.next()){            
            try {
                if(contadorUrl > 1){
                    lOF.writeln("");
                    lOF.writeln("Nova tentativa para outra versao do evento....");
                    lOF.writeln("");
                }           
                
                endPoint = rsUrlCiencia.getString("URL");
                String versaoXMLConsulta = rsUrlCiencia.getString("VERSAO");
                lOF.writeln("Versao XML : "+versaoXMLConsulta);
                lOF.writeln("URL        : "+endPoint);                                
                String versaoXML = "1.00";
                String tpEvento = "210210"; //CIENCIA DA OPERACAO
                // pSeq is fixed at 1, so nSeqEventoS is always 01. The event Id is ID + 210210 +
                // key + 01, which is 54 characters for a 44-character key.
                Integer pSeq = 1;//REFERE-SE ÀS VEZES QUE A OPERACAO FOI EXECUTADA
                String nSeqEventoS = "";
                if (String.valueOf(pSeq).length() == 1) {
                    nSeqEventoS = "0" + String.valueOf(pSeq);
                } else {
                    nSeqEventoS = pSeq.toString();
                }
                URL url = new URL(endPoint);
                
                //CRIACAO DO XML DO EVENTO
                ObjectFactory factory = new ObjectFactory();
                TEnvEvento envEvento = new TEnvEvento();
                TEvento evento = new TEvento();
                TEvento.InfEvento infEvento = factory.createTEventoInfEvento();
                TEvento.InfEvento.DetEvento detEvento = factory.createTEventoInfEventoDetEvento();
                
                //INICIO - TAGS ENVIO RECEPCAO CIENCIA DE OPERACAO
                envEvento.setIdLote("1");
                // Lot id 1 and version 1.00 are the same on every call; only the key, CNPJ, tpAmb
                // and event timestamp vary.
                envEvento.setVersao("1.00");
                
                evento.setVersao("1.00");
                
                infEvento.setId("ID" + tpEvento + chaveNFe + nSeqEventoS);
                infEvento.setCOrgao("91");//Codigo SEFAZ - 91 - Instituicao AN
                infEvento.setTpAmb(tpAmp);
                infEvento.setCNPJ(cnpj);
                infEvento.setChNFe(chaveNFe);
                infEvento.setDhEvento(getDataFormatada());
                infEvento.setTpEvento(tpEvento);
                infEvento.setNSeqEvento("1");
                infEvento.setVerEvento("1.00");
                
                detEvento.setVersao("1.00");
                detEvento.setDescEvento("Ciencia da Operacao");
                
                infEvento.setDetEvento(detEvento);

                evento.setInfEvento(infEvento);
                
                envEvento.getEvento().add(evento);
                
                StringBuilder xml = new StringBuilder();
                // The JAXB output is adjusted twice before signing: strValueOf drops the xmldsig
                // prefix declaration, then replaceNameSpaceNaoPermitido strips the ns2 prefixes.
                // The signer therefore receives unprefixed nfe elements.
                xml.append(strValueOf(envEvento));
                AssinarXMLsCertfificadoA1 t = new AssinarXMLsCertfificadoA1();
                lLF.writeln("XML Original Envio Ciencia Operacao Sem Assinatura: "+xml.toString(),0);
                
                //XML ASSINADO
                String xmlAssinado = t.assinaEnvEvento(replaceNameSpaceNaoPermitido(xml.toString(),lLF), dirCertificado + fileCertificado, senhaCertificado);
                
                lLF.writeln("XML Envio Ciencia Operacao(new): "+xmlAssinado, 0);
                
                lLF.writeln("Xml assinado da ciencia da operacao ", 0);
                // The signed text is parsed into an Axiom element, which both stubs send as the
                // message body. Malformed signed XML throws here and moves on to the next
                // endpoint.
                OMElement ome = AXIOMUtil.stringToOM(xmlAssinado);
                
                String xmlRetorno = "";
                //==========================================================================
                //VERIFICAR A VERSAO DA CONSULTA SEFAZ 2 CASOS (PADRAO(OLD) 3.00, 4.00 (NEW))
                //==========================================================================
                if(versaoXMLConsulta.startsWith("4")){
                    //VERSAO NOVA 4.00
                    NFeRecepcaoEvento4Stub.NfeDadosMsg dadosMsg = new NFeRecepcaoEvento4Stub.NfeDadosMsg();
                    // The 4.x stub is called without a header element, while the older stub gets
                    // cUF and versaoDados 1.00 in NfeCabecMsg.
                    dadosMsg.setExtraElement(ome);
                    
                    NFeRecepcaoEvento4Stub stub = new NFeRecepcaoEvento4Stub(url.toString());
                    NFeRecepcaoEvento4Stub.NfeResultMsg result = null;
                    try {
                        setStubOptionsTimeOut(stub._getServiceClient().getOptions());
                        result = stub.nfeRecepcaoEvento(dadosMsg);
                        xmlRetorno = result.getExtraElement().toString();
                    } finally {
                       // cleanup runs even when the call throws, so the stub's client resources
                       // are released before the next endpoint is tried.
                       if (stub != null) {
                           stub.cleanup();
                           stub = null;
                       }
                     }                    
                }else{
                    //VERSAO ANTIGA PADRAO 3.00, ETC
                    RecepcaoEventoStub.NfeDadosMsg dadosMsg = new RecepcaoEventoStub.NfeDadosMsg();
                    dadosMsg.setExtraElement(ome);
                    
                    RecepcaoEventoStub.NfeCabecMsg nfeCabecMsg = new RecepcaoEventoStub.NfeCabecMsg();
                    nfeCabecMsg.setCUF(codigoDoEstado);
                    nfeCabecMsg.setVersaoDados(versaoXML);
                    
                    RecepcaoEventoStub.NfeCabecMsgE nfeCabecMsgE = new RecepcaoEventoStub.NfeCabecMsgE();
                    nfeCabecMsgE.setNfeCabecMsg(nfeCabecMsg);
                    
                    RecepcaoEventoStub stub = new RecepcaoEventoStub(url.toString());
                    RecepcaoEventoStub.NfeRecepcaoEventoResult result = null;
                    try {
                        setStubOptionsTimeOut(stub._getServiceClient().getOptions());
                        result = stub.nfeRecepcaoEvento(dadosMsg, nfeCabecMsgE);
                        lLF.writeln("Retorno ciencia da operacao(1) ", 0);
                        xmlRetorno = result.getExtraElement().toString();
                    } finally {                   
                       if (stub != null) {
                           stub.cleanup();
                           stub = null;
                       }
                    }
                }
                lLF.writeln("xmlRetorno: ",0);            
                lLF.writeln(xmlRetorno,0);
                String xxStatus = "";
                // Status is read from the first infEvento block when the answer contains infEvento
                // anywhere, otherwise from retEnvEvento. A missing cStat, xMotivo or chNFe becomes
                // an empty string.
                if (xmlRetorno.indexOf("<infEvento") >= 0 || xmlRetorno.indexOf("<retEnvEvento") >= 0 ) {
                    String tag = xmlRetorno.contains("infEvento") ? "infEvento" : "retEnvEvento";
                    String XmlSubtRetorno = xmlRetorno.substring(xmlRetorno.indexOf("<"+tag), xmlRetorno.indexOf("</"+tag+">"));
                    xxStatus = !XmlSubtRetorno.contains("<cStat>") ? "" : XmlSubtRetorno.substring(XmlSubtRetorno.indexOf("<cStat>") + 7, XmlSubtRetorno.indexOf("</cStat>"));
                    String xxMotivo = !XmlSubtRetorno.contains("<xMotivo>") ? "" :XmlSubtRetorno.substring(XmlSubtRetorno.indexOf("<xMotivo>") + 9, XmlSubtRetorno.indexOf("</xMotivo>"));
                    String xxChave = !XmlSubtRetorno.contains("<chNFe>") ? "" :XmlSubtRetorno.substring(XmlSubtRetorno.indexOf("<chNFe>") + 7, XmlSubtRetorno.indexOf("</chNFe>"));

                    // Stored before the status check, so every answer that has one of the two
                    // blocks is recorded, accepted or not.
                    salvaRetorno(xxStatus, xxMotivo, xmlRetorno, "CIOP", xxChave, nsu, cnpj, mJConn);
                    
                    //EXIBIR LOG DE RETORNO CASO EXISTA CODIGO DE STATUS
                    lOF.writeln("cStat      : " + xxStatus);
                    lOF.writeln("Motivo     : " + xxMotivo);
                }      
                lLF.writeln("xxStatus :"+xxStatus,0);

                // Only 128 and 135 stop the loop. Any other status, including the empty one left
                // when neither block was found, leads to the next endpoint.
                if ("128".equals(xxStatus) || "135".equals(xxStatus)) {
                    lOF.writeln("-----------------------------------------------------");
                    lOF.writeln("");
                    cienciaEfetuada = true;
                }
            } catch (Exception e) {
                lOF.writeln("Erro na tentativa versao do evento: " + e.getMessage());
                lLF.writeln("Erro na tentativa versao do evento: " + e.getMessage(),0);
                e.printStackTrace();            
            }
            //CONTADOR COM INCREMENTO AO FIM DO WHILE
            contadorUrl++;
        }
        if(rsUrlCiencia!=null){
            rsUrlCiencia.close();
            rsUrlCiencia = null;
        }
        
        if(stmpUrlCiencia!=null){
            stmpUrlCiencia.close();
            stmpUrlCiencia = null;
        }
    }

    /**
     * Builds the event timestamp as yyyy-MM-dd, a literal T, HH:mm:ss and an offset, with the
     * clock digits taken in the JVM default time zone. The offset is -02:00 while that zone
     * observes DST and -03:00 otherwise, whatever the zone is.
     */
    public static String getDataFormatada() {
        String TZD;
        int horarioVerao = verificarHorarioVerao();
        if (horarioVerao != 0) {
            TZD = "-02:00";
        } else {
            TZD = "-03:00";
        }
        Date data = new Date();
        //Para a data sair no modelo: 2013-01-07
        SimpleDateFormat formatoD = new SimpleDateFormat("yyyy-MM-dd"); 
        //Na mesma tag tem o horario da ocorrencia, que necessita vir no modelo: 10:39:00
        SimpleDateFormat formatoH = new SimpleDateFormat("HH:mm:ss");
        String dataFormatada = (formatoD.format(data) + "T" + formatoH.format(data) + TZD);
        return dataFormatada;
    }
  
    /**
     * Returns the current DST offset in milliseconds for the default zone, for example 3600000
     * during daylight saving time and 0 outside it. Callers only test the result against zero.
     */
    public static int verificarHorarioVerao() {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.setTime(new Date());
        int offset = c.get(Calendar.DST_OFFSET);
        return offset;
    } 

    /**
     * Marshals the event with the JAXB context of the manifestoDestinatario package as an
     * unformatted fragment, so no XML declaration is written. A new context is created for every
     * event.
     */
    private static String strValueOf(TEnvEvento envEvento) throws Exception {
        JAXBContext context = JAXBContext.newInstance("xxsn.br.com.ninecon.nfe.bean.manifestoDestinatario");
        Marshaller marshaller = context.createMarshaller();
        JAXBElement<TEnvEvento> element = new ObjectFactory().createEnvEvento(envEvento);
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
        StringWriter sw = new StringWriter();
        marshaller.marshal(element, sw);
        String xml = sw.toString();
        //REMOVE O NAMESPACE XMLDSIG E DEFINE O NAMESPACE DA TAG <NFe>
        xml = xml.replaceAll(" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\"", "");
        xml = xml.replaceAll("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
        return xml;
    }

    /**
     * Upserts rows of NFEE_RETORNO_CONSULTA identified by source, key and status, where nvl(-1)
     * makes a null status match only other null statuses. A match updates timestamp, reason, XML,
     * NSU and CNPJ of every matching row; otherwise a row is inserted with an id from
     * nfee_ret_cons_s. For example, a second CIOP answer for a key with the same status updates
     * the first row, while a different status adds a new row.
     */
    private static void salvaRetorno(String status, String motivo, String xml, String source, String chave, String nsu, String cnpj, Connection mJConn) throws Exception {
        //consulta esta disponivel a chave, se esta disponivel para insert ou update
        String consulta = "select count(*) from NFEE_RETORNO_CONSULTA where source = ? and chave = ? and nvl(status_ret, -1) = nvl(?, -1)";
        OraclePreparedStatement deConsulta = (OraclePreparedStatement) mJConn.prepareStatement(consulta);
        deConsulta.setString(1, source);
        deConsulta.setString(2, chave);
        deConsulta.setString(3, status);
        OracleResultSet rs = (OracleResultSet) deConsulta.executeQuery();
        boolean ins = false;
        if (rs.next()) {
            if (rs.getInt(1) >= 1) {
                //update se >= 1
                String insert = " update NFEE_RETORNO_CONSULTA set date_created = sysdate,  motivo_ret = ?, source = ?, xml_ret = ? , nsu = ?, cnpj = ?  where chave = ? and source = ? and nvl(status_ret, -1) = nvl(?, -1)";
                OraclePreparedStatement deInsert = (OraclePreparedStatement) mJConn.prepareStatement(insert);
                deInsert.setString(1, motivo);
                deInsert.setString(2, source);
                // The XML is passed through a session-duration temporary CLOB, which is freed
                // right after the statement executes.
                CLOB cl = CLOB.createTemporary(mJConn, false, CLOB.DURATION_SESSION);
                cl.setString(1, xml);
                deInsert.setClob(3, cl);
                deInsert.setString(4, nsu);
                deInsert.setString(5, cnpj);
                deInsert.setString(6, chave);
                deInsert.setString(7, source);
                deInsert.setString(8, status);
                deInsert.executeUpdate();
                cl.freeTemporary();
                deInsert.close();
                deInsert = null;
                ins = false;
            } else {
                ins = true;
            }
        } else {
            ins = true;
        }
        if (rs != null) {
            rs.close();
            rs = null;
        }
        if (deConsulta != null) {
            deConsulta.close();
            deConsulta = null;
        }
        if (ins) {
            //insere se nao existir
            String insert = " insert into NFEE_RETORNO_CONSULTA (id_ret, date_created, status_ret, motivo_ret, source, xml_ret, chave, nsu, cnpj ) values (nfee_ret_cons_s.NEXTVAL, sysdate, ? , ? , ?, ?, ?, ?, ? ) ";
            OraclePreparedStatement deInsert = (OraclePreparedStatement) mJConn.prepareStatement(insert);
            deInsert.setString(1, status);
            deInsert.setString(2, motivo);
            deInsert.setString(3, source);
            CLOB cl = CLOB.createTemporary(mJConn, false, CLOB.DURATION_SESSION);
            cl.setString(1, xml);
            deInsert.setClob(4, cl);
            
            deInsert.setString(5, chave);
            deInsert.setString(6, nsu);
            deInsert.setString(7, cnpj);
            
            deInsert.executeUpdate();
            cl.freeTemporary();
            deInsert.close();
            deInsert = null;
        }
    }

    /**
     * Inserts the NSU for the entity and TP_DOC with -1 as the audit user. Any insert failure, not
     * only a duplicate key, falls back to an update that resets creation_date and
     * last_update_date. Resetting creation_date puts a re-read NSU back inside the window
     * validarNsuNaoProcessado scans.
     */
    private static void salvaNSU(String entityId, String nsu, String tpDoc, Connection mJConn) throws Exception {
        try {
            //faz o insert diretamente e, caso ocorra exception por chave repetida, executa um update
            String insert = " insert into NFEE_CONTROL_NSU (entity_id, nsu, creation_date, created_by, last_update_date, last_updated_by, last_update_login, TP_DOC) values (?, ?, sysdate, -1, sysdate, -1, -1,?)";
            OraclePreparedStatement deInsert = (OraclePreparedStatement) mJConn.prepareStatement(insert);
            deInsert.setString(1, entityId);
            deInsert.setString(2, nsu);
            deInsert.setString(3, tpDoc);
            try {
                deInsert.executeUpdate();
            } finally {
                // Closed in finally, so the insert's statement is released before the fallback
                // update prepares another.
                deInsert.close();
            }
        } catch(Exception e){
            //atualiza se existir e ja tiver inserido, so para atualizar o last_update_date
            String insert = " update NFEE_CONTROL_NSU set creation_date = sysdate, last_update_date = sysdate where entity_id = ? and nsu = ? and TP_DOC = ?";
            OraclePreparedStatement deInsert = (OraclePreparedStatement) mJConn.prepareStatement(insert);
            deInsert.setString(1, entityId);
            deInsert.setString(2, nsu);
            deInsert.setString(3, tpDoc);
            deInsert.executeUpdate();
            deInsert.close();          
        }
    }

    /**
     * Returns the highest stored NSU for the entity and TP_DOC as unpadded digits. The aggregate
     * always returns one row and getLong yields 0 for SQL NULL, so an entity with nothing stored
     * gives "0". Callers pad the result with %015d.
     */
    private static String ultimoNsu(String entityId, String tpDoc,Connection mJConn) throws Exception {
        String queryMax = " select max(nsu) from NFEE_CONTROL_NSU where entity_id = ? and TP_DOC = ?";
        OraclePreparedStatement deMax = (OraclePreparedStatement) mJConn.prepareStatement(queryMax);
        deMax.setString(1, entityId);
        deMax.setString(2, tpDoc);
        OracleResultSet rsMax = (OracleResultSet) deMax.executeQuery();
        if (rsMax.next()) {
            Long nsu = rsMax.getLong(1);
            rsMax.close();
            deMax.close();
            if (nsu != null) {
                return nsu.toString();
            }
        }
        //return 0 if no record on db
        return "000000000000000";
    }

    /**
     * Sets the Axis2 call timeout and the SO_TIMEOUT and CONNECTION_TIMEOUT properties. 60,000,000
     * ms is 1,000 minutes, about 16.7 hours, and 100,000,000 ms is about 27.8 hours. All four
     * stubs in this class pass their options through here.
     */
    private static void setStubOptionsTimeOut(Options options) {
        int timeOutInMilliSeconds = 60000000;
        int connectionTimeOut = 100000000;
        options.setTimeOutInMilliSeconds(timeOutInMilliSeconds);
        options.setProperty("SO_TIMEOUT", timeOutInMilliSeconds);
        options.setProperty("CONNECTION_TIMEOUT", connectionTimeOut);
    }

    /**
     * One document of a batch: its NSU, schema name and gzip payload. It is copied from either the
     * NFe or the CTe binding, so the batch loops handle both alike. As a non-static inner class it
     * can only be created with an enclosing DistribuicaoNfe instance.
     */
    private class DocZip {

        protected byte[] value;
        protected String nsu;
        protected String schema;

        public DocZip() {
            super();
        }

        public byte[] getValue() {
            return value;
        }

        public void setValue(byte[] value) {
            this.value = value;
        }

        public String getNSU() {
            return nsu;
        }

        public void setNsu(String nsu) {
            this.nsu = nsu;
        }

        public String getSchema() {
            return schema;
        }

        public void setSchema(String schema) {
            this.schema = schema;
        }
    }

    /**
     * Common view of a distribution response for NFe and CTe. The no-argument constructor leaves
     * every field null and serves as the placeholder before a call. The two-argument constructor
     * copies the header fields and builds loteDistDFeInt from the binding that tpDoc selects.
     */
    private class RetDistDFeInner {
        protected String tpAmb;
        protected String verAplic;
        protected String cStat;
        protected String xMotivo;
        protected String dhResp;
        protected String ultNSU;
        protected String maxNSU;
        protected List<DocZip> loteDistDFeInt;
        protected RetDistDFeInt.LoteDistDFeInt nfeLoteDistDFeInt;
        protected xxsn.br.inf.portalfiscal.cte.RetDistDFeInt.LoteDistDFeInt cteLoteDistDFeInt;
        protected String versao;

        public RetDistDFeInner() {
            super();
        }
        
        /**
         * DIST casts obj to the NFe binding and any other tpDoc to the CTe binding, so passing the
         * other type throws ClassCastException. A response without a batch leaves loteDistDFeInt
         * empty rather than null, which the for-each loops in executarProcesso rely on.
         */
        public RetDistDFeInner(String tpDoc, Object obj) throws Exception {
            loteDistDFeInt = new ArrayList<>(); 
            if (tpDoc.equals("DIST")) {
                tpAmb=((RetDistDFeInt)obj).getTpAmb();
                verAplic=((RetDistDFeInt)obj).getVerAplic();
                cStat=((RetDistDFeInt)obj).getCStat();
                xMotivo=((RetDistDFeInt)obj).getXMotivo();
                dhResp=((RetDistDFeInt)obj).getDhResp();
                ultNSU=((RetDistDFeInt)obj).getUltNSU();
                maxNSU=((RetDistDFeInt)obj).getMaxNSU();                
                versao=((RetDistDFeInt)obj).getVersao();
                if(((RetDistDFeInt)obj).getLoteDistDFeInt()!= null && ((RetDistDFeInt)obj).getLoteDistDFeInt().getDocZip().size()>0) {
                    for( RetDistDFeInt.LoteDistDFeInt.DocZip doczip : ((RetDistDFeInt)obj).getLoteDistDFeInt().getDocZip()){
                        DocZip d = new DocZip();
                        d.setNsu(doczip.getNSU());
                        d.setSchema(doczip.getSchema());
                        d.setValue(doczip.getValue());
                        loteDistDFeInt.add(d);                    
                    }
                }
            }else {
                tpAmb=((xxsn.br.inf.portalfiscal.cte.RetDistDFeInt)obj).getTpAmb();
                verAplic=((xxsn.br.inf.portalfiscal.cte.RetDistDFeInt)obj).getVerAplic();
                cStat=((xxsn.br.inf.portalfiscal.cte.RetDistDFeInt)obj).getCStat();
                xMotivo=((xxsn.br.inf.portalfiscal.cte.RetDistDFeInt)obj).getXMotivo();
                dhResp=((xxsn.br.inf.portalfiscal.cte.RetDistDFeInt)obj).getDhResp();
                ultNSU=((xxsn.br.inf.portalfiscal.cte.RetDistDFeInt)obj).getUltNSU();
                maxNSU=((xxsn.br.inf.portalfiscal.cte.RetDistDFeInt)obj).getMaxNSU();                
                versao=((xxsn.br.inf.portalfiscal.cte.RetDistDFeInt)obj).getVersao();
                if( ((xxsn.br.inf.portalfiscal.cte.RetDistDFeInt)obj).getLoteDistDFeInt()!= null && ((xxsn.br.inf.portalfiscal.cte.RetDistDFeInt)obj).getLoteDistDFeInt().getDocZip().size()>0) {
                    for( xxsn.br.inf.portalfiscal.cte.RetDistDFeInt.LoteDistDFeInt.DocZip doczip :  ((xxsn.br.inf.portalfiscal.cte.RetDistDFeInt)obj).getLoteDistDFeInt().getDocZip()){
                        DocZip d = new DocZip();
                        d.setNsu(doczip.getNSU());
                        d.setSchema(doczip.getSchema());
                        d.setValue(doczip.getValue());
                        loteDistDFeInt.add(d);                    
                    }
                }
            }
            
        }
    
        public String getTpAmb() {
            return tpAmb;
        }
           
        public void setTpAmb(String tpAmb) {
            this.tpAmb = tpAmb;
        }
    
        public String getVerAplic() {
            return verAplic;
        }
    
        public void setVerAplic(String verAplic) {
            this.verAplic = verAplic;
        }
    
        public String getCStat() {
            return cStat;
        }
    
        public void setcStat(String cStat) {
            this.cStat = cStat;
        }
    
        public String getXMotivo() {
            return xMotivo;
        }
    
        public void setxMotivo(String xMotivo) {
            this.xMotivo = xMotivo;
        }
    
        public String getDhResp() {
            return dhResp;
        }
    
        public void setDhResp(String dhResp) {
            this.dhResp = dhResp;
        }
    
        public String getUltNSU() {
            return ultNSU;
        }
    
        public void setUltNSU(String ultNSU) {
            this.ultNSU = ultNSU;
        }
    
        public String getMaxNSU() {
            return maxNSU;
        }
    
        public void setMaxNSU(String maxNSU) {
            this.maxNSU = maxNSU;
        }
   
        public xxsn.br.inf.portalfiscal.nfe.RetDistDFeInt.LoteDistDFeInt getNfeLoteDistDFeInt() {
        return nfeLoteDistDFeInt;
        }
   
        public void setNfeLoteDistDFeInt(xxsn.br.inf.portalfiscal.nfe.RetDistDFeInt.LoteDistDFeInt loteDistDFeInt) {
            this.nfeLoteDistDFeInt = loteDistDFeInt;
        }

        public xxsn.br.inf.portalfiscal.cte.RetDistDFeInt.LoteDistDFeInt getCteLoteDistDFeInt() {
            return cteLoteDistDFeInt;
        }

        public void setCteLoteDistDFeInt(xxsn.br.inf.portalfiscal.cte.RetDistDFeInt.LoteDistDFeInt loteDistDFeInt) {
            this.cteLoteDistDFeInt = loteDistDFeInt;
        }
    
        public String getVersao() {
            return versao;
        }
       
        public void setVersao(String versao) {
            this.versao = versao;
        }
    
        public List<DocZip> getLoteDistDFeInt() {
            return loteDistDFeInt;
        }
    
        public void setLoteDistDFeInt(List<DocZip> loteDistDFeInt) {
            this.loteDistDFeInt = loteDistDFeInt;
        }
    }
    
    /**
     * Unmarshals the response text into the NFe binding for DIST and into the CTe binding
     * otherwise. Reading goes through a StAX reader with DTD support and external entities turned
     * off. If the reader cannot be created, the XMLStreamException is only printed.
     */
    private Object getRetDistDFeInt(String tpDoc, String extraElement) throws JAXBException {
                
        if (tpDoc.equals("DIST")) {
            JAXBContext jaxbContext = JAXBContext.newInstance(RetDistDFeInt.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            StringReader reader = new StringReader(extraElement);
            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader xmlStreamReader = null;
            try {
                xmlStreamReader = xmlInputFactory.createXMLStreamReader(reader);
            } catch (XMLStreamException e) {
                e.printStackTrace();
            }        
            return (RetDistDFeInt) jaxbUnmarshaller.unmarshal(xmlStreamReader);
        }else {
            JAXBContext jaxbContext = JAXBContext.newInstance(xxsn.br.inf.portalfiscal.cte.RetDistDFeInt.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            StringReader reader = new StringReader(extraElement);
            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader xmlStreamReader = null;
            try {
                xmlStreamReader = xmlInputFactory.createXMLStreamReader(reader);
            } catch (XMLStreamException e) {
                e.printStackTrace();
            }        
            return (xxsn.br.inf.portalfiscal.cte.RetDistDFeInt) jaxbUnmarshaller.unmarshal(xmlStreamReader);
        } 
    }
    
    /**
     * Unmarshal do retorno apenas para NFe.
     * @see #getRetDistDFeInt(String, String)
     */
    private RetDistDFeInt getRetDistDFeInt(String extraElement) throws JAXBException {
                
        JAXBContext jaxbContext = JAXBContext.newInstance(RetDistDFeInt.class);
        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        StringReader reader = new StringReader(extraElement);
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader xmlStreamReader = null;
        try {
            xmlStreamReader = xmlInputFactory.createXMLStreamReader(reader);
        } catch (XMLStreamException e) {
            e.printStackTrace();
        }        
        return (RetDistDFeInt) jaxbUnmarshaller.unmarshal(xmlStreamReader);
    }
    
    /**
     * Writes the bytes to folder + key + .xml, replacing any existing file, then runs chmod 777 on
     * it as an external process. The name check relies on File.getName keeping only the last
     * segment: key ../x gives ../x.xml against x.xml, which throws IOException. folder is prefixed
     * as is, so it must end with a separator.
     */
    private void saveFileXML(String folder, String chave, byte[] res)
        throws IOException {
        String nomeArquivo = chave + ".xml";
        if (!new File(nomeArquivo).getName().equals(nomeArquivo)) {
            throw new IOException("Nome de arquivo invalido para a chave: " + chave);
        }
        String caminhoArquivo = folder + nomeArquivo;
        FileOutputStream file = new FileOutputStream(caminhoArquivo);
        file.write(res);
        file.close();
        Runtime.getRuntime().exec(new String[] {"chmod", "777", caminhoArquivo});
    }
    
    /**
     * Rewrites the marshalled event text using regular-expression replacements only, so that no
     * ns2 prefix or xmldsig prefix declaration remains before signing.
     */
    private static String replaceNameSpaceNaoPermitido(String xml, LogFile lLF) {        
        int posicao = 0;
        int ultimaPosicaoEspaco = 0;
        String xmlInterno = xml;
        
        if (posicao > 0) {
            for (int p = 0; p < posicao; p++) {
                if (xmlInterno.substring(p, p + 1).equals(" ")) {
                    ultimaPosicaoEspaco = p;
                }
            }
            
            String textoParaRetirar = xmlInterno.substring(ultimaPosicaoEspaco, posicao + 35);
            xmlInterno = xmlInterno.replace(textoParaRetirar, " ");
        }
        
        // When JAXB put the ns2 prefix on envEvento, three changes follow. The xmldsig ns2
        // declaration is dropped; the nfe ns2 declaration next to a default xmldsig namespace
        // becomes the default nfe namespace; every ns2: prefix is removed.
        if (xmlInterno.contains("<ns2:envEvento versao=")) {
            xmlInterno = xmlInterno.replaceAll("xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\" ", "");
            xmlInterno= xmlInterno.replaceAll("xmlns:ns2=\\\"http://www.portalfiscal.inf.br/nfe\\\" xmlns=\\\"http://www.w3.org/2000/09/xmldsig#\\\"", "xmlns=\\\"http://www.portalfiscal.inf.br/nfe\\\"");
            xmlInterno= xmlInterno.replaceAll("ns2:", "");                
        }
        
        // Applied to every input: removes any remaining xmldsig ns2 declaration followed by a
        // space.
        xmlInterno = xmlInterno.replaceAll("xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\" ", "");
        return xmlInterno;     
    }
    
    /**
     * Sends one distDFeInt request, to the NFe stub for DIST and to the CTe stub otherwise, logs
     * the raw answer and wraps it in a RetDistDFeInner. An answer that cannot be unmarshalled or
     * lacks cStat becomes a RemoteException, which executarProcesso treats like a transport
     * failure and retries once. A malformed request string fails in stringToOM with
     * XMLStreamException, which is not retried.
     */
    private RetDistDFeInner execStubDistribuicao(String xml, String tpDoc, String endPoint, OutFile lOF,LogFile lLF) throws JAXBException, XMLStreamException, RemoteException {  
        //Monta o xml para a realizacao da chamada ao WS de distribuicao do governo
        OMElement ome = AXIOMUtil.stringToOM(xml);
        RetDistDFeInner retorno = new RetDistDFeInner();
        if (tpDoc.equals("DIST")) {
            // DISTNSU NFE RETORNO - INI
     
            NFeDistribuicaoDFeStub.NfeDadosMsg_type0 dadosMsg = new NFeDistribuicaoDFeStub.NfeDadosMsg_type0();
            dadosMsg.setExtraElement(ome);

            NFeDistribuicaoDFeStub.NfeDistDFeInteresse nfeCabecMsg = new NFeDistribuicaoDFeStub.NfeDistDFeInteresse();
            nfeCabecMsg.setNfeDadosMsg(dadosMsg);
            
            NFeDistribuicaoDFeStub stub = new NFeDistribuicaoDFeStub(endPoint);
            NFeDistribuicaoDFeStub.NfeDistDFeInteresseResult_type0 result = null;                

            try {
                setStubOptionsTimeOut(stub._getServiceClient().getOptions());

                result = stub.nfeDistDFeInteresse(nfeCabecMsg).getNfeDistDFeInteresseResult();
                
                lLF.writeln("Xml de retorno: "+result.getExtraElement(),0);
                
                // DISTNSU - FIM
                //RETORNO QUE NAO PODE SER LIDO (SEM cStat) E TRATADO COMO FALHA NA CHAMADA DO ENDPOINT
                try {
                    // Any exception from unmarshalling or wrapping, including a
                    // ClassCastException, is rethrown as RemoteException with the cause attached.
                    retorno = new RetDistDFeInner(tpDoc, getRetDistDFeInt(tpDoc, result.getExtraElement().toString()));
                } catch (Exception e) {
                    throw new RemoteException("Retorno do Webservice nao reconhecido", e);
                }
                if (retorno.getCStat() == null) throw new RemoteException("Retorno do Webservice nao reconhecido: sem cStat");
            
            } finally {
                if (stub != null) {
                    stub.cleanup();
                    stub = null;
                }
                if (result != null) {
                    result = null;
                }
                // Runs after every call, successful or not: the stub is cleaned up and the JVM is
                // asked for a garbage collection.
                System.gc();
            }
            
        }else if (!tpDoc.equals("DIST")) {
            // DISTNSU CTE RETORNO - INI
            CTeDistribuicaoDFeStub.CteDadosMsg_type0 cteDadosMsg = new CTeDistribuicaoDFeStub.CteDadosMsg_type0();
            cteDadosMsg.setExtraElement(ome);
    
            CTeDistribuicaoDFeStub.CteDistDFeInteresse cteCabecMsg = new CTeDistribuicaoDFeStub.CteDistDFeInteresse();
            cteCabecMsg.setCteDadosMsg(cteDadosMsg);
    
            CTeDistribuicaoDFeStub cteStub = new CTeDistribuicaoDFeStub(endPoint);
            CTeDistribuicaoDFeStub.CteDistDFeInteresseResult_type0 cteResult = null;
            
            try {
                setStubOptionsTimeOut(cteStub._getServiceClient().getOptions());
                cteResult = cteStub.cteDistDFeInteresse(cteCabecMsg).getCteDistDFeInteresseResult();
                

                lLF.writeln("Xml de retorno: "+cteResult.getExtraElement(),0);

            //RETORNO QUE NAO PODE SER LIDO (SEM cStat) E TRATADO COMO FALHA NA CHAMADA DO ENDPOINT
            try {
                retorno = new RetDistDFeInner(tpDoc, getRetDistDFeInt(tpDoc, cteResult.getExtraElement().toString()));
            } catch (Exception e) {
                  throw new RemoteException("Retorno do Webservice nao reconhecido", e);
            }
            if (retorno.getCStat() == null) throw new RemoteException("Retorno do Webservice nao reconhecido: sem cStat");
            } finally {
                if (cteStub != null) {
                    cteStub.cleanup();
                    cteStub = null;
                }
                if (cteResult != null) {
                    cteResult = null;
                }
                System.gc();
            }
        } return retorno;
    }
}
