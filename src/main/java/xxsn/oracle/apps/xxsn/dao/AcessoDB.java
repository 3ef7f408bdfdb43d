/*
 * Reads and writes the Oracle tables behind an electronic-invoice workflow. It looks up service
 * URLs per document type and state in nfee_url_estado, selects invoice keys from the cll_f189
 * tables under optional filters and a processing level, and stores service responses in
 * nfee_retorno_consulta. Each query method logs its inputs through a new StatusConcurrent and
 * prepares its statement into the shared oPmst field. SQLException is logged and swallowed, so
 * callers get null, empty or partial results instead of an exception. Overlapping calls on one
 * instance would overwrite each other's statement in oPmst.
 */
package xxsn.oracle.apps.xxsn.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.apps.fnd.cp.request.LogFile;
import oracle.jdbc.OraclePreparedStatement;

import xxsn.oracle.apps.xxsn.util.StatusConcurrent;

public class AcessoDB {

    public static final String NFEE_HIST = "Versão Inicial " +
        "Inclusao $Header > 122.190729 PPG Bug no Processo de Confirmação da Operação - 29-07-2019 - Renato";

    /**
     * Filter appended by buscaNotaEBS when sNivel is "1". It drops any key that already has a
     * VALIDA_SEFAZ row with status_ret 100, 135 or 573, so those keys are not selected again. It
     * starts with AND and uses the alias cfi, so it only fits inside that query.
     */
    public static final String sValida =
        " AND NOT EXISTS (SELECT DISTINCT 1 FROM nfee_retorno_consulta nre WHERE nre.source = 'VALIDA_SEFAZ' AND nre.status_ret in (100, 135, 573) AND nre.chave  = cfi.eletronic_invoice_key) ";

    /**
     * Filter for sNivel "2". A key must have a VALIDA_SEFAZ row with status 100 and no CIENCIA row
     * with 135 or 573. Keys whose characters 21–22 are '57' are also dropped, so a key with '55'
     * there passes and one with '57' does not.
     */
    public static final String sCiencia =
        " AND     EXISTS (SELECT DISTINCT 1 FROM nfee_retorno_consulta nre WHERE nre.source = 'VALIDA_SEFAZ' AND nre.status_ret = 100 AND nre.chave  = cfi.eletronic_invoice_key)  AND NOT EXISTS (SELECT DISTINCT 1 FROM nfee_retorno_consulta nre WHERE nre.source = 'CIENCIA'      AND nre.status_ret IN (135,573) AND nre.chave  = cfi.eletronic_invoice_key)  AND SUBSTR(cfi.eletronic_invoice_key,21,2) NOT IN ('57') ";

    /**
     * Filter for sNivel "3". It drops keys with a CONFIRMOPER row of status 135, 573 or 596, and
     * keys of type '57'. Unlike the level "2" filter, it does not require a VALIDA_SEFAZ row.
     */
    public static final String sConfirma =
        "  AND NOT EXISTS ( SELECT DISTINCT 1 FROM nfee_retorno_consulta nre WHERE nre.source = 'CONFIRMOPER'  AND nre.status_ret IN (135,573,596) AND nre.chave  = cfi.eletronic_invoice_key )  AND SUBSTR(cfi.eletronic_invoice_key,21,2) NOT IN ('57') ";

    /**
     * Statement shared by the query methods. Each call sets it to null before preparing its own
     * statement.
     */
    private OraclePreparedStatement oPmst;

    public AcessoDB() {
        super();
    }

    /**
     * Returns the open ResultSet with url and versao, highest ordem first, and the caller must
     * close it. closeOnCompletion makes the statement close along with it. Returns null if
     * preparing or executing the query throws.
     */
    public ResultSet getEndPointValidation(Connection conn, String tipoDocumento, String codigoEstado, LogFile log) {

        StatusConcurrent concurrent = new StatusConcurrent();

        ResultSet rs = null;
        this.oPmst = null;

        concurrent.wtrLog("|  [getEndPointValidation] Tipo de documento : " +
                          tipoDocumento, log);
        concurrent.wtrLog("|  [getEndPointValidation] Código do Estado  : " +
                          codigoEstado, log);

        try {

            // DECODE maps ordem 1 to '3.10', ordem 0 to '2.01' and any other value to '4.00'. For
            // example, rows with ordem 2, 1 and 0 come back as '4.00', '3.10' and '2.01', in that
            // order.
            String l_sQuery = "SELECT URL, DECODE(ordem,1,'3.10',0,'2.01','4.00') versao FROM nfee_url_estado WHERE tp_doc = ? AND estado = ? ORDER BY ordem DESC ";

            this.oPmst =
                    (OraclePreparedStatement)conn.prepareStatement(l_sQuery);

            this.oPmst.setString(1, tipoDocumento);
            this.oPmst.setString(2, codigoEstado);

            rs = this.oPmst.executeQuery();
            // o statement fecha junto com o ResultSet devolvido, quando o chamador o fechar
            this.oPmst.closeOnCompletion();

        } catch (SQLException e) {
            concurrent.wtrLog("|  [getEndPointValidation]                   : " +
                              e, log);
            e.printStackTrace();
        }

        return rs;
    }

    /**
     * Returns the single URL with the highest ordem for the given type and state. Returns an empty
     * string when no row matches or the query fails. The finally block closes both the ResultSet
     * and the statement.
     */
    public String getEndPoint(Connection conn, String tipoDocumento, String codigoEstado, LogFile log) {

        StatusConcurrent concurrent = new StatusConcurrent();

        String endPoint = "";
        ResultSet rs = null;
        this.oPmst = null;

        concurrent.wtrLog("|  [getEndPointNRE] Tipo de documento : " +
                          tipoDocumento, log);
        concurrent.wtrLog("|  [getEndPointNRE] Código do Estado  : " +
                          codigoEstado, log);

        try {

            String l_sQuery = "SELECT url FROM nfee_url_estado WHERE tp_doc = ? AND estado = ? Order By ordem DESC";

            this.oPmst =
                    (OraclePreparedStatement)conn.prepareStatement(l_sQuery);

            this.oPmst.setString(1, tipoDocumento);
            this.oPmst.setString(2, codigoEstado);

            rs = this.oPmst.executeQuery();

            // Only the first row is read, and the descending sort makes it the highest ordem.
            if (rs.next()) {
                endPoint = rs.getString("url");
            }

        } catch (SQLException e) {
            concurrent.wtrLog("|  [getEndPointNRE] URL               : " +
                              e, log);
            e.printStackTrace();
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            if (this.oPmst != null) {
                try {
                    this.oPmst.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        concurrent.wtrLog("|  [getEndPointNRE] URL               : " +
                          endPoint, log);

        return endPoint;
    }

    /**
     * Selects invoice keys for the given filters and processing level. Each filter is bound as
     * NVL(?, column), so a null argument matches every value; cfeo.source is wrapped in NVL 'NULO'
     * so that rows with a null source still match. A null sNivel throws NullPointerException,
     * which the SQLException handler does not catch. On SQLException the method returns whatever
     * rows were collected before the failure.
     */
    public List<NotasEbs> buscaNotaEBS(Connection conn, String sSource, String nLocation, String sStateCode,
                                       String nEntity, String nOperation, String sEletronicInvoiceKey, String sNivel,
                                       LogFile log) {

        List<NotasEbs> listadeNotas = new ArrayList<NotasEbs>();
        StatusConcurrent concurrent = new StatusConcurrent();

        concurrent.wtrLog("|  ", log);
        concurrent.wtrLog("| Executada query com os seguinte parametros", log);
        concurrent.wtrLog("|  sSource              : " + sSource, log);
        concurrent.wtrLog("|  nLocation            : " + nLocation, log);
        concurrent.wtrLog("|  sStateCode           : " + sStateCode, log);
        concurrent.wtrLog("|  nEntity              : " + nEntity, log);
        concurrent.wtrLog("|  nOperation           : " + nOperation, log);
        concurrent.wtrLog("|  sEletronicInvoiceKey : " + sEletronicInvoiceKey,
                          log);
        concurrent.wtrLog("| Executada query com os seguinte parametros", log);

        ResultSet rs = null;
        this.oPmst = null;

        try {

            // Extra filter chosen by processing level
            String sWhere = " AND 1=1 ";

            // Any sNivel other than "1", "2" or "3" keeps the neutral AND 1=1, so no status filter
            // is added.
            if (sNivel.equals("1")) {
                sWhere = sValida;
            }

            if (sNivel.equals("2")) {
                sWhere = sCiencia;
            }

            if (sNivel.equals("3")) {
                sWhere = sConfirma;
            }

            // Keeps COMPLETE, non-reversed operations of type '55' or '57' dated within the
            // NFEE_LIMIT_DAYS_MANIFEST_SEFAZ profile days, with 10 when the profile is null. For
            // example, with the profile unset the cutoff is SYSDATE minus 10. Rows come back
            // sorted by state code and then key.
            String l_sQuery =
                "SELECT cfs.state_code            estado          "
                + "     , cfi.eletronic_invoice_key chave           "
                + "     , cfs.ibge_code             estado_id       "
                + "     , cffea.document_number     cnpj            "
                + "     , SUBSTR(cfi.eletronic_invoice_key,21,2) tp_documento   "
                + " FROM cll_f189_invoices            cfi                     "
                + "     , cll_f189_states              cfs                     "
                + "     , cll_f189_entry_operations    cfeo                    "
                + "     , cll_f189_fiscal_entities_all cffea               "
                + " WHERE cfs.state_id        = cfi.source_state_id          "
                + "   AND cfi.organization_id = cfeo.organization_id         "
                + "   AND cffea.state_id      = cfi.destination_state_id     "
                + "   AND cffea.location_id   = cfi.location_id              "
                + "   AND cfi.operation_id    = cfeo.operation_id            "
                + "   AND cfi.eletronic_invoice_key IS NOT NULL              "
                + "   AND cfeo.status               = 'COMPLETE'             AND cfeo.reversion_flag is null   "
                + "   AND NVL(cfeo.source,'NULO')   = NVL(?,NVL(cfeo.source,'NULO'))     "
                + "   AND cfi.location_id           = NVL(?,cfi.location_id)             "
                + "   AND cfs.state_code            = NVL(?,cfs.state_code)              "
                + "   AND cffea.entity_id           = NVL(?,cffea.entity_id)             "
                + "   AND cfeo.operation_id         = NVL(?,cfeo.operation_id)           "
                + "   AND cfi.eletronic_invoice_key = NVL(?,cfi.eletronic_invoice_key)   "
                + "   AND cffea.entity_type_lookup_code = 'LOCATION'                     "
                + "   AND cfi.invoice_date >= (SYSDATE - NVL(fnd_profile.value('NFEE_LIMIT_DAYS_MANIFEST_SEFAZ'),10)) "
                + "   AND SUBSTR(cfi.eletronic_invoice_key,21,2) IN ('55','57')                                           "
                + sWhere
                + " ORDER BY cfs.state_code                                                                           "
                + "        , cfi.eletronic_invoice_key  ";

            this.oPmst =
                    (OraclePreparedStatement)conn.prepareStatement(l_sQuery);

            // The bind order must follow the placeholder order: source, location, state, entity,
            // operation, key. All are bound as strings.
            this.oPmst.setString(1, sSource);
            this.oPmst.setString(2, nLocation);
            this.oPmst.setString(3, sStateCode);
            this.oPmst.setString(4, nEntity);
            this.oPmst.setString(5, nOperation);
            this.oPmst.setString(6, sEletronicInvoiceKey);

            rs = this.oPmst.executeQuery();

            while (rs.next()) {
                NotasEbs n =
                    new NotasEbs(rs.getString("estado"), rs.getString("chave"), rs.getString("estado_id"),
                                 rs.getString("cnpj"), rs.getString("tp_documento"));
                listadeNotas.add(n);
            }
            // Closing and nulling here means the finally block does not close the same objects a
            // second time.
            rs.close();
            this.oPmst.close();
            rs = null;
            this.oPmst = null;

            return listadeNotas;

        } catch (SQLException e) {
            concurrent.wtrLog("| [buscaNotaEBS] Erro ao buscar as notas : " + e, log);
            e.printStackTrace();
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            if (this.oPmst != null) {
                try {
                    this.oPmst.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        return listadeNotas;
    }

    /**
     * Inserts one row into nfee_retorno_consulta with a sequence id and SYSDATE, then commits. The
     * commit applies to all pending work on conn, not only this insert. When sResponse is null or
     * empty, it only writes a log line and inserts nothing. On failure the error is logged,
     * nothing is committed, and no exception reaches the caller.
     */
    public void insereRetornoWS(Connection conn, String sResponse, String sChave, String sSource, String cStat,
                                String xMotivo, LogFile log) {

        StatusConcurrent concurrent = new StatusConcurrent();

        if (sResponse != null && sResponse.length() > 0) {

            concurrent.wtrLog("| [insereRetornoWS] sResponse : " + sResponse, log);
            concurrent.wtrLog("| [insereRetornoWS] sChave    : " + sChave, log);
            concurrent.wtrLog("| [insereRetornoWS] sSource   : " + sSource, log);
            concurrent.wtrLog("| [insereRetornoWS] cStat     : " + cStat, log);
            concurrent.wtrLog("| [insereRetornoWS] xMotivo   : " + xMotivo, log);

            String sInsert =
                "INSERT INTO nfee_retorno_consulta " + "(id_ret, date_created, status_ret, motivo_ret, source, xml_ret, chave) " +
                "VALUES (nfee_retorno_consulta_s.nextval, SYSDATE, ?, ?, ?, ?, ?)";

            // This local variable shadows the oPmst field, so this method leaves the shared field
            // as it was.
            OraclePreparedStatement oPmst = null;

            try {

                oPmst =
                        (OraclePreparedStatement)conn.prepareStatement(sInsert);
                oPmst.setString(1, cStat);
                oPmst.setString(2, xMotivo);
                oPmst.setString(3, sSource);
                oPmst.setString(4, sResponse);
                oPmst.setString(5, sChave);
                oPmst.execute();

                conn.commit();

                oPmst.close();
                oPmst = null;

            } catch (SQLException e) {
                concurrent.wtrLog("| [insereRetornoWS] : Erro ao inserir na nfee_retorno_consulta : " +
                                  e, log);
                e.printStackTrace();
            } finally {
                if (oPmst != null) {
                    try {
                        oPmst.close();
                        oPmst = null;
                    } catch (SQLException e) {
                        concurrent.wtrLog("| Erro ao Encerrar a conexao: " +
                                          e, log);
                        e.printStackTrace();
                    }
                }
            }

        } else {
            concurrent.wtrLog("| [insereRetornoWS] : Não foi inserido regitro de histórico na nfee_retorno_consulta.",
                              log);
        }
    }

    /**
     * Always returns false. It runs no query and only clears oPmst.
     */
    public Boolean verificaCienciaManual(Connection conn, String cnpj) {

        Boolean retorno = false;

        this.oPmst = null;

        return retorno;
    }

    public void atualizaStatusNotaPortalMDest(Connection conn, String sChave, String cStat, LogFile log) {
    }

    /**
     * Returns every URL row for the type and state as EndPoint objects, highest ordem first, and
     * logs each URL. On SQLException it returns the rows collected so far. The objects closed here
     * are closed again in finally; under JDBC, closing an already closed ResultSet or Statement
     * has no effect.
     */
    public List<EndPoint> getListEndPoint(Connection conn, String tipoDocumento, String codigoEstado, LogFile log) {

        StatusConcurrent concurrent = new StatusConcurrent();

        ResultSet rs = null;
        this.oPmst = null;

        concurrent.wtrLog("|  [getEndPointNRE] Tipo de documento : " +
                          tipoDocumento, log);
        concurrent.wtrLog("|  [getEndPointNRE] Código do Estado  : " +
                          codigoEstado, log);

        List<EndPoint> lista = new ArrayList<EndPoint>();

        try {

            String l_sQuery =
                "SELECT url, ordem FROM nfee_url_estado WHERE tp_doc = ? AND estado = ? Order By ORDEM DESC";

            this.oPmst =
                    (OraclePreparedStatement)conn.prepareStatement(l_sQuery);

            this.oPmst.setString(1, tipoDocumento);
            this.oPmst.setString(2, codigoEstado);

            rs = this.oPmst.executeQuery();

            while (rs.next()) {
                EndPoint ep = new EndPoint();
                ep.setUrl(rs.getString("url"));
                ep.setOrdem(rs.getString("ordem"));

                lista.add(ep);

                concurrent.wtrLog("|  [getEndPointNRE] URL               : " +
                                  ep.getUrl(), log);
            }

            rs.close();
            this.oPmst.close();

        } catch (SQLException e) {
            concurrent.wtrLog("|  [getEndPointNRE] URL               : " +
                              e, log);
            e.printStackTrace();
        } finally {

            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            if (this.oPmst != null) {
                try {
                    this.oPmst.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

        }

        return lista;
    }

    /**
     * Holds one row of buscaNotaEBS. estado is state_code, chave is the invoice key, estadoId is
     * ibge_code, cnpj is document_number, and tpDocumento is characters 21–22 of the key. It is a
     * non-static inner class, so it can only be created through an AcessoDB instance.
     */
    public class NotasEbs {
        private String estado;
        private String chave;
        private String estadoId;
        private String cnpj;
        private String tpDocumento;

        public NotasEbs(String estado, String chave, String estadoId, String cnpj, String tpDocumento) {

            this.estado = estado;
            this.chave = chave;
            this.estadoId = estadoId;
            this.cnpj = cnpj;
            this.tpDocumento = tpDocumento;
        }

        public String getEstado() {
            return estado;
        }

        public void setEstado(String estado) {
            this.estado = estado;
        }

        public String getChave() {
            return chave;
        }

        public void setChave(String chave) {
            this.chave = chave;
        }

        public String getEstadoId() {
            return estadoId;
        }

        public void setEstadoId(String estadoId) {
            this.estadoId = estadoId;
        }

        public String getCnpj() {
            return cnpj;
        }

        public void setCnpj(String cnpj) {
            this.cnpj = cnpj;
        }


        public String getTpDocumento() {
            return tpDocumento;
        }

        public void setTpDocumento(String tpDocumento) {
            this.tpDocumento = tpDocumento;
        }
    }

    /**
     * Holds one nfee_url_estado row from getListEndPoint. ordem is kept as the string returned by
     * getString, so any comparison of ordem values would be textual, not numeric.
     */
    public class EndPoint {
        private String url;
        private String ordem;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getOrdem() {
            return ordem;
        }

        public void setOrdem(String ordem) {
            this.ordem = ordem;
        }
    }
}
