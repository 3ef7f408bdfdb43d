/*
 * Builds a signed NF-e event envelope (envEvento) for one access key and event type, sends it to
 * the SEFAZ event-reception service and returns the raw responses. manifestarNotaFiscal drives the
 * flow. It sets up the proxy and the client certificate, fills the JAXB beans, marshals them with
 * strValueOf, strips namespace prefixes with replaceNameSpaceNaoPermitido, signs the infEvento
 * element and passes the result to consumirWebService. That method tries the endpoints in list
 * order until one returns a cStat held in relacaoStatusValidos, writing each parsed cStat and
 * xMotivo into the instance fields status and motivo. manifestarNotaFiscal then prints those two
 * fields to the output file, and each call resets them first.
 */
package xxsn.oracle.apps.xxsn.negocio;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLStreamException;

import oracle.apps.fnd.cp.request.LogFile;
import oracle.apps.fnd.cp.request.OutFile;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;

import xxsn.oracle.apps.xxsn.dao.AcessoDB;
import xxsn.oracle.apps.xxsn.modelagem.Configuracao;
import xxsn.br.com.ninecon.nfe.bean.manifestoDestinatario.ObjectFactory;
import xxsn.br.com.ninecon.nfe.bean.manifestoDestinatario.TEnvEvento;
import xxsn.br.com.ninecon.nfe.bean.manifestoDestinatario.TEvento;
import xxsn.br.com.ninecon.nfe.util.AssinarXMLsCertfificadoA1;
import xxsn.br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento.RecepcaoEventoStub;
import xxsn.oracle.apps.xxsn.sefaz.nferecepcaoevento4.NFeRecepcaoEvento4Stub;
import xxsn.oracle.apps.xxsn.util.LoadAndPrintRetornoWS;
import xxsn.oracle.apps.xxsn.util.StatusConcurrent;

public class EventoImplRecepcao {
  
	/**
	 * Serves as the version of envEvento, evento and detEvento, as infEvento verEvento, and as
	 * versaoDados in the version 1.0 SOAP header.
	 */
	private static final String VERSAO = "1.00";
	
	private static final String g_sUFNac            = "91";
	
	public static final String CIENCIA          = "CIÊNCIA";
	public static final String CONFIRMOPER      = "CONFIRMOPER";
	public static final String DESCONHOPER      = "DESCONHOPER";
	public static final String OPERNAOREALIZ    = "OPERNAOREALIZ";
	
	/**
	 * cStat values that end the endpoint loop in consumirWebService; any other value makes it go
	 * on to the next endpoint. Filled once by the constructor.
	 */
	private List<String>    relacaoStatusValidos = new ArrayList<String>();
	/**
	 * Set to null at the start of each manifestarNotaFiscal call and overwritten by every response
	 * parsed in consumirWebService, so they hold the last answer received, or null when nothing
	 * was sent.
	 */
	private String          status, motivo;
  
	public EventoImplRecepcao() {
		super();
		relacaoStatusValidos.add("100");
		relacaoStatusValidos.add("128");
		relacaoStatusValidos.add("135");
		relacaoStatusValidos.add("573");
	}
  
	/**
	 * Returns one raw response string for each endpoint that answered, in the order tried. The
	 * list is empty when URLs or configuration are missing, when signing fails or when the signed
	 * XML can't be parsed. Most failures inside are logged instead of thrown, and the out file
	 * gets a "key | status | motivo" line after the attempt.
	 */
	public List<String> manifestarNotaFiscal(String ptipoAmbiente, String pCnpjDest, 
	                                	     String pChaveNFe, String pEstadoId,
	                                	     List<xxsn.oracle.apps.xxsn.dao.AcessoDB.EndPoint> 
	                                         pURL, String pTypeEvent,
	                                         Configuracao nfeConfig, LogFile log, OutFile out, String versaoXML)
    throws Exception {

        
       StatusConcurrent     concurrent             = new StatusConcurrent();
       LoadAndPrintRetornoWS    ws                 = new LoadAndPrintRetornoWS();
       LoadCertificates      certificates          = new LoadCertificates();
       VerificacaUtilizacaoProxy  proxy            = new     VerificacaUtilizacaoProxy();
       
       String               tipoAmbiente           = ptipoAmbiente;
       String               cnpjDest               = pCnpjDest;
       String               chaveNFe               = pChaveNFe;
       String               tpEvento               = pTypeEvent;
                            status                 = null;
                            motivo                 = null;
       List<String>        xmlResponse             = new ArrayList<String>();
           
       concurrent.wtrLog("+  [EventoImplRecepcao]  Inicio ", log);
       concurrent.wtrLog("|   tipoAmbiente         : "     + tipoAmbiente, log);
       concurrent.wtrLog("|   cnpjDest             : "     + cnpjDest, log);
       concurrent.wtrLog("|   chaveNFe             : "     + chaveNFe, log);
       concurrent.wtrLog("|   tpEvento             : "     + tpEvento, log);
       concurrent.wtrLog("|   Qtde URL Sefaz       : "     + pURL.size(), log);
       concurrent.wtrLog("|   Estado               : "     + pEstadoId, log);
       concurrent.wtrLog("|   Versao XML           : "     + versaoXML, log);

       String     msErro             = "";
       String     estado             = pEstadoId;

       // The event sequence is fixed at 1 and padded to two digits, so nSeqEventoS becomes "01"
       // and is used only in the Id; nSeqEvento itself is set to "1" further down.
       Integer pSeq                  = 1;
       String                  nSeqEventoS;
	   if (String.valueOf(pSeq).length() == 1) {
         nSeqEventoS = "0" + String.valueOf(pSeq);
       } else {
         nSeqEventoS = pSeq.toString();
       }
        
      // An empty endpoint list or a null configuration skips all network work and leaves status
      // and motivo null in the final output line.
      if (pURL.size() > 0 && nfeConfig != null) {
          try {
            String              dirCertificado;
            String              fileCertificado;
            String              senhaDoCertificadoDoCliente;
            String              arquivoCacertsGeradoParaCadaEstado;
            String              codigoDoEstado;
            
            /*
             * Dados de configuracoes
             */
            dirCertificado              = nfeConfig.getDirCertificado();
            fileCertificado             = nfeConfig.getFileCertificado();
            senhaDoCertificadoDoCliente = nfeConfig.getSenhaDoCertificadoDoCliente();
            arquivoCacertsGeradoParaCadaEstado = nfeConfig.getArquivoCacertsGeradoParaCadaEstado();
            codigoDoEstado              = estado;

            /* Verifica se no cadastro de USO o uso do proxy esta habilitado/desabilitado
            e inicia o setProxy */
            proxy.setProxy(nfeConfig, log);

            /*
             * Setando certificados
             */
            certificates.loadCertificates(dirCertificado+fileCertificado,
                                          senhaDoCertificadoDoCliente,
                                          arquivoCacertsGeradoParaCadaEstado,
                                          log);
            /*
                 * Solicita geracao do XML
               */
            ObjectFactory factory = new ObjectFactory();
            TEnvEvento envEvento = new TEnvEvento();

            TEvento        evento        = new TEvento();
            TEvento.InfEvento infEvento  = factory.createTEventoInfEvento();
            TEvento.InfEvento.DetEvento detEvento = factory.createTEventoInfEventoDetEvento();

            envEvento.setIdLote("1");
            envEvento.setVersao(VERSAO);
            evento.setVersao(VERSAO);
            // The Id is "ID" plus the event type, the access key and the two-digit sequence, e.g.
            // tpEvento "210210" gives "ID210210", then the key, then "01".
            infEvento.setId("ID" + tpEvento + chaveNFe +  nSeqEventoS);                                                     
            // cOrgao takes the state code passed in by the caller; the same value is sent as cUF
            // in the version 1.0 header.
            infEvento.setCOrgao(codigoDoEstado);
            infEvento.setTpAmb(tipoAmbiente);
            infEvento.setCNPJ(cnpjDest);
            infEvento.setChNFe(chaveNFe);
            infEvento.setDhEvento(getDataFormatada());
            infEvento.setTpEvento(tpEvento);
            infEvento.setNSeqEvento("1");
            infEvento.setVerEvento(VERSAO);

            detEvento.setVersao(VERSAO);
            detEvento.setDescEvento(getDescEvento(tpEvento));
              
            concurrent.wtrLog("|   Data formatada: "+ infEvento.getDhEvento(), log);      
            // Only event type 210240 gets a justification text; every other type sends detEvento
            // without xJust.
            if ( tpEvento != null && tpEvento.equals("210240")){                                              
                concurrent.wtrLog("|   Justificativa: Operação não realizada.", log);                                 
                detEvento.setXJust("Operação não realizada.");
            } 
   
            infEvento.setDetEvento(detEvento);
            evento.setInfEvento(infEvento);
            envEvento.getEvento().add(evento);
                                
            StringBuilder xml = new StringBuilder();
            // strValueOf throws JAXBException if marshalling fails; the outer catch logs it and
            // the call ends with an empty response list.
            xml.append(strValueOf(envEvento));
            
            //Para facilitar estes trechos foram usados para gerar o XML.
            try {
              // A copy of the unsigned XML goes to arquivo.xml in the certificate directory and is
              // overwritten on every call; a write failure is logged and does not stop the send.
              File f = new File(dirCertificado + "arquivo.xml");
              FileWriter fw = new FileWriter(f);
              fw.write(xml.toString());
              fw.flush();
              fw.close();
            } catch (Exception e) {
              concurrent.wtrLog("|   Erro ao gerar o XML " + e.getMessage(), log);
            }

            AssinarXMLsCertfificadoA1 assinar = new AssinarXMLsCertfificadoA1();
              String xmlAssinado = null;
              Boolean l_assinatura = true;
            try {
               concurrent.wtrLog("|   caminho do certificado       : " + dirCertificado, log);
               concurrent.wtrLog("|   certificado digital          : " + fileCertificado, log);
               // Namespace cleanup runs before signing, so the text that is sent is the text that
               // was signed; "infEvento" is passed as the name of the element to sign.
               xmlAssinado = assinar.assinaCancelametoInutilizacao(replaceNameSpaceNaoPermitido(xml.toString()), 
                                                                         dirCertificado+fileCertificado,
                                                                         senhaDoCertificadoDoCliente,
                                                                         "infEvento");
               concurrent.wtrLog("|   Arquivo Assinado",log); 
            } catch (Exception exception) {              
                concurrent.wtrLog("|   Erro ao tentar assinar arquivo XML! \n\n"+exception.toString(),log);
                l_assinatura = false;
            }

            // When signing failed nothing is sent, and xmlResponse stays the empty list created at
            // the start.
            if (l_assinatura) {
               concurrent.wtrLog("|    XML Envio Assinado " + xmlAssinado, log);
               concurrent.wtrLog("|    XML Request", log);

               // These two calls only log values from the signed XML; their return values are
               // discarded.
               ws.loadAndPrintXml(xmlAssinado,"tpEvento", "", log);
               ws.loadAndPrintXml(xmlAssinado,"descEvento", "", log);
               StringBuilder    xmlAss  = new StringBuilder();
               xmlResponse = consumirWebService(codigoDoEstado, pURL, xmlAss.append(xmlAssinado), log, versaoXML);
                                                         
               } else {
               concurrent.wtrLog("|   Erro no processo de assinatura do documento de envio para SEFAZ.", log);                
               }                                               
            } catch (Exception e) {
              concurrent.wtrLog("|   Erro no processo " + e, log);
              e.printStackTrace();
            }
       } else {
          try {
             concurrent.wtrLog("|   Erro ao buscar configurações do certificado digial ou URL do serviço." + msErro, log);      
          } catch (Exception e) {
             e.printStackTrace();
          }
       }    
       // Written whether or not anything was sent, e.g. "<key> | null | null" when no endpoint was
       // reached.
       concurrent.wtrOut(chaveNFe + " | " + status + " | " + motivo, out);  
       concurrent.wtrLog("+  [EventoImplRecepcao]  Fim ", log);
      return xmlResponse;
    } /*manifestarNotaFiscal*/



    /**
     * Maps an event code to its descEvento text. Integer.parseInt throws NumberFormatException for
     * a null or non-numeric code, and any code not listed returns null.
     */
    public static String getDescEvento(String tpEvento){
      String descEvento = null;
      switch (Integer.parseInt(tpEvento)) {
      case 110111:
         descEvento = "Cancelamento";
         break;
      case 210200:
         descEvento = "Confirmacao da Operacao";
         break;
      case 210210:
         descEvento = "Ciencia da Operacao";
         break;
      case 210220:
         descEvento = "Desconhecimento da Operacao";
         break;
      case 210240:
         descEvento = "Operacao nao Realizada";
         break;
      }
      return descEvento;
    } 

    /*
     * Passa a descricao de acordo com o tipo de evento
     */
    public static String getSourceEvento(String tpEvento){
      // Parses the code the same way as getDescEvento but maps it to the source constants; 110111
      // has no constant here, so like any unlisted code it returns null.
      String l_sSourceEvento = null;
      switch (Integer.parseInt(tpEvento)) {
      case 210200:
        l_sSourceEvento = CONFIRMOPER;
        break;
      case 210210:
        l_sSourceEvento = CIENCIA;
        break;
      case 210220:
        l_sSourceEvento = DESCONHOPER;
        break;
      case 210240:
        l_sSourceEvento = OPERNAOREALIZ;
        break;
      }
      return l_sSourceEvento;
    }
    /*
           * dhEvento - formato yyyy-MM-ddTHH:mm:ss-03:00 (-02:00 no horario de verao)
          */
    public static String getDataFormatada(){
    // Prints the local clock in yyyy-MM-ddTHH:mm:ss followed by a fixed offset: -02:00 when the
    // default time zone reports a daylight offset at this moment, otherwise -03:00. The offset
    // does not come from the zone's raw offset.
    String TZD;
    if (verificarHorarioVerao() != 0) {
       TZD = "-02:00";  
    } else {
       TZD = "-03:00";
    }  
    
    Date data = new Date();
    SimpleDateFormat formatoD = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat formatoH = new SimpleDateFormat("HH:mm:ss");
    String dataFormatada = formatoD.format(data) + "T"+ formatoH.format(data) + TZD;
    return dataFormatada;
    }


    /**
     * Returns the daylight-saving offset in milliseconds of the JVM default time zone at this
     * instant, 0 outside daylight time; getDataFormatada only checks it against zero.
     */
    public static int verificarHorarioVerao()
    { 
       Calendar c = Calendar.getInstance(TimeZone.getDefault());
       c.setTime((new Date()));
       int offset = c.get( Calendar.DST_OFFSET);
       return offset; 
    }


    // Trecho para conectar o WebService da Sefaz
    private List<String> consumirWebService(String codigoDoEstado, List<xxsn.oracle.apps.xxsn.dao.AcessoDB.EndPoint> listaEndpoint,
                                         StringBuilder xml, LogFile log, String versaoXML) {
        
      // Each endpoint that answers adds one entry to lista even when its cStat is rejected, so two
      // entries can be a rejected answer followed by an accepted one.
      StatusConcurrent concurrent = new StatusConcurrent();
      List<String>     lista      = new ArrayList<String>();
      
      String resultado = "";
        OMElement ome = null;
      
       try {
         // The signed XML is parsed once, and the same OMElement is attached to every attempt; a
         // parse error returns the empty list before any endpoint is tried.
         ome = AXIOMUtil.stringToOM(xml.toString());
       } catch (XMLStreamException e) {
          concurrent.wtrLog("| [consumirWebService] dadosMsg : " + e, log);
          e.printStackTrace();
          return lista;
       }
       LoadAndPrintRetornoWS   ws  = new LoadAndPrintRetornoWS();
       //
       // Efetua as tentativas, pela ORDEM, controlado pelo consumoWsOK
       // Enquando nao retornar OK
       //
       boolean consumoWsOK = false;
       // Endpoints are tried in list order. Once consumoWsOK is set, the remaining entries are
       // passed over without leaving the loop.
       for (AcessoDB.EndPoint endPoint: listaEndpoint){
           if (!consumoWsOK){
               try {
                        URL url = new URL(endPoint.getUrl());
                        // The version 4 stub is used when versaoXML starts with "4" or the
                        // endpoint's ordem equals "4"; otherwise the version 1.0 stub with a cUF
                        // header is used.
                        if (versaoXML.startsWith("4") || endPoint.getOrdem().equals("4")) {
                            concurrent.wtrLog("| Consultando URL : " + endPoint.getUrl() + " Ordem : " + endPoint.getOrdem() + " Versao XML: " + versaoXML, log);
                            //
                            // Versao 4.0
                            //
                            try {
                                NFeRecepcaoEvento4Stub.NfeDadosMsg dadosMsg = new NFeRecepcaoEvento4Stub.NfeDadosMsg();
                                dadosMsg.setExtraElement(ome);
                                NFeRecepcaoEvento4Stub stub = new NFeRecepcaoEvento4Stub(url.toString());
                                try {
                                  // Only the version 4 path applies the long timeouts from
                                  // setStubOptionsTimeOut; the version 1.0 stub keeps its
                                  // defaults.
                                  setStubOptionsTimeOut(stub._getServiceClient().getOptions());
                                  NFeRecepcaoEvento4Stub.NfeResultMsg result = stub.nfeRecepcaoEvento(dadosMsg);
                                  resultado = result.getExtraElement().toString();
                                  lista.add(resultado);
                                  concurrent.wtrLog("| xmlResponse : " + resultado, log);
                                  // cStat and xMotivo are read from the response's infEvento
                                  // element and overwrite the instance fields on every attempt.
                                  status = ws.loadAndPrintXml(resultado,"infEvento", "cStat", log);
                                  motivo = ws.loadAndPrintXml(resultado,"infEvento", "xMotivo", log);
                                  concurrent.wtrLog("| cStat : " + status, log);
                                  concurrent.wtrLog("| motivo : " + motivo, log);

                                  if (relacaoStatusValidos.contains(status))
                                      consumoWsOK = true;
                                } finally {
                                    // cleanup runs whether the call succeeded or failed; any
                                    // exception is then logged by the outer catch, and the loop
                                    // moves on to the next endpoint.
                                    if (stub != null) {
                                      stub.cleanup();
                                      stub = null;
                                    }
                                }
                            } catch (Exception e) {
                                concurrent.wtrLog("| [Erro consumirWebService 04] stub : " + e.getMessage(), log);
                                e.printStackTrace();
                            }
                             
                         } else {
                             concurrent.wtrLog("| Consultando URL : " + endPoint.getUrl() + " Ordem : " + endPoint.getOrdem() + " Versao XML: " + versaoXML, log);
                             //
                             // Versao 1.0
                             //
                            RecepcaoEventoStub.NfeDadosMsg dadosMsg = new RecepcaoEventoStub.NfeDadosMsg();
                            dadosMsg.setExtraElement(ome);

                            RecepcaoEventoStub.NfeCabecMsg nfeCabecMsg = new RecepcaoEventoStub.NfeCabecMsg();
                            // The version 1.0 service takes the state code and data version "1.00"
                            // in a SOAP header instead of only in the body.
                            nfeCabecMsg.setCUF(codigoDoEstado);
                            nfeCabecMsg.setVersaoDados(VERSAO);
                            
                            RecepcaoEventoStub.NfeCabecMsgE nfeCabecMsgE = new RecepcaoEventoStub.NfeCabecMsgE();
                            nfeCabecMsgE.setNfeCabecMsg(nfeCabecMsg);
                            
                            RecepcaoEventoStub  stub    = null;
                            
                            try {
                               stub = new RecepcaoEventoStub(url.toString());
                               try {
                                  RecepcaoEventoStub.NfeRecepcaoEventoResult result = stub.nfeRecepcaoEvento(dadosMsg, nfeCabecMsgE);
                                  resultado = result.getExtraElement().toString();
                                  lista.add(resultado);
                                  concurrent.wtrLog("| xmlResponse : " + resultado, log);
                                  status = ws.loadAndPrintXml(resultado,"infEvento", "cStat", log);
                                  motivo = ws.loadAndPrintXml(resultado,"infEvento", "xMotivo", log);
                                  concurrent.wtrLog("| cStat : " + status, log);
                                  concurrent.wtrLog("| motivo : " + motivo, log);

                                  if (relacaoStatusValidos.contains(status))
                                      consumoWsOK = true;
                               } catch (RemoteException e) {
                                  concurrent.wtrLog("| [consumirWebService] result : " + e, log);
                                  e.printStackTrace();
                               } finally {
                                  if (stub != null) {
                                     stub.cleanup();
                                     stub = null;
                                  }
                               }
                            } catch (AxisFault e1) {
                               // Stub construction failures are caught here and call failures by
                               // the inner RemoteException handler; either way the loop moves on
                               // to the next endpoint.
                               concurrent.wtrLog("| [Erro consumirWebService 03] stub : " + e1.getMessage(), log);
                               e1.printStackTrace();
                            }
                            
                         }
                     } catch (MalformedURLException e1) {
                        // A malformed URL skips only that endpoint.
                        concurrent.wtrLog("| [Erro ao Carregar URL] " + endPoint.getUrl() + " - " + e1.getMessage(), 
                                                                                              log);
                             e1.printStackTrace();
                     }
           }//FIM CONSUMO OK
                 
       }// FIM LISTA ENDPOINT        
        return lista;
    }

  /**
   * Marshals through the JAXB context of the manifestoDestinatario package as an unindented
   * fragment, so there is no XML declaration. It then removes the ns2 xmldsig namespace
   * declaration and adds the NF-e default namespace to any <NFe> start tag.
   */
  private static String strValueOf(TEnvEvento envEvento) throws JAXBException {
    JAXBContext jaxbContext = JAXBContext.newInstance("xxsn.br.com.ninecon.nfe.bean.manifestoDestinatario");
    Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
    JAXBElement<TEnvEvento> element = new ObjectFactory().createEnvEvento(envEvento);
    jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
    jaxbMarshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
    StringWriter sw = new StringWriter();
    jaxbMarshaller.marshal(element, sw);
    String xml = sw.toString();
    xml = xml.replaceAll(" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\"", "");
    xml = xml.replaceAll("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
    return xml;
  }

  /**
   * 1000 * 60000 gives 60,000,000 ms and 10000 * 10000 gives 100,000,000 ms, both within int
   * range. The first value is set as the client timeout and as SO_TIMEOUT, the second as
   * CONNECTION_TIMEOUT.
   */
  private static void setStubOptionsTimeOut(Options options) {
    int timeOutInMilliSeconds = 1000 * 60000; // 60000 Seconds
    int connectionTimeOut = 10000 * 10000; // 100000 Seconds
    options.setTimeOutInMilliSeconds(timeOutInMilliSeconds);
    options.setProperty("SO_TIMEOUT", timeOutInMilliSeconds);
    options.setProperty("CONNECTION_TIMEOUT", connectionTimeOut);
  }

  private static String replaceNameSpaceNaoPermitido(String xml) {
        int posicao = 0;
        int ultimaPosicaoEspaco = 0;
                
        if (posicao > 0) {
            
            for (int p = 0; p < posicao; p++) {
                if (xml.substring(p, p + 1).equals(" ")) {
                    ultimaPosicaoEspaco = p;
                } /*  if */
            } /* for */
            
            String textoParaRetirar = xml.substring(ultimaPosicaoEspaco, posicao + 35);
            xml = xml.replace(textoParaRetirar, " ");    
        }
        // When the root is prefixed as ns2:envEvento, this drops the xmldsig declaration, turns
        // the ns2 declaration of the NF-e namespace into a default one and removes every "ns2:"
        // prefix, so "<ns2:envEvento versao=" becomes "<envEvento versao=".
        if (xml.contains("<ns2:envEvento versao=")){
          xml = xml.replaceAll("xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\" ","");
          xml = xml.replaceAll("xmlns:ns2=\\\"http://www.portalfiscal.inf.br/nfe\\\" xmlns=\\\"http://www.w3.org/2000/09/xmldsig#\\\"",
                                "xmlns=\\\"http://www.portalfiscal.inf.br/nfe\\\"");   
          xml = xml.replaceAll("ns2:","");
       }                                   
        // Runs in every case, removing an xmldsig ns2 declaration followed by a space even when
        // the root was not prefixed.
        xml = xml.replaceAll("xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\" ","");                           
       
        return xml;        
    } /* replaceNameSpaceNaoPermitido */

                            
} /*EventoImplRecepcao*/
