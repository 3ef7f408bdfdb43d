/*
 * Reads an IMAP inbox, saves the XML and TXT attachments of unread messages to a local directory,
 * and moves every message whose save did not throw to a folder named processadas. main fills the
 * shared static setupMail with host and credentials and then calls loadMails. loadMails opens the
 * inbox read-write and finds or creates the destination through getFolderBackup. For each message
 * it then calls isMessageSEEN, saveAttachment and moveMessage in turn. saveAttachment handles
 * plain named parts, zip parts (whose XML entries are extracted) and nameless parts holding a
 * nested multipart. A message whose save throws goes back to unread and stays in the inbox.
 */
package xxsn.oracle.apps.xxsn.nfe.testes;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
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
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import xxsn.oracle.apps.xxsn.nfe.NfeeReceiptMail;

public class Teste {

  /**
   * Shared connection settings; loadSetupMail must run before loadMails, since the getters return
   * null for fields still unassigned.
   */
  static NfeSetupMail setupMail = new NfeSetupMail();

	public Teste() {
		super();
	}

	public static void main(String[] args) throws Exception {
    loadSetupMail();
    loadMails();
  }
  
  public static void loadSetupMail() {

    // Assigns the private fields of the nested NfeSetupMail directly, which Java allows because
    // both classes share one top-level class.
    setupMail.host = "outlook.office365.com";
    setupMail.mail= "teste@mail.example";
    setupMail.passw="<password>";
    setupMail.protocol="imap";
  
  }

  protected static void loadMails() throws Exception {

    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(new KeyManager[0], new TrustManager[] {new DefaultTrustManager()}, new SecureRandom());
    // System.getProperties returns the live JVM property set, not a copy, so the settings below
    // stay in effect for the whole process.
    Properties props = System.getProperties();


    // getStore("imaps") below names the provider explicitly, so this value is not what picks the
    // store.
    props.setProperty("mail.store.protocol", setupMail.getProtocol());
    // These keys are for the smtp transport; nothing in this file sends mail.
    props.put("mail.smtp.ssl.enable",     "true");
    props.put("mail.smtp.starttls.enable","true");
    
    //Instanciando a session do JavaIMAP
    Session sessionIMAP = Session.getDefaultInstance(props, null);
    // Create the store object and connect to the server
    Store store = sessionIMAP.getStore("imaps");
    
    //CONECTANDO-SE A CAIXA DE E-MAIL
      store.connect(setupMail.getHost(), setupMail.getMail(), setupMail.getPassw());
      Folder folder = store.getFolder( "InBox" );
      //Tratamento caso nao consiga se conectar a conta de e-mail, Abortar o programa.
      if (!folder.exists()){
          // Only reports the missing folder; execution falls through to store.close without
          // touching any message.
          System.out.println("ERRO DE CONEXAO");
      }else{

      // READ_WRITE is required because the loop sets SEEN and DELETED flags and expunges.
      folder.open(Folder.READ_WRITE);
      
      // Resolved once before the loop; when it is null, messages are still flagged but never
      // moved.
      Folder destFolder = getFolderBackup(store,folder);
      Message msgMail[] = folder.getMessages();
      int xMsg;
      

      if( msgMail.length > 0){
        for(xMsg=0;xMsg< msgMail.length;xMsg++){

          // Starts true, so a message already SEEN on entry skips saving and is still moved to
          // processadas.
          boolean l_bSalvo = true;
          if(!isMessageSEEN(msgMail[xMsg])){
            // Marked seen before saving; if saveAttachment throws, the code below reverts the flag
            // and skips the move, so the message is tried again on a later run.
            msgMail[xMsg].setFlag(Flags.Flag.SEEN, true);
            try {
                // The boolean result is ignored; only a thrown exception counts as failure. If the
                // directory does not exist, FileOutputStream throws FileNotFoundException and the
                // message stays unread in the inbox.
                saveAttachment(msgMail[xMsg], "C:\\Users\\usuario\\Desktop\\saida\\nfe\\",setupMail.getMail());
            } catch (Exception e) {
                l_bSalvo = false;
                e.printStackTrace();
            }
            //anexos nao gravados: a mensagem volta a nao lida e fica na caixa
            if (!l_bSalvo)
                msgMail[xMsg].setFlag(Flags.Flag.SEEN, false);
          }

          //move mensagem atual para processadas
          if (l_bSalvo && destFolder != null)
              moveMessage(msgMail[xMsg], folder, destFolder);
          
            
        }    
    }  
    }
    store.close();
}

/**
 * Scans the system flags for SEEN; any exception while reading flags yields false, so such a
 * message is treated as unread and saved again.
 */
public static boolean isMessageSEEN(Message message)
{

    boolean l_bReturn = false;

    try
    {
        for (Flags.Flag flag : message.getFlags().getSystemFlags())
        {
            if (flag.equals(Flags.Flag.SEEN))
            {
                l_bReturn = true;
            }
        }

        return l_bReturn;

    } catch (Exception e)
    {

        return l_bReturn;
    }

}

  //CLASSE AUXILIAR
  protected static class NfeSetupMail { 
  
  /**
   * Fields have only getters, so loadSetupMail writes them directly.
   */
  private String host;
  private String mail;
  private String passw;
  private String protocol;
  private String install;

  public String getHost() {
      return host;
  }
  
  public String getMail() {
      return mail;
  }
  
  public String getPassw() {
      return passw;
  }
  
  public String getProtocol() {
      return protocol;
  }
  
  public String getInstall() {
      return install;
  }

}
  //Internal Class.
  private static class DefaultTrustManager implements X509TrustManager {

    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) {
    }

    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) {
    }

    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }

  /**
   * Writes the chosen attachments of message into path and returns true when the content is not
   * multipart, when the multipart has no parts, or when any part is nameless or has an xml, txt or
   * zip name; it returns false when every part is named with some other extension. Exceptions
   * escaping the body are printed and rethrown, which loadMails relies on to keep the message
   * unread.
   */
  public static boolean saveAttachment(Message message, String path, String mail) throws Exception
  {

      boolean l_bReturn = false;

      Multipart l_mMultipart = null;
      Part l_pPart = null;
      String l_sFileName = "";
      String l_sDisposition = "";
      String l_sSubject = "";
      NfeeReceiptMail.NfeSummaryDownloadFile summaryDownload = null;

      int l_iQtdXMLFile = 0;
      int l_iQtdTXTFile = 0;
      int l_iQtdPDFFile = 0;
      try
      {
          // A failing getSubject is only logged; the subject stays empty and processing continues.
          l_sSubject = message.getSubject();
      } catch (MessagingException e)
      {
          System.out.println("Error saveAttachement suject:" + e.getMessage());
      }
      System.out.println("****** suject:" + l_sSubject);
      try
      {
          System.out.println("message.getContent() :" + message.getContent().toString());
          // Non-multipart messages, such as a plain text body, save nothing and return true at the
          // end.
          if (message.getContent() instanceof Multipart)
          {
              l_mMultipart = (Multipart) message.getContent();
              System.out.println("l_mMultipart : " + "Multipart");
              System.out.println("l_mMultipart.getCount() :" + l_mMultipart.getCount());
              int l_iCont = 0;
              boolean temAnexo = false;

              for (l_iCont = 0; l_iCont < l_mMultipart.getCount(); l_iCont++)
              {
                  l_pPart = l_mMultipart.getBodyPart(l_iCont);
                  // The disposition is only logged; a part is treated as an attachment by having a
                  // file name, not by being marked attachment.
                  l_sDisposition = l_pPart.getDisposition();
                  System.out.println("l_sDisposition :" + l_sDisposition);
                  System.out.println("CONTENT-TYPE :" + l_pPart.getContentType());
                  l_sFileName = l_pPart.getFileName();
                  System.out.println("l_sFileName :" + l_sFileName);

                  System.out.println("path :" + path);

                  if ((l_sFileName != null && !l_sFileName.isEmpty()))
                  {

                      temAnexo = true;
                      // Slashes and backslashes become spaces, so the result is a single file
                      // name: a/b.xml becomes a b.xml.
                      l_sFileName = l_sFileName.replaceAll("[/\\\\]", " ");

                      // Start of the last three characters, clamped at 0 for short names: nota.XML
                      // (length 8) gives 5 and the suffix XML, which matches ignoring case; a
                      // two-character name gives 0 and is compared whole. No dot is required, so
                      // any name ending in those letters matches.
                      int l_iTamString = Math.max(l_sFileName.length() - 3, 0);

                      if (l_sFileName.substring(l_iTamString).equalsIgnoreCase("xml")
                              || l_sFileName.substring(l_iTamString).equalsIgnoreCase("txt")
                              || l_sFileName.substring(l_iTamString).equalsIgnoreCase("zip"))
                      {
                          // Parallel lists: anexos.get(i) is named by anexosName.get(i); the zip
                          // branch leaves both empty, so the loop below writes nothing for zips.
                          List<Object> anexos = new ArrayList<Object>();
                          List<String> anexosName = new ArrayList<String>();


                          if (l_sFileName.substring(l_iTamString).equalsIgnoreCase("zip")) 
                          {
                              // The zip content is cast to InputStream; content of another type
                              // makes the cast throw ClassCastException, which is rethrown and
                              // leaves the message unread.
                              InputStream is = (InputStream) l_pPart.getContent();
                              ZipInputStream zis = new ZipInputStream(is);

                              ZipEntry entry = null;
                              try
                              {
                                  // A failure reading the first entry is printed and leaves entry
                                  // null, so the zip is skipped without error.
                                  entry = zis.getNextEntry();

                              } catch (Exception e)
                              {
                                  e.printStackTrace();
                              }
                              while (entry != null)
                              {
                                  // Only non-directory entries whose names end in xml (any case)
                                  // are written; every other entry is skipped by advancing to the
                                  // next one.
                                  if (!entry.isDirectory() && entry.getName().toLowerCase().endsWith("xml"))
                                  {

                                      String fileName = entry.getName();
                                      // mantem apenas o nome do arquivo, sem os diretorios do zip
                                      if ((fileName.indexOf(File.separator) >= 0)
                                              || (fileName.indexOf('/') >= 0)
                                              || (fileName.indexOf('\\') >= 0))
                                      {

                                          // Keeps the text after the last separator of each kind
                                          // in turn: dir/sub/n.xml becomes n.xml, and lastIndexOf
                                          // returning -1 leaves the name unchanged.
                                          fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);

                                          fileName = fileName.substring(fileName.lastIndexOf('/') + 1);

                                          fileName = fileName.substring(fileName.lastIndexOf('\\') + 1);
                                      }

                                      // Bytes are written as chars through an ISO-8859-1 writer,
                                      // which maps each value 0 to 255 back to the same byte, so
                                      // the file matches the zip entry exactly.
                                      OutputStreamWriter buffOut = new OutputStreamWriter(
                                          new FileOutputStream(path + File.separator + fileName), "ISO-8859-1");

                                      byte[] data = new byte[2048];
                                      int count;

                                      System.out.println("Filename: " + fileName);
                                      try
                                      {
                                          // Reads one byte per call into data[0]; count only
                                          // detects the end of the entry.
                                          while ((count = zis.read(data, 0, 1)) != -1)
                                          {
                                              // & 0xFF turns the signed byte into 0..255; without
                                              // it a byte of -1 would be written as char 65535,
                                              // which ISO-8859-1 cannot encode, so the writer
                                              // would substitute a replacement byte.
                                              buffOut.write(data[0] & 0xFF);
                                          }
                                      } finally
                                      {
                                          buffOut.close();
                                      }
                                      try
                                      {
                                          // Any error while advancing ends the loop instead of
                                          // retrying the same entry.
                                          entry = zis.getNextEntry();
                                      } catch (Exception e)
                                      {
                                          e.printStackTrace();
                                          entry = null;
                                      }
                                  } else
                                  {
                                      try
                                      {
                                          entry = zis.getNextEntry();
                                      } catch (Exception e)
                                      {
                                          entry = null;
                                          e.printStackTrace();
                                      }
                                  }

                              }
                              // Closing the ZipInputStream also closes the part's stream it wraps.
                              zis.closeEntry();
                              zis.close();
                          } else
                          {
                              // Non-zip parts are kept with their cleaned name; content is a
                              // String for text parts, or may be an InputStream for other parts.
                              anexos.add(l_pPart.getContent());
                              anexosName.add(l_sFileName);
                          }

                          l_bReturn = true;
                          FileOutputStream fileOutputStream = null;
                          int aux = -1;
                          for (Object obj : anexos)
                          {
                              aux++;
                              // Stream content is copied byte by byte to path/name unchanged.
                              if (obj instanceof InputStream)
                              {
                                  fileOutputStream = new FileOutputStream(path + "/" + anexosName.get(aux));
                                  l_iQtdPDFFile++;
                                  InputStream is = (InputStream) obj;
                                  int ch = -1;
                                  while ((ch = is.read()) != -1)
                                  {
                                      fileOutputStream.write(ch);
                                  }

                              } else if (obj instanceof String)
                              {
                                  // l_sFileName is the current part's name, the same as the single
                                  // entry in anexosName here.
                                  if (l_sFileName.substring(l_iTamString).equalsIgnoreCase("xml"))
                                  {
                                      l_iQtdXMLFile++;
                                  } else if (l_sFileName.substring(l_iTamString).equalsIgnoreCase("txt"))
                                  {
                                      l_iQtdTXTFile++;
                                  }
                                  // The String is wrapped in a new body part that carries the
                                  // source charset, defaulting to us-ascii, so getInputStream
                                  // encodes it in that charset; the ISO-8859-1 writer then passes
                                  // those bytes through unchanged.
                                  BodyPart messageBodyPart = new MimeBodyPart();
                                  messageBodyPart.setHeader("Content-Type", "text/plain");
                                  System.out.println("======");
                                  System.out.println("path+File.separator+l_sFileName=" + path + File.separator + l_sFileName);
                                  String l_sCharset = new ContentType(l_pPart.getContentType()).getParameter("charset");
                                  messageBodyPart.setContent(l_pPart.getContent(), "text/plain; charset=" + (l_sCharset != null ? l_sCharset : "us-ascii"));
                                  InputStream is = messageBodyPart.getInputStream();

                                  OutputStreamWriter buffOut = new OutputStreamWriter(
                                      new FileOutputStream(path + File.separator + l_sFileName), "ISO-8859-1");
                                  int fByte;

                                  BufferedInputStream bis = new BufferedInputStream(is);
                                  while ((fByte = bis.read()) != -1)
                                  {
                                      buffOut.write(fByte);
                                  }
                                  bis.close();
                                  buffOut.close();
                              }

                              // Only the stream branch sets this; the text branch closes its own
                              // writer.
                              if (fileOutputStream != null)
                              {
                                  fileOutputStream.close();
                              }
                          }
                      }

                  }else // parte sem nome de arquivo: pode conter um multipart aninhado
                  {

                      // Any nameless part counts as handled, including a plain body, so the method
                      // returns true even when nothing is written.
                      temAnexo = true;
                      l_bReturn = true;

                      System.out.println("*** MIME ***");

                      try
                      {
                          // Probe read; if the content cannot be read, for example because the
                          // folder closed, this part is skipped and the next part is tried.
                          l_pPart.getContent();
                      } catch (Exception e)
                      {
                          System.out.println("*** FOLDER CLOSED ***");
                          continue;
                      }
                      // Only a nested MimeMultipart is searched, one level deep; a nameless part
                      // with other content writes nothing.
                      if(l_pPart.getContent() instanceof MimeMultipart){
                          MimeMultipart obj = (MimeMultipart)l_pPart.getContent();
                          for (int j=0; j<obj.getCount(); j++) {
                              String mimeFileName = obj.getBodyPart(j).getFileName(); 
                              if (mimeFileName != null)
                              {
                                  // mantem apenas o nome do arquivo, sem diretorios
                                  mimeFileName = mimeFileName.substring(mimeFileName.lastIndexOf('/') + 1);
                                  mimeFileName = mimeFileName.substring(mimeFileName.lastIndexOf('\\') + 1);
                              }
                              BodyPart mimeBodyPart = obj.getBodyPart(j);
                              System.out.println("l_sFileName :" + mimeFileName);
                              System.out.println("path :" + path);
                              // Here only xml and txt names are saved, copied raw from
                              // getInputStream; zips nested this way are not extracted.
                              if ((mimeFileName != null && (mimeFileName.toLowerCase().endsWith("xml")||mimeFileName.toLowerCase().endsWith("txt")))) {
                                  l_bReturn = true;
                                  FileOutputStream fileOutputStream = null;

                                  fileOutputStream = new FileOutputStream(path + "/" + mimeFileName);
                                  l_iQtdPDFFile++;
                                  InputStream is = mimeBodyPart.getInputStream();
                                  int ch = -1;
                                  while ((ch = is.read()) != -1)
                                  {
                                      fileOutputStream.write(ch);
                                  }

                                  if (fileOutputStream != null)
                                  {
                                      fileOutputStream.close();
                                  }

                                  // Makes the file readable by every user, not only the owner,
                                  // because ownerOnly is false.
                                  new File(path + "/" + mimeFileName).setReadable(true, false);
                              } 
                          } 

                      }
                  }
              }
              // temAnexo is false only when the multipart has no parts.
              if (temAnexo)
              {
                  return l_bReturn;
              } else
              {
                  return true;
              }

          }
          return true;
      } catch (Exception ex) {
          ex.printStackTrace();
          throw ex;
      }

  }

  /**
   * Returns the processadas folder, trying it first at the store's top level and, if creating it
   * there fails, under the inbox. It returns null when neither exists or an error occurs. A folder
   * newly created under the inbox is also subscribed.
   */
  public static Folder getFolderBackup(Store store, Folder inbox){

     Folder folder = null, newFolder = null;
     boolean l_bCreatedFolder = false;
     String l_sFolderNameProcess = "processadas";

     if((null != l_sFolderNameProcess) && !l_sFolderNameProcess.equals("")){
       try{

         newFolder = store.getFolder(l_sFolderNameProcess);
         if(!newFolder.exists()){
            l_bCreatedFolder = newFolder.create(Folder.HOLDS_MESSAGES);
                if(!l_bCreatedFolder){
                    newFolder = inbox.getFolder(l_sFolderNameProcess);
                    if(!newFolder.exists()){
                        l_bCreatedFolder = newFolder.create(Folder.HOLDS_MESSAGES);
                        if(l_bCreatedFolder)
                            newFolder.setSubscribed(true);
                    }
                }
            }

            if(newFolder.exists())
                folder = newFolder;
        }catch(Exception ex){
        ex.printStackTrace();
        }
       try{
           if(!folder.exists())
               store.getDefaultFolder().list("*");
        }catch(Exception ex){
        ex.printStackTrace();
       }
     }

    return folder;
  }

  /**
   * Copies msg to destFolder, then flags it DELETED and expunges. A failed copy throws before the
   * flag is set, so the original stays in the source folder. Errors are only printed, so loadMails
   * continues with the next message.
   */
  public static void moveMessage(
  Message msg,
  Folder sourceFolder,
  Folder destFolder) {
  Message[] msgCopyTo = new Message[1];
  msgCopyTo[0] = msg;
  try {
    sourceFolder.copyMessages(msgCopyTo, destFolder);
    msg.setFlag(Flags.Flag.DELETED, true);
	  // expunge removes every message flagged DELETED in sourceFolder, not just msg.
	  sourceFolder.expunge();
  } catch (FolderNotFoundException fm) {
    fm.printStackTrace();
  } catch (MessagingException me) {
    me.printStackTrace();
  }
}
}
