/*
 * Sends the event with service type 210220 for each note that buscaNotaEBS returns under selector
 * "0", and keeps every reply. runProgram reads the environment and six filter values from
 * positional parameters. For each note it gathers the endpoints, the configuration for its CNPJ
 * and the XML version for its key, then calls manifestarNotaFiscal. Every response is stored under
 * DESCONHOPER with its infEvento cStat and xMotivo. The portal status becomes IN_DESCOPE when
 * verificaCienciaManual holds. Each note is committed on its own, and the request finishes with
 * status 0 and a count, or status 1 with the exception message.
 */
package xxsn.oracle.apps.xxsn.processos;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.List;

import oracle.apps.fnd.cp.request.CpContext;
import oracle.apps.fnd.cp.request.JavaConcurrentProgram;
import oracle.apps.fnd.cp.request.LogFile;
import oracle.apps.fnd.cp.request.OutFile;
import oracle.apps.fnd.cp.request.ReqCompletion;
import oracle.apps.fnd.cp.request.ReqDetails;

import xxsn.oracle.apps.xxsn.dao.AcessoDB;
import xxsn.oracle.apps.xxsn.dao.ConfiguracaoDao;
import xxsn.oracle.apps.xxsn.modelagem.Configuracao;
import xxsn.oracle.apps.xxsn.negocio.EventoImplRecepcao;
import xxsn.oracle.apps.xxsn.negocio.LoadParameterList;
import xxsn.oracle.apps.xxsn.util.LoadAndPrintRetornoWS;
import xxsn.oracle.apps.xxsn.util.StatusConcurrent;
import xxsn.oracle.apps.xxsn.util.VersaoXML;

public class DesconhecimentoOperacao implements JavaConcurrentProgram {
  public static final String RCS_ID = "$Header: DesconhecimentoOperacao.class 120.6.0.001 2017/03/05 05:07:00 Paulo Mendes noship $ > 122.190729 XYZ Bug no Processo de Confirmação da Operação - 29-07-2019 - Rafael";
  public static final String sEstNac = "91";
  public static final String sTipoDoc = "NRE";
  /**
   * Service type passed to manifestarNotaFiscal for each note in this program.
   */
  public static final String sTipoServ = "210220";
  /**
   * Set on a note only when verificaCienciaManual is true for its CNPJ.
   */
  public static final String sStatDesc = "IN_DESCOPE";
  protected CpContext ctxContext;
  protected OutFile out;
  protected LogFile log;
  protected ReqCompletion reqc;
  protected ReqDetails reqd;
  protected Connection conn;
  /**
   * Filled by loadParameterList; indexes 0 to 6 are read, and any missing index gives null.
   */
  private Hashtable<Integer, String> args;

  public void runProgram(CpContext cpContext) {
    StatusConcurrent concurrent = new StatusConcurrent();
    LoadParameterList list = new LoadParameterList();
    LoadAndPrintRetornoWS ws = new LoadAndPrintRetornoWS();
    
    this.log = cpContext.getLogFile();
    this.out = cpContext.getOutFile();
    this.reqc = cpContext.getReqCompletion();
    this.reqd = cpContext.getReqDetails();
    this.conn = cpContext.getJDBCConnection();
    this.ctxContext = cpContext;

    String sSource = null;
    String nLocation = null;
    String sStateCode = null;
    String nEntity = null;
    String nOperation = null;
    String sEletronicInvoiceKey = null;
    // Counts notes that reached the end of the loop body; the footers print it after the loop.
    Integer nContador = 0;

    try {
      EventoImplRecepcao evento = new EventoImplRecepcao();

      AcessoDB crudDB = new AcessoDB();

      ConfiguracaoDao configuracaoDao = new ConfiguracaoDao();


      args = list.loadParameterList(cpContext, log);

      // The environment goes unchanged to manifestarNotaFiscal, while indexes 1 to 6 only filter
      // the query.
      String nAmbiente = args.get(0);

      nLocation = args.get(1);
      sSource = args.get(2);
      sStateCode = args.get(3);
      nEntity = args.get(4);
      nOperation = args.get(5);
      sEletronicInvoiceKey = args.get(6);

      // Selector "0" chooses the notes for this event, the same value OperacaoNaoRealizada passes.
      List<AcessoDB.NotasEbs> resultSet =
        crudDB.buscaNotaEBS(conn, sSource, nLocation, sStateCode, nEntity, nOperation, sEletronicInvoiceKey, "0", log);

      concurrent.wtrOutHeader(out);


      for (AcessoDB.NotasEbs nf: resultSet) {
        String cnpjEmpresa = nf.getCnpj();
        String sCNPJ = nf.getCnpj();
        String sChave = nf.getChave();

        concurrent.wtrLog("| ", log);
        concurrent.wtrLog("+--------------------------------------------------------------------------------------------------------------------------------------+", log);
        concurrent.wtrLog("+ [DesconhecimentoOperacao]  ------------------------------------------------------------------------------------------------ Inicio --+",  log);


        crudDB.getEndPoint(conn, sTipoDoc, sEstNac, log);

        List<AcessoDB.EndPoint> urlService = crudDB.getListEndPoint(conn, sTipoDoc, sEstNac, log);

        // The configuration is fetched per note by CNPJ, so one run can cover several companies.
        Configuracao nfeConfig = configuracaoDao.getConfiguracao(cnpjEmpresa, log, conn);
        
        String versaoXML = VersaoXML.getVersaoFromValidaSefaz(sChave, conn);

        // The send can return more than one response; the loop below handles each.
        List<String> sXMLResponse = evento.manifestarNotaFiscal(nAmbiente, sCNPJ, sChave, sEstNac, urlService, sTipoServ, nfeConfig, log, out, versaoXML);

        for (String resp: sXMLResponse) {
            
            concurrent.wtrLog("| [ConfirmaOperacao] Chave : " + sChave, log);

            String cStat = ws.loadAndPrintXml(resp, "infEvento", "cStat", log);
            String xMotivo = ws.loadAndPrintXml(resp, "infEvento", "xMotivo", log);

            // Every response is stored with the key under DESCONHOPER, regardless of its cStat.
            crudDB.insereRetornoWS(conn, resp, sChave, "DESCONHOPER", cStat, xMotivo, log);
        }

        if (crudDB.verificaCienciaManual(conn, sCNPJ)) {

          crudDB.atualizaStatusNotaPortalMDest(conn, sChave, sStatDesc, log);
        }

        // Logged whether or not the status update above ran.
        concurrent.wtrLog("| [DesconhecimentoOperacao] Inserido histórico nfee_retorno_consulta ", log);

        concurrent.wtrLog("+ [DesconhecimentoOperacao]  --------------------------------------------------------------------------------------------------- Fim --+", log);
        concurrent.wtrLog("+--------------------------------------------------------------------------------------------------------------------------------------+", log);
        concurrent. wtrLog("| ", log);

        nContador++;

        // Each note is committed on its own; if a later note fails, the earlier ones remain saved,
        // but no footer is written.
        conn.commit();
      }

      concurrent.wtrOutFooter(nContador, out);
      concurrent.wtrLogFooter(nContador, log);
      // Also reached with an empty note list, reporting success and a count of 0.
      concurrent.setStatusConcurrent(0, "Execução realizada com sucesso.", reqc, ctxContext);

    } catch (Exception ex) {
      concurrent.wtrLog(ex.getMessage(), log);
      // Any exception ends the request with status 1 and its message, which is null when the
      // exception has none.
      concurrent.setStatusConcurrent(1, ex.getMessage(), reqc, ctxContext);
    }
  }
};
