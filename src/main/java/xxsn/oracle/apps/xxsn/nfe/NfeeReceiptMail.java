package xxsn.oracle.apps.xxsn.nfe;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderNotFoundException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import oracle.apps.fnd.cp.request.CpContext;
import oracle.apps.fnd.cp.request.JavaConcurrentProgram;
import oracle.apps.fnd.cp.request.LogFile;
import oracle.apps.fnd.cp.request.OutFile;
import oracle.apps.fnd.cp.request.ReqCompletion;
import oracle.apps.fnd.cp.request.ReqDetails;
import oracle.jdbc.OraclePreparedStatement;

/**
* Extract NFE XML - Carregar XML da NFeletronic no diretorio de download.
**/

public class NfeeReceiptMail implements JavaConcurrentProgram {
  public static final String NFEE_ID =
    "$Header: NFeInterface.class 122.5.14.002 2018/09/10 13:00:00 usr noship $";

  public static final String NFEE_HIST =
    "Vers\u00e3o Inicial Inclusao $HeaderBegin 10/09/2018 - AJustado permiss\u00e3o para a extracao de arquivo Zip(nao estava sendo executada." + 
    "Begin 26/09/2019 - XYZ - Ajustado protocolo imap ao inv\u00e9s de imaps. ";

  protected CpContext ctxContext;
  protected OutFile out;
  protected LogFile log;
  protected ReqCompletion reqc;
  protected ReqDetails reqd;
  protected Connection conn;

  protected ArrayList mailArray = new ArrayList();

  protected final String HOST = "HOST";
  protected final String MAIL = "MAIL";
  protected final String PASSW = "PASSW";
  protected final String PROTOCOL = "PROTOCOL";
  protected final String INSTALL = "INSTALL"; //instalação que sera verificado o caminho da propriedade path_xml_received
  protected final String INBOX = "InBox";

  protected ArrayList fileProcess = new ArrayList(); //lista de arquivos processados em um determinado email

  protected ArrayList summaryArry = new ArrayList();

  protected Session sessionIMAP = null;

  protected Hashtable parameters =
    new Hashtable(); //Que armazenará os parametros como DIR_MAIL_PROCESS

  public void runProgram(CpContext cpContext) {
    
    // The context fields are set before anything else because wtrLog needs log and
    // setStatusConcurrent needs reqc and ctxContext.
    log = cpContext.getLogFile();
    out = cpContext.getOutFile();
    reqc = cpContext.getReqCompletion();
    reqd = cpContext.getReqDetails();
    conn = cpContext.getJDBCConnection();
    ctxContext = cpContext;

    try {
      TimeZone hTZ = TimeZone.getTimeZone("GMT-2");
      // This replaces the default time zone for the whole JVM, so every timestamp formatted later
      // in the run, including each log line, uses two hours behind UTC.
      TimeZone.setDefault( hTZ );
      
      
      wtrLog("Inicio do processo de extracao de XML do email - v1.13#");
      
      impCharset();
      
      startLoadMail();
      wtrLog("Fim do processo de extracao de XML do email");
      setStatusConcurrent(0, "Execucao realizada com sucesso!!!");
      
    } catch (Exception ex) {
      wtrLog(ex.getMessage());
      setStatusConcurrent(2, ex.getMessage());
    }
  }


  public String wtrLog(String msg) {
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    Calendar currentDate = Calendar.getInstance();
    currentDate.setTime(new Date());
    String messageToBeLogged = df.format(currentDate.getTime()) + "-" + msg;
    log.writeln(messageToBeLogged, 0);
    return messageToBeLogged;
  }

  public void wtrOut(String msg) {
    out.writeln(msg);
  }

  /**
   * The steps run in order: accounts, then parameters, then mail. loadMails reads parameters such
   * as NUMTENCONN and DIR_MAIL_PROCESS, so loadParameters must run before it.
   */
  public void startLoadMail() {
    wtrLog("startLoadMail");
    summaryArry.clear();

    wtrLog("startLoadMail loadSetupMail");
    loadSetupMail(); //Carrar a lista		
    wtrLog("startLoadMail loadParameters");
    loadParameters();
    wtrLog("startLoadMail mailArray.size()="+mailArray.size());
    if (mailArray.size() > 0) {
      wtrLog("startLoadMail impMails");
      impMails();
      wtrLog("startLoadMail loadMails");
      loadMails();
      wtrLog("startLoadMail writeSummaryDownload");
      writeSummaryDownload();
    } else {
      wtrLog("Nenhuma conta de email cadastrado para extrair XML!!");
    }
  }

  /**
   * Builds one NfeSetupMail per lookup tag. Rows come ordered by tag, and one account is complete
   * when the tag changes. For example, rows tagged MAIL1 (HOST_x, MAIL_x, PASSW_x) followed by a
   * MAIL2 row store MAIL1 when that first MAIL2 row is read.
   */
  public void loadSetupMail() {
    String l_sQuery =
      " SELECT meaning, description, tag\n " +
      "  FROM fnd_lookup_values\n " + " WHERE 1 = 1\n " +
      "   AND enabled_flag = 'Y'\n " + "   AND tag like 'MAIL%'" +
      "    AND LANGUAGE = USERENV('LANG') \n " +
      "   AND lookup_type = 'NFEE_SETUP_MAIL'\n " +
      " ORDER BY tag, lookup_code";
    OraclePreparedStatement oPmst = null;
    ResultSet rs = null;
    NfeSetupMail setupMail = null;
    String l_sHost = "";
    String l_sMail = "";
    String l_sPassw = "";
    String l_sProtocol = "";
    String l_sInstall = "";
    String l_sIdentMail = "";
    String l_sMeaning = "";
    String l_sDescription = "";

    try {
      oPmst = (OraclePreparedStatement)conn.prepareStatement(l_sQuery);
      rs = oPmst.executeQuery();

      // On the first row the current tag is empty, so the tag is only recorded and nothing is
      // stored yet.
      while (rs.next()) {
        if (l_sIdentMail != null && l_sIdentMail.equals("")) {
          l_sIdentMail = rs.getString("tag");
        } else if (l_sIdentMail != null &&
            !l_sIdentMail.equals(rs.getString("tag"))) {
          l_sIdentMail = rs.getString("tag");
          // When the tag changes, the group just ended is stored if it has a host and a mail. Its
          // password, protocol and install may still be empty.
          if (l_sHost != null && !l_sHost.equals("") && l_sMail != null &&
              !l_sMail.equals("")) {
            setupMail = new NfeSetupMail(l_sHost, l_sMail, l_sPassw, l_sProtocol, l_sInstall);
            mailArray.add(setupMail);
          }
          l_sHost = "";
          l_sMail = "";
          l_sPassw = "";
          l_sProtocol = "";
          l_sInstall = "";
        }
        l_sMeaning = rs.getString("meaning");
        l_sDescription = rs.getString("description");
        if (l_sMeaning != null && !l_sMeaning.equals("")) {
          // Only the text before the first "_" selects the field, so "HOST_1" and "HOST" both set
          // the host. Unknown prefixes are ignored. A later row with the same prefix in one tag
          // overwrites the earlier one.
          String[] l_sSplit = l_sMeaning.split("_");
          if (l_sSplit != null && l_sSplit.length > 0) {
            if (l_sSplit[0].equals(HOST)) {
              l_sHost = l_sDescription;
            } else if (l_sSplit[0].equals(MAIL)) {
              l_sMail = l_sDescription;
            } else if (l_sSplit[0].equals(PASSW)) {
              l_sPassw = l_sDescription;
            } else if (l_sSplit[0].equals(PROTOCOL)) {
              l_sProtocol = l_sDescription;
            } else if (l_sSplit[0].equals(INSTALL)) {
              l_sInstall = l_sDescription;
            }
          }
        }
      }
      // The last group is stored only when host, mail, protocol and install are all non-empty.
      if (l_sHost != null && !l_sHost.equals("") && l_sMail != null &&
          !l_sMail.equals("") && l_sProtocol != null &&
          !l_sProtocol.equals("") && l_sInstall != null &&
          !l_sInstall.equals("")) {
        setupMail = new NfeSetupMail(l_sHost, l_sMail, l_sPassw, l_sProtocol, l_sInstall);
        mailArray.add(setupMail);
      }

    } catch (SQLException ex) {
      wtrLog("Error loadSetupMail SQLException:" + ex.getMessage());
      setStatusConcurrent(2, ex.getMessage());
    } finally {
      try {
        rs.close();
      } catch (SQLException ex) {
        wtrLog("Error loadSetupMail SQLException:" + ex.getMessage());
        setStatusConcurrent(2, ex.getMessage());
      }
      try {
        if (oPmst != null) {
          oPmst.close();
        }
      } catch (SQLException ex) {
        wtrLog("Error loadSetupMail SQLException:" + ex.getMessage());
        setStatusConcurrent(2, ex.getMessage());
      }
    }
  }

  public void impMails() {
    NfeSetupMail setupMail = null;

    wtrLog("==> Emails cadastrados para extracao do XML <==");
    for (int xMail = 0; xMail < mailArray.size(); xMail++) {
      setupMail = (NfeSetupMail)mailArray.get(xMail);
      wtrLog("Mail:" + setupMail.getMail() + " Host:" + setupMail.getHost() +
             " Protocolo:" + setupMail.getProtocol());
    }
    wtrLog("==============================================");
  }

  public void loadMails() {
    NfeSetupMail setupMail = null;
    String l_sPathReceived = "";
    int l_nMailsProcess = 0;

    try {
      SSLContext ctx = SSLContext.getInstance("TLS");
      ctx.init(new KeyManager[0], new TrustManager[] {
                 new DefaultTrustManager()
               }, new SecureRandom());
      
      Properties props = System.getProperties();
      
      for (int xMail = 0; xMail < mailArray.size(); xMail++) {
        l_nMailsProcess = 0;
        setupMail = (NfeSetupMail)mailArray.get(xMail);
        wtrLog("================================================================");
        wtrLog("=> Carregando XML da conta de Email \"" + setupMail.getMail() +
               "\"");
        l_sPathReceived = getPathReceived(setupMail.getInstall());

        if (l_sPathReceived != null && !l_sPathReceived.equals("")) {
          wtrLog("===>Diretorio de carga XML:" + l_sPathReceived);
          // Each account sets mail.store.protocol on the system properties before it asks for its
          // session.
          props.setProperty("mail.store.protocol", setupMail.getProtocol());
          
          sessionIMAP = Session.getDefaultInstance(props, null);
          
          // The store name is the configured protocol in lower case. Any protocol containing
          // "POP", such as "POP3S", is forced to "pop3".
          Store store = sessionIMAP.getStore(setupMail.getProtocol().toLowerCase());
          if (setupMail.getProtocol().toUpperCase().contains("POP")){
            store = sessionIMAP.getStore("pop3");
          }
          
          if (isStoreConnection(store, setupMail.getHost(), setupMail.getMail(),
                                setupMail.getPassw())) {
            wtrLog("===> Conexao com o email \"" + setupMail.getMail() +
                   "\" realizada com sucesso!!");
            Folder folder = store.getFolder(INBOX);
						
						// A missing inbox ends the whole run with status 2.
						if (!folder.exists()) {
              wtrLog("===> Nao foi encontrado pasta INBOX no email");
              setStatusConcurrent(2, "Nao foi encontrado pasta INBOX no email");
            }

            // A null result means no backup folder, and messages are then left in the inbox after
            // processing.
            Folder destFolder = getFolderBackup(store, folder);

            folder.open(Folder.READ_WRITE);
            Message[] msgMail = folder.getMessages();

            if (msgMail.length > 0) {
              for (int xMsg = 0; xMsg < msgMail.length; xMsg++) {
                boolean l_bSalvo = true;
                // Only unread messages are saved. Each one is marked read first, and if saving
                // throws it is set back to unread so the next run picks it up again.
                if (!isMessageSEEN(msgMail[xMsg])) {
                  msgMail[xMsg].setFlag(Flags.Flag.SEEN, true);
                  try {

                    if (saveAttachment(msgMail[xMsg], l_sPathReceived,
                                       setupMail.getMail())) {
                      l_nMailsProcess++;
                      wtrLog("=====> Subject:" + msgMail[xMsg].getSubject());

                      //existindo arquivo processado, serão impressos na log

                      Iterator it = fileProcess.iterator();
                      while (it.hasNext()) {
                        String l_sArqName = (String)it.next();
                        wtrLog("=======> Arquivo:" + l_sArqName);
                      }
                    }
                  } catch (Exception e) {
                    l_bSalvo = false;
                    e.printStackTrace();
                  }
                  //anexos nao gravados: a mensagem volta a nao lida e fica na caixa para a proxima execucao
                  if (!l_bSalvo) {
                    msgMail[xMsg].setFlag(Flags.Flag.SEEN, false);
                  }
                }
                // Every message, read or unread, is moved to the backup folder unless its save
                // threw. A save that returns false is still moved.
                wtrLog("===> Movendo pasta");
                if (l_bSalvo && destFolder != null && destFolder.exists()) {
                  moveMessage(msgMail[xMsg], folder, destFolder);
                }
              }
              wtrLog("===> Emails processados:" + l_nMailsProcess);
            } else {
              wtrLog("==>Nenhum email disponivel para processamento");
            }
            // Closing with true expunges messages flagged as deleted.
            folder.close(true);

            if (destFolder != null && destFolder.exists() &&
                destFolder.isOpen()) {
              destFolder.close(true);
            }
            store.close();
          } else {
            wtrLog("Nao foi possivel conectar no email!!!");
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      wtrLog("Erro loadMails:" + ex.getMessage());
      setStatusConcurrent(2, ex.getMessage());
    }
  }

  /**
   * Makes up to NUMTENCONN attempts and stops at the first success. If the parameter is missing or
   * not a number (getParameter gives "" then), 5 attempts are made. A value of zero or less makes
   * no attempt and returns false.
   */
  public boolean isStoreConnection(Store store, String host, String mail,
                                   String passw) {
    boolean l_bReturn = false;
    int l_iNumTen = 0;

    try {
      l_iNumTen = Integer.parseInt(getParameter("NUMTENCONN"));
    } catch (Exception ex) {
      l_iNumTen = 5;
    }


    for (int xConn = 1; xConn <= l_iNumTen; xConn++) {
      wtrLog("===> Conectando no email (" + xConn + ")");
      try {
        store.connect(host, mail, passw);
        l_bReturn = true;
        break;
      } catch(Exception e) {
        wtrLog("Error isStoreConnection:"+e.getMessage());
        wtrLog("Cause isStoreConnection:"+e.getCause());
        StackTraceElement[] stack = e.getStackTrace();
        String exception = "";
        for(StackTraceElement element : stack) {
          exception+= element.toString()+"\n\t\t";
        }
        wtrLog("Stack isStoreConnection:");
        wtrLog("*****");
        wtrLog(exception);
        wtrLog("*****");
      }
    }

    return l_bReturn;
  }

  /**
   * This ends the JVM through System.exit, so a call never returns and code after it never runs.
   * Every error path that calls it stops the whole run, including the remaining accounts.
   */
  public void setStatusConcurrent(int statusId, String message) {
    reqc.setCompletion(statusId, message);
    ctxContext.releaseJDBCConnection();
    System.exit(0);
  }

  /**
   * Looks up DIR_MAIL_PROCESS first at the top level and, if it can't be created there, as a
   * subfolder of the inbox. A newly created subfolder is subscribed. Returns null when the
   * parameter is empty or no folder exists after these steps.
   */
  public Folder getFolderBackup(Store store, Folder inbox) {
    Folder folder = null;
    Folder newFolder = null;
    boolean l_bCreatedFolder = false;

    String l_sFolderNameProcess = getParameter("DIR_MAIL_PROCESS");
    wtrLog("DIR_MAIL_PROCESS="+l_sFolderNameProcess);
    if (l_sFolderNameProcess != null && !l_sFolderNameProcess.equals("")) {
      try {
        newFolder = store.getFolder(l_sFolderNameProcess);
        if (!newFolder.exists()) {
          l_bCreatedFolder = newFolder.create(Folder.HOLDS_MESSAGES);
          if (!l_bCreatedFolder) {
            newFolder = inbox.getFolder(l_sFolderNameProcess);
            if (!newFolder.exists()) {
              l_bCreatedFolder = newFolder.create(Folder.HOLDS_MESSAGES);
              if (l_bCreatedFolder) {
                newFolder.setSubscribed(true);
              }
            }
          }
        }
        if (newFolder.exists()) {
          folder = newFolder;
        }
      } catch (Exception ex) {
        wtrLog("Error getFolter:" + ex.getMessage());
      }
      try{
				if (folder!=null && !folder.exists() ) {
				  Folder[] allFolders = store.getDefaultFolder().list("*");
					wtrLog("==> Pastas Disponiveis no Email");
					for ( Folder df : allFolders ) {
					  wtrLog("====>>"+df.getName()+"=>"+df.getFullName());
					}
	      }
      } catch (Exception ex) {
        wtrLog("Error getFolder listDir:" + ex.getMessage());
      }
    }
    return folder;
  }


  /**
   * Rows of the same lookup type with a null tag become name/value parameters. A duplicate meaning
   * keeps the value of the later lookup_code. Hashtable rejects null keys and values, so a row
   * with a null meaning or description throws NullPointerException, which this SQLException catch
   * does not handle.
   */
  public void loadParameters() {
    String l_sQuery =
      " SELECT meaning, DESCRIPTION\n " +
      "  FROM fnd_lookup_values \n " + " WHERE 1 = 1\n " +
      "   AND enabled_flag = 'Y'\n " + "   AND tag IS NULL\n " +
      "   AND LANGUAGE = USERENV('LANG') \n " +
      "   AND lookup_type = 'NFEE_SETUP_MAIL'\n " + " ORDER BY lookup_code\n";

    OraclePreparedStatement oPmst = null;
    ResultSet rs = null;

    parameters.clear();

    try {
      oPmst = (OraclePreparedStatement)conn.prepareStatement(l_sQuery);
      rs = oPmst.executeQuery();

      while (rs.next()) {
        parameters.put(rs.getString("meaning"), rs.getString("DESCRIPTION"));
      }
    } catch (SQLException ex) {
      wtrLog("Error loadParameter:" + ex.getMessage());
      setStatusConcurrent(2, ex.getMessage());

    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (oPmst != null) {
          oPmst.close();
        }
      } catch (SQLException ex) {
      }
    }
  }

  /**
   * An empty install ends the run with status 2. An install with no matching row returns "", and
   * loadMails then skips that account.
   */
  public String getPathReceived(String install) {
    String l_sPathReceived = "";
    String l_sQuery =
      " SELECT path_xml_received\n " + "  FROM nfee_setup_install\n " +
      " WHERE 1 = 1\n " + "   AND NAME = ?";

    OraclePreparedStatement oPmst = null;
    ResultSet rs = null;

    if (install != null && !install.equals("")) {
      try {
        oPmst = (OraclePreparedStatement)conn.prepareStatement(l_sQuery);
        oPmst.setString(1, install);
        rs = oPmst.executeQuery();

        if (rs.next()) {
          l_sPathReceived = rs.getString("path_xml_received");
        }

      } catch (SQLException ex) {
        wtrLog("Error getPathReceived:" + ex.getMessage());
        setStatusConcurrent(2, ex.getMessage());

      } finally {
        try {
          if (rs != null) {
            rs.close();
          }
          if (oPmst != null) {
            oPmst.close();
          }
        } catch (SQLException ex) {
        }
      }
    } else {
      wtrLog("Instalacao nao informada no setup do email");
      setStatusConcurrent(2, "Instalacao nao informada no setup do email");
    }
    return l_sPathReceived;
  }


  /**
   * Returns "" for an unknown or empty name, never null.
   */
  public String getParameter(String parameterName) {
    String l_sValue = "";
    if (parameterName != null && !parameterName.equals("") &&
        parameters.containsKey(parameterName)) {
      l_sValue = (String)parameters.get(parameterName);
    }
    return l_sValue;
  }


  /**
   * The message is copied first and flagged deleted only after the copy succeeds. If the copy
   * throws, the message stays in the source folder and the error is only logged.
   */
  public void moveMessage(Message msg, Folder sourceFolder,
                          Folder destFolder) {
    //Cria um array com a mensagem a ser copiada
    Message[] msgCopyTo = new Message[1];
    msgCopyTo[0] = msg;
    try {
      sourceFolder.copyMessages(msgCopyTo, destFolder);
      msg.setFlag(Flags.Flag.DELETED, true);
      // Expunging here removes the message from the source folder right away.
      sourceFolder.expunge();
    } catch (FolderNotFoundException fm) {
      wtrLog("Error moveMessage FolderNotFoundException :Mensagem nao movida para a pasta backup:" + fm.getMessage());
    } catch (MessagingException me) {
      wtrLog("Error moveMessage MessagingException :Mensagem nao movida para a pasta backup:" + me.getMessage());
    }
  }

  /**
   * Any error reading flags is logged and returns false, so the message is treated as unread.
   */
  public boolean isMessageSEEN(Message message) {

    boolean l_bReturn = false;
    try {
      for (Flags.Flag flag : message.getFlags().getSystemFlags()) {
        if (flag == Flags.Flag.SEEN) {
          l_bReturn = true;
        }
      }
    } catch (Exception ex) {
      wtrLog("Error isMessageSEEN:" + ex.getMessage());
    }
    return l_bReturn;
  }

  /**
   * Writes XML and TXT attachments, plus XML entries inside ZIP attachments, into path, and
   * records a summary row. Returns true when the message has no multipart body or has at least one
   * processed part. Exceptions are rethrown so loadMails can set the message back to unread.
   */
  public boolean saveAttachment(Message message, String path, String mail) throws Exception {
    boolean l_bReturn = false;
    Multipart l_mMultipart = null;
    Part l_pPart = null;
    String l_sFileName = "";
    String l_sDisposition = "";

    // fileProcess holds only the files of the current message, and loadMails logs it right after
    // this call.
    fileProcess.clear();
    
    String l_sSubject = "";
    NfeSummaryDownloadFile summaryDownload = null;
    int l_iQtdXMLFile = 0;
    int l_iQtdTXTFile = 0;
    int l_iQtdPDFFile = 0;

    try {
      l_sSubject = message.getSubject();
    } catch (MessagingException e) {
      wtrLog("Error saveAttachement suject:" + e.getMessage());
    }
    
    wtrLog("****** suject:"+l_sSubject);

    try {
      wtrLog("message.getContent() :"+message.getContent().toString());      
      if (message.getContent() instanceof Multipart) {
        wtrLog("l_mMultipart : Multipart");
        l_mMultipart = (Multipart)message.getContent();
        wtrLog("l_mMultipart.getCount() :"+l_mMultipart.getCount());      
        boolean temAnexo = false;

        for (int i = 0; i < l_mMultipart.getCount(); i++) {
          //Get part (anexo)
          l_pPart = l_mMultipart.getBodyPart(i);

          //Check if attachment
          l_sDisposition = l_pPart.getDisposition();
          wtrLog("l_sDisposition :"+l_sDisposition);
          wtrLog("CONTENT-TYPE :"+l_pPart.getContentType());      

          // removeAcentos can return null, and that case goes to the branch for parts without a
          // file name.
          l_sFileName = removeAcentos(l_pPart.getFileName());

          wtrLog("l_sFileName :"+l_sFileName);
          wtrLog("path :"+path);
          if (l_sFileName != null && !l_sFileName.isEmpty()) {
              
              temAnexo = true;
              // Slashes become spaces so a name can't point into another directory. For example,
              // "a/b.xml" becomes "a b.xml".
              l_sFileName = l_sFileName.replaceAll("[/\\\\]", " ");
              // Only the last three characters are checked, so "notaxml" matches too. Math.max
              // keeps names shorter than three characters from giving a negative index.
              int l_iTamString = Math.max(l_sFileName.length() - 3, 0);
              if (l_sFileName.substring(l_iTamString).equalsIgnoreCase("xml") ||
                  l_sFileName.substring(l_iTamString).equalsIgnoreCase("txt") ||
                  l_sFileName.substring(l_iTamString).equalsIgnoreCase("zip")) {

                List<Object> anexos = new ArrayList<Object>(); 
                List<String> anexosName = new ArrayList<String>(); 

                if (l_sFileName.substring(l_iTamString).equalsIgnoreCase("zip")) {
                  InputStream is = (InputStream) l_pPart.getContent();
                  ZipInputStream zis = new ZipInputStream(is);
                  ZipEntry entry = null;

                  try {
                    entry = zis.getNextEntry();
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                  
                  while (entry != null) {

                    // Only non-directory entries ending in "xml" are extracted. Each one is
                    // counted as XML, and any directory part of the name is dropped so the file
                    // lands directly in path. A file with the same name is overwritten.
                    if ((!entry.isDirectory()) && 
                        entry.getName().toLowerCase().endsWith("xml")){
                      String fileName = removeAcentos(entry.getName());
                      
                      if (fileName.indexOf(File.separator)>=0 || 
                          fileName.indexOf('/')>=0            || 
                          fileName.indexOf('\\')>=0 ){

                        fileName = fileName.substring(fileName.lastIndexOf(File.separator)+1);
                        fileName = fileName.substring(fileName.lastIndexOf('/')+1);
                        fileName = fileName.substring(fileName.lastIndexOf('\\')+1);
                      }
                      
                      fileProcess.add(fileName);
                      l_iQtdXMLFile++;
                      
                      // ISO-8859-1 maps each byte value 0-255 to the same character and back, so
                      // writing each byte as a char copies the entry byte for byte. For example,
                      // 0xE7 is written out as 0xE7.
                      OutputStreamWriter buffOut =   new OutputStreamWriter( new FileOutputStream(path + File.separator + fileName), "ISO-8859-1" );
                      byte[] data = new byte[2048];
                      System.out.println("Filename: " + fileName);
                      int count;
                      try {
                        // Reads one byte per call. Only data[0] is used.
                        while ((count = zis.read(data, 0, 1)) != -1) {
                          buffOut.write(data[0] & 0xFF);
                        } 
                      } finally {
                        buffOut.close();
                      }
                      // Makes the file readable by every user, not only the owner.
                      new File(path + File.separator + fileName).setReadable(true, false);
                      try {
                        // A broken entry header ends the loop, and the entries already written are
                        // kept.
                        entry = zis.getNextEntry();
                      } catch (Exception e) {
                        entry = null;
                        e.printStackTrace();
                      }
                    }
                    else {
                      try {
                        entry = zis.getNextEntry();
                      } catch (Exception e) {
                        entry = null;
                        e.printStackTrace();
                      }
                    }
                  }        
                  
                  
                  zis.closeEntry();
                  zis.close();
                  is.close();
                }else { 
                  // For XML and TXT parts, anexos and anexosName always hold exactly one item
                  // here, at the same index.
                  anexos.add(l_pPart.getContent()); 
                  //Name of the file
                  anexosName.add(l_sFileName);
                }

                l_bReturn = true; 
                FileOutputStream fileOutputStream=null;
                int aux = -1;
                for (Object obj : anexos) 
                {
                  aux ++;
                  fileProcess.add(anexosName.get(aux));
                  
                  if (obj instanceof InputStream) 
                  {
                    if (anexosName.get(aux).toLowerCase().endsWith("xml")){
                      l_iQtdXMLFile++;
                      }
                      else if (anexosName.get(aux).toLowerCase().endsWith("txt")){
                        l_iQtdTXTFile++;
                      } else {
                        l_iQtdPDFFile++;
                      }
                      
                    fileOutputStream = new FileOutputStream(path + "/" + removeAcentos(anexosName.get(aux))); 
                    InputStream is = (InputStream) obj;
                    int ch = -1;
                    while ((ch = is.read()) != -1)
                    {
                      fileOutputStream.write(ch);
                    }
                  }
                  else if (obj instanceof String) {


                    if (anexosName.get(aux).toLowerCase().endsWith("xml")){
                      l_iQtdXMLFile++;
                    }
                    else if (anexosName.get(aux).toLowerCase().endsWith("txt")){
                      l_iQtdTXTFile++;
                    }

                    BodyPart messageBodyPart = new MimeBodyPart();
                    messageBodyPart.setHeader("Content-Type", "text/plain"); 
                    wtrLog("======");
                    wtrLog("path+File.separator+l_sFileName="+path + File.separator + removeAcentos(anexosName.get(aux)));
                    // Text content is encoded with the part's own charset, or us-ascii when the
                    // part gives none. The resulting bytes are then copied through ISO-8859-1
                    // unchanged, as in the ZIP case.
                    String l_sCharset = new ContentType(l_pPart.getContentType()).getParameter("charset");
                    messageBodyPart.setContent(l_pPart.getContent(), "text/plain; charset=" + (l_sCharset != null ? l_sCharset : "us-ascii"));
                    InputStream is = messageBodyPart.getInputStream();

                    OutputStreamWriter buffOut =
                       new OutputStreamWriter(new FileOutputStream(path + File.separator + removeAcentos(l_sFileName)), "ISO-8859-1");

                    int fByte;
                    BufferedInputStream bis = new BufferedInputStream(is);
                    while ((fByte = bis.read()) != -1)
                      buffOut.write((char) fByte);

                    bis.close();
                    buffOut.close();
                    is.close();

                  
                  }
                  if (fileOutputStream!=null)
                    fileOutputStream.close(); 
                  
                  new File(path + "/" + anexosName.get(aux)).setReadable(true, false);                                        
                }

              }

          }
          else {
            // A part without a file name counts as processed even when nothing is saved from it.
            // Its nested parts are searched one level deep for XML or TXT attachments.
            temAnexo = true;
            l_bReturn = true;
            /* Executado para tratar o e-mail sem anexo */
            wtrLog("*** MIME ***");
            // If reading the content fails, this part is skipped and the remaining parts are still
            // processed.
            try {
              l_pPart.getContent();
            } catch (java.lang.Exception e) {
              wtrLog("*** FOLDER CLOSED ***");
              continue;
            }            
            if (l_pPart.getContent() instanceof MimeMultipart){
              MimeMultipart obj = (MimeMultipart)l_pPart.getContent();
              
              for (int j=0; j<obj.getCount(); j++) {
                String mimeFileName = removeAcentos(obj.getBodyPart(j).getFileName());
                BodyPart mimeBodyPart = obj.getBodyPart(j);
                
                wtrLog("l_sFileName :"+mimeFileName);
                wtrLog("path :"+path);
                           

                if (mimeFileName != null){
                  //mantem apenas o nome do arquivo, sem diretorios
                  mimeFileName = mimeFileName.substring(mimeFileName.lastIndexOf('/') + 1);
                  mimeFileName = mimeFileName.substring(mimeFileName.lastIndexOf('\\') + 1);
                  if (mimeFileName.toLowerCase().endsWith("xml") ||
                      mimeFileName.toLowerCase().endsWith("txt")) {
                    l_bReturn = true;

                    FileOutputStream fileOutputStream=null;

                    fileProcess.add(mimeFileName);                    

                    fileOutputStream = new FileOutputStream(path + "/" + mimeFileName);
                    
                    if (mimeFileName.toLowerCase().endsWith("xml")){
                      l_iQtdXMLFile++;
                      }
                      else {
                        l_iQtdTXTFile++;
                      }
                    
                    // Get the content.
                    
                    InputStream is = mimeBodyPart.getInputStream();
                    int ch = -1;
                    
                    while ((ch = is.read()) != -1) {
                      fileOutputStream.write(ch);
                    }
                    
                    
                    
                    if (fileOutputStream!=null)
                      fileOutputStream.close();

                    new File(path + "/" + mimeFileName).setReadable(true, false);                                    
                  
                  }                  
                }

              } //for
            }
          } 
        }
        // A summary row is added once per message that returns true through a processed part, even
        // when its counts are all zero.
        if (l_bReturn) {
          wtrLog("NfeSummaryDownloadFile :"+l_iQtdXMLFile+" / "+l_iQtdTXTFile);
          summaryDownload = new NfeSummaryDownloadFile(mail, l_sSubject,
                                                       l_iQtdXMLFile,
                                                       l_iQtdTXTFile,
                                                       l_iQtdPDFFile);
          summaryArry.add(summaryDownload);
        }
        if (!temAnexo)
          l_bReturn = true;
        
      } else {
        l_bReturn = true;
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      wtrLog("Error saveAttachement - Cause:" + ex.getCause());
      wtrLog("Error saveAttachement - Message:" + ex.getMessage());
      throw ex;
    }

    return l_bReturn;
  }


  /**
   * Page width is 167 columns. The title is 42 characters long, so it is indented (167 - 42) / 2 =
   * 62 spaces. The date starts after 147 spaces.
   */
  public void writeSummaryDownload() {
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    Calendar currentDate = Calendar.getInstance();
    currentDate.setTime(new Date());
    NfeSummaryDownloadFile summaryDownload = null;

    final int l_iTamPag = 167;
    final String l_sTitle = "Resumo do download de arquivos do NFe-MAIL";
    final String l_sSubl = "=";
    final String l_sBlank = " ";
    int l_iTotal = 0;
    int l_iTam = 0;

    l_iTam = (l_iTamPag - l_sTitle.length()) / 2;

    wtrOut(impCharacter(l_sBlank, l_iTamPag - 20) +
           df.format(currentDate.getTime()));
    wtrOut("");
    wtrOut(impCharacter(l_sBlank, l_iTam) + impCharacter(l_sSubl, l_sTitle.length()));
    wtrOut(impCharacter(l_sBlank, l_iTam) + l_sTitle);
    wtrOut(impCharacter(l_sBlank, l_iTam) + impCharacter(l_sSubl, l_sTitle.length()));
    wtrOut("");
    wtrOut("");
    wtrOut(impCharacter(l_sSubl, l_iTamPag));
    // The columns are 40 + 87 + 10 + 10 + 10 = 157 characters wide. There is no PDF column, but
    // the PDF count is included in Total.
    wtrOut(getFieldImp("Conta do Email", 40) + getFieldImp("Assunto", 87) +
           getFieldImp("Arq. XML", 10) + getFieldImp("Arq. TXT", 10) +
           getFieldImp("Total", 10));
    wtrOut(impCharacter(l_sSubl, l_iTamPag));
    if (!summaryArry.isEmpty()) {
      Iterator itSummary = summaryArry.iterator();
      while (itSummary.hasNext()) {
        try{
          summaryDownload =
            (NfeSummaryDownloadFile)itSummary.next();
          wtrOut(getFieldImp(summaryDownload.getMail(), 40) +
                 getFieldImp(summaryDownload.getSubject(), 87) +
                 getFieldImp(String.valueOf(summaryDownload.getQtdXML()),
                             10) +
                 getFieldImp(String.valueOf(summaryDownload.getQtdTXT()),
                             10) +
                 getFieldImp(String.valueOf(summaryDownload.getQtdTotal()),
                             10));
          // A row that fails to print is logged, and its count is left out of the grand total.
          l_iTotal += summaryDownload.getQtdTotal();
        } catch(Exception e){
          wtrLog(e.getMessage());
      }
      }
      wtrOut(impCharacter(l_sSubl, l_iTamPag));
      // 20 + (167 - 40) dots + 10 = 157 characters, which lines the grand total up under the Total
      // column.
      wtrOut(getFieldImp("Total de Arquivos", 20) +
             impCharacter(".", l_iTamPag - 40) +
             getFieldImp(String.valueOf(l_iTotal), 10));
      wtrOut(impCharacter(l_sSubl, l_iTamPag));

    } else {
      wtrOut("");
      wtrOut("Nenhum email nao lido disponivel para processar!!");
    }
  }


  /**
   * Repeats field qtd times. A qtd of zero or less returns "".
   */
  public String impCharacter(String field, int qtd) {
    String l_sReturn = "";
    for (int x = 0; x < qtd; x++) {
      l_sReturn += field;
    }
    return l_sReturn;
  }

  /**
   * Pads with spaces or cuts to exactly qtdImp characters, and null counts as "". For example,
   * ("abc", 5) gives "abc  " and ("abcdef", 5) gives "abcde".
   */
  public String getFieldImp(String field, int qtdImp) {

    if (field == null) {
      field = "";
    }

    String l_sValue = "";

    if (field.length() > qtdImp) {
      l_sValue = field.substring(0, qtdImp);
    } else {
      l_sValue = field + impCharacter(" ", qtdImp - field.length());
    }

    return l_sValue;

  }


  public class NfeSummaryDownloadFile {

    private String mail;
    private String subject;
    private int qtdXML;
    private int qtdTXT;
    private int qtdPDF;

    NfeSummaryDownloadFile(String mailAddress, String subject, int qtdXML,
                           int qtdTXT, int qtdPDF) {
      this.mail = mailAddress;
      this.subject = subject;
      this.qtdXML = qtdXML;
      this.qtdTXT = qtdTXT;
      this.qtdPDF = qtdPDF;
    }

    public String getMail() {
      return this.mail;
    }

    /**
     * A null subject returns "", so the summary never prints "null".
     */
    public String getSubject() {
      if (subject == null) {
        return "";
      }
      return subject;
    }

    public int getQtdXML() {
      return this.qtdXML;
    }

    public int getQtdTXT() {
      return qtdTXT;
    }

    public int getQtdPDF() {
      return qtdPDF;
    }
    public int getQtdTotal() {
      return this.qtdXML + this.qtdTXT + this.qtdPDF;
    }
  }

  /**
   * Inserts one row with the current date and the user and login IDs from fnd_global. SQL errors
   * are only printed, never thrown.
   */
  public void wrtDbLog(String logMsg) {

    String sql =
      " INSERT INTO NFEE_LOG_EMAIL\n" +
      "   (MESSAGE, CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE, LAST_UPDATED_BY, LAST_UPDATE_LOGIN) \n" +
      "VALUES \n" + "  (?, SYSDATE, fnd_global.user_id, SYSDATE, fnd_global.user_id, fnd_global.login_id) \n";

    PreparedStatement statement = null;

    try {

      statement = conn.prepareStatement(sql);
      statement.setString(1, logMsg);
      statement.execute();

    } catch (SQLException e) {
      e.printStackTrace();
    } finally {
      try {
        if (statement != null) {
          statement.close();
        }
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }


  }


    protected class NfeSetupMail {

        private String host;
        private String mail;
        private String passw;
        private String protocol;
        private String install;

        NfeSetupMail(String host,String mailAddress,String passw,
                    String protocol, String install) {
            this.host = host;
            this.mail = mailAddress;
            this.passw = passw;
            this.protocol = protocol;
            this.install = install;
        }

        public String getHost()
        {
            return this.host;
        }

        public String getMail()
        {
            return this.mail;
        }

        public String getPassw()
        {
            return passw;
        }

        public String getProtocol()
        {
            return protocol;
        }

        public String getInstall()
        {
            return install;
        }

    }

  protected class DefaultTrustManager implements X509TrustManager {

    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) {
    }

    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) {
    }

    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[]{};
    }
  }


public void impCharset() {
  
  // Get  a list of charset available in the current Java Implementation
  // The map returned  by this method is not modifiable
  Map charSets = Charset.availableCharsets();     
  Iterator it = charSets.keySet().iterator();
  
  while ( it.hasNext() ) {
    String s = (String) it.next();
  }
  
}

/**
 * Decodes MIME encoded words, splits accented letters (NFD) and drops every non-ASCII character
 * and all whitespace. For example, "Ação 1.xml" becomes "Acao1.xml". null returns null. If
 * decoding fails, the raw text is still normalized.
 */
private String removeAcentos(String str) {
  if (str != null) {
    try {
      str = MimeUtility.decodeText(str);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    String strSemAcentos = Normalizer.normalize(str, Normalizer.Form.NFD);
    strSemAcentos = strSemAcentos.replaceAll("[^\\p{ASCII}]", "");
    strSemAcentos = strSemAcentos.replaceAll("\\s+", "");
    return strSemAcentos;
  } else {
    return null;
  }

}

}
