/*
 * Drives the NfeeReceiptMail program and the testes.Teste class against an in-process GreenMail
 * server. The tests check which attachments land on disk, how they are named, the per-message
 * summary lines, and where each message ends up. Before each test GreenMail starts SMTP, IMAP,
 * POP3 and IMAPS on dynamic ports and creates the account, and after each test it is stopped.
 * Tests seed the mail setup rows through conta, send messages built by mensagem, anexo, aninhado
 * and zip over SMTP, and run the program through rodar, which passes the dynamic ports as JVM
 * properties. They then inspect the local folder and the GreenMail folders through pasta.
 */
package xxsn.oracle.apps.xxsn.nfe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import xxsn.Ambiente;

/** NfeeReceiptMail e a verificacao de caixa do autor, testes.Teste, contra o GreenMail local. */
public class NfeeReceiptMailTest {

    static final String PROGRAMA = "xxsn.oracle.apps.xxsn.nfe.NfeeReceiptMail";
    static final String CONTA = "nfe@local.test";
    /**
     * Contains non-ASCII text, and saved files are compared to these exact bytes.
     */
    static final byte[] NFE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><nfeProc><xMun>São Paulo</xMun></nfeProc>"
        .getBytes(StandardCharsets.UTF_8);
    /**
     * The non-ASCII text checks that a text attachment is written exactly as received.
     */
    static final byte[] OBS = "Observação: São Paulo".getBytes(StandardCharsets.UTF_8);

    GreenMail mail;
    GreenMailUser usuario;
    Ambiente amb;
    File pasta;

    @Before
    public void inicio() throws Exception {
        // dynamicPort moves each service off its fixed test port, so the real ports must be read
        // back from mail.
        ServerSetup[] servidores = ServerSetup.dynamicPort(new ServerSetup[] {
            ServerSetupTest.SMTP, ServerSetupTest.IMAP, ServerSetupTest.POP3, ServerSetupTest.IMAPS});
        for (ServerSetup s : servidores) {
            // Startup may take up to 30 seconds per server.
            s.setServerStartupTimeout(30000);
        }
        mail = new GreenMail(servidores);
        mail.start();
        // pasta() and mensagem() both act on this user, which one test later replaces.
        usuario = mail.setUser(CONTA, CONTA, "senha");
        amb = new Ambiente();
        pasta = new File(amb.dir, "recebidos");
        pasta.mkdirs();
    }

    @After
    public void fim() {
        mail.stop();
    }

    @Test
    public void semContaDeEmailCadastradaTerminaNormalSemLerCaixa() throws Exception {
        // With no lookup rows configured, the run ends normally without connecting to the mailbox.
        Ambiente.Resultado r = amb.run(PROGRAMA);
        assertEquals(r.toString(), 0, r.status);
        assertTrue(r.log, r.log.contains("Nenhuma conta de email cadastrado para extrair XML!!"));
    }

    @Test
    public void imapSalvaXmlTxtEXmlDoZipMoveParaPastaProcessadaESoLeNaoLidas() throws Exception {
        conta("imap");
        // Spaces and accents are expected to be stripped from attachment names, turning Nota
        // Fiscal ção.xml into NotaFiscalcao.xml.
        enviar("NF-e 1001", anexo("Nota Fiscal ção.xml", "application/xml", NFE),
               anexo("Observação.txt", "text/plain", "chave 35190000000000000000550010000010011000010010".getBytes()));
        // From the zip, only the xml entries are expected on disk, and the entry under pasta/ is
        // saved without its folder. The pdf is ignored.
        enviar("Lote zip", anexo("lote notas.zip", "application/zip",
                                 zip("nfe-a.xml", "<nfeProc>a</nfeProc>".getBytes(), "pasta/nfe-b.xml", NFE,
                                     "danfe.pdf", new byte[] {1, 2})));
        // A PDF-only message saves nothing and is still expected to be moved.
        enviar("Somente DANFE", anexo("danfe.pdf", "application/pdf", new byte[] {'%', 'P', 'D', 'F'}));

        Ambiente.Resultado r = rodar();
        assertEquals(r.toString(), 0, r.status);
        // TreeSet makes the comparison independent of directory listing order.
        assertEquals(new TreeSet<String>(Arrays.asList("NotaFiscalcao.xml", "Observacao.txt", "nfe-a.xml", "nfe-b.xml")),
                     new TreeSet<String>(Arrays.asList(pasta.list())));
        assertArrayEquals(NFE, Files.readAllBytes(new File(pasta, "NotaFiscalcao.xml").toPath()));
        assertArrayEquals(NFE, Files.readAllBytes(new File(pasta, "nfe-b.xml").toPath()));
        assertTrue(r.out, r.out.contains(linha("NF-e 1001", 1, 1)));
        assertTrue(r.out, r.out.contains(linha("Lote zip", 2, 0)));
        assertTrue(r.out, r.out.contains(linha("Somente DANFE", 0, 0)));
        assertEquals(0, pasta("INBOX").getMessageCount());
        // All three messages are moved from INBOX to the folder named by DIR_MAIL_PROCESS.
        assertEquals(3, pasta("processadas").getMessageCount());

        // mensagem ja lida na caixa: nao e importada, a segunda execucao nao acha nada nao lido
        MimeMessage lida = mensagem("Ja lida", anexo("lida.xml", "application/xml", NFE));
        // The message is appended straight into the store with SEEN already set, bypassing SMTP.
        pasta("INBOX").appendMessage(lida, new Flags(Flags.Flag.SEEN), new java.util.Date());
        r = rodar();
        assertEquals(r.toString(), 0, r.status);
        assertTrue(r.out, r.out.contains("Nenhum email nao lido disponivel para processar!!"));
        assertFalse(new File(pasta, "lida.xml").exists());
        // The already-read message is also moved, although nothing from it is saved.
        assertEquals(4, pasta("processadas").getMessageCount());
    }

    /** Anexo aninhado com pasta no nome fica na pasta de recebidos; texto com acento gravado como veio; sem escrita para outros. */
    @Test
    public void imapAnexoAninhadoTextoComAcentoEPermissao() throws Exception {
        conta("imap");
        // The attachment sits inside an unnamed multipart and its name includes notas/. It is
        // expected as nfe-5005.xml directly in the received folder.
        enviar("NF-e 5005", aninhado(anexo("notas/nfe-5005.xml", "application/xml", NFE)),
               anexo("obs.txt", "text/plain; charset=UTF-8", OBS));
        Ambiente.Resultado r = rodar();
        assertEquals(r.toString(), 0, r.status);
        assertArrayEquals(NFE, Files.readAllBytes(new File(pasta, "nfe-5005.xml").toPath()));
        assertArrayEquals(OBS, Files.readAllBytes(new File(pasta, "obs.txt").toPath()));
        // No saved file may be writable by others.
        for (File f : pasta.listFiles()) {
            assertFalse(f.getName(), Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        }
        assertEquals(1, pasta("processadas").getMessageCount());
    }

    @Test
    public void pop3SalvaOsAnexosEDeixaAMensagemNoServidor() throws Exception {
        conta("pop3");
        enviar("NF-e 2002", anexo("nfe-2002.xml", "application/xml", NFE));
        Ambiente.Resultado r = rodar();
        assertEquals(r.toString(), 0, r.status);
        assertArrayEquals(NFE, Files.readAllBytes(new File(pasta, "nfe-2002.xml").toPath()));
        assertTrue(r.out, r.out.contains(linha("NF-e 2002", 1, 0)));
        // With POP3 the message is expected to remain in INBOX after its attachments are saved.
        assertEquals(1, pasta("INBOX").getMessageCount());
    }

    /**
     * testes.Teste sem mudanca: host do autor mapeado para o loopback, porta e confianca IMAPS por propriedade.
     * Sem a pasta de saida nada e gravado e a mensagem fica nao lida na caixa; com a pasta, a execucao seguinte grava.
     */
    @Test
    public void testeLeCaixaImapsSalvaAnexosNaPastaFixaEMoveParaProcessadas() throws Exception {
        // Replaces usuario, so mensagem() addresses this account and pasta() reads its folders.
        usuario = mail.setUser("teste@mail.example", "teste@mail.example", "<password>");
        enviar("NF-e 3003", anexo("nfe-3003.xml", "application/xml", NFE),
               anexo("lote.zip", "application/zip", zip("sub/nfe-3004.xml", NFE)),
               aninhado(anexo("notas/nfe-3005.xml", "application/xml", NFE)),
               anexo("obs.txt", "text/plain; charset=UTF-8", OBS));
        File hosts = new File(amb.dir, "hosts");
        // Maps the host name testes.Teste connects to onto loopback. teste() passes this file
        // through jdk.net.hosts.file.
        Files.write(hosts.toPath(), "127.0.0.1 outlook.office365.com localhost\n".getBytes());
        // On POSIX systems backslashes are ordinary file-name characters, so this is a single
        // directory name under amb.dir. It is not created yet.
        File saida = new File(amb.dir, "C:\\Users\\usuario\\Desktop\\saida\\nfe\\");
        // The first run has no output folder, so the message must stay unread in INBOX.
        teste(hosts);
        assertEquals(1, pasta("INBOX").getMessageCount());
        assertFalse(pasta("INBOX").getMessages().get(0).getFlags().contains(Flags.Flag.SEEN));
        assertEquals(0, pasta("processadas").getMessageCount());

        // Once the folder exists, the second run saves all four files and moves the message.
        saida.mkdirs();
        teste(hosts);
        assertArrayEquals(NFE, Files.readAllBytes(new File(saida, "nfe-3003.xml").toPath()));
        assertArrayEquals(NFE, Files.readAllBytes(new File(saida, "nfe-3004.xml").toPath()));
        assertArrayEquals(NFE, Files.readAllBytes(new File(saida, "nfe-3005.xml").toPath()));
        assertArrayEquals(OBS, Files.readAllBytes(new File(saida, "obs.txt").toPath()));
        assertEquals(0, pasta("INBOX").getMessageCount());
        assertEquals(1, pasta("processadas").getMessageCount());
    }

    /** Roda testes.Teste numa JVM com o host do autor no loopback. */
    void teste(File hosts) throws Exception {
        // Starts a separate JVM with the current classpath, the hosts file, the dynamic IMAPS
        // port, and trust for any IMAPS certificate.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
            "-Djdk.net.hosts.file=" + hosts, "-Dmail.imaps.port=" + mail.getImaps().getPort(),
            "-Dmail.imaps.ssl.trust=*", "xxsn.oracle.apps.xxsn.nfe.testes.Teste"));
        File saidaJvm = new File(amb.dir, "teste.txt");
        // The working directory is amb.dir, and combined stdout and stderr go to teste.txt.
        Process p = new ProcessBuilder(cmd).directory(amb.dir).redirectErrorStream(true).redirectOutput(saidaJvm).start();
        // waitFor returns false if the child has not exited within two minutes.
        assertTrue(p.waitFor(2, TimeUnit.MINUTES));
        // On failure, the child's output becomes the assertion message.
        assertEquals(Ambiente.ler(saidaJvm), 0, p.exitValue());
    }

    /** Uma conta (tag MAIL1) no protocolo dado, os parametros sem tag e a instalacao com a pasta de recebidos. */
    void conta(String protocolo) throws Exception {
        // Account rows carry tag MAIL1. INSTALL_1 holds LOCAL, which matches the install row name
        // inserted below.
        String[][] linhas = {{"HOST_1", "127.0.0.1"}, {"MAIL_1", CONTA}, {"PASSW_1", "senha"}, {"PROTOCOL_1", protocolo},
                             {"INSTALL_1", "LOCAL"}};
        for (String[] l : linhas) {
            amb.sql("INSERT INTO fnd_lookup_values (lookup_type, lookup_code, meaning, description, tag) VALUES "
                    + "('NFEE_SETUP_MAIL', '" + l[0] + "', '" + l[0] + "', '" + l[1] + "', 'MAIL1')");
        }
        // The untagged rows name the folder messages move to and set NUMTENCONN to 1.
        amb.sql("INSERT INTO fnd_lookup_values (lookup_type, lookup_code, meaning, description) VALUES "
                + "('NFEE_SETUP_MAIL', 'DIR_MAIL_PROCESS', 'DIR_MAIL_PROCESS', 'processadas')",
                "INSERT INTO fnd_lookup_values (lookup_type, lookup_code, meaning, description) VALUES "
                + "('NFEE_SETUP_MAIL', 'NUMTENCONN', 'NUMTENCONN', '1')",
                "INSERT INTO nfee_setup_install (nfee_setup_install_id, name, path_xml_received) VALUES (1, 'LOCAL', '"
                + pasta + "')");
    }

    Ambiente.Resultado rodar() throws Exception {
        // The dynamic IMAP and POP3 ports must be given as JVM properties because the program is
        // not told them otherwise.
        return amb.run(Collections.<String, String>emptyMap(), Arrays.asList(
            "-Dmail.imap.port=" + mail.getImap().getPort(), "-Dmail.pop3.port=" + mail.getPop3().getPort()), PROGRAMA);
    }

    /** Linha do resumo no arquivo de saida: conta, assunto, qtde XML, qtde TXT, total. */
    static String linha(String assunto, int xml, int txt) {
        // Pads fields to widths 40, 87, 10, 10 and 10. For example, linha("Lote zip", 2, 0) prints
        // the account, the subject, then 2, 0 and the total 2.
        return String.format("%-40s%-87s%-10s%-10s%-10s", CONTA, assunto, xml, txt, xml + txt);
    }

    MailFolder pasta(String nome) throws Exception {
        // Reads the user's folder by name from GreenMail's IMAP store, where the tests check
        // message counts and flags.
        return mail.getManagers().getImapHostManager().getFolder(usuario, nome, true);
    }

    static MimeBodyPart anexo(String nome, String tipo, byte[] conteudo) throws Exception {
        MimeBodyPart p = new MimeBodyPart();
        // The content type comes from tipo, and the name and attachment disposition make the
        // program see a file.
        p.setDataHandler(new javax.activation.DataHandler(new ByteArrayDataSource(conteudo, tipo)));
        p.setFileName(nome);
        p.setDisposition(MimeBodyPart.ATTACHMENT);
        return p;
    }

    /** Parte sem nome com um multipart dentro. */
    static MimeBodyPart aninhado(MimeBodyPart... partes) throws Exception {
        // The wrapper part gets no file name, so only the inner parts carry names.
        MimeMultipart mp = new MimeMultipart();
        for (MimeBodyPart p : partes) {
            mp.addBodyPart(p);
        }
        MimeBodyPart b = new MimeBodyPart();
        b.setContent(mp);
        return b;
    }

    MimeMessage mensagem(String assunto, MimeBodyPart... anexos) throws Exception {
        // The session comes from GreenMail's SMTP setup, so Transport.send delivers to the local
        // server.
        MimeMessage m = new MimeMessage(GreenMailUtil.getSession(mail.getSmtp().getServerSetup()));
        m.setFrom(new InternetAddress("fornecedor@local.test"));
        m.setRecipient(Message.RecipientType.TO, new InternetAddress(usuario.getEmail()));
        m.setSubject(assunto);
        MimeMultipart mp = new MimeMultipart();
        // A plain text body part comes first, and the attachments follow it.
        MimeBodyPart texto = new MimeBodyPart();
        texto.setText("Segue a nota.");
        mp.addBodyPart(texto);
        for (MimeBodyPart a : anexos) {
            mp.addBodyPart(a);
        }
        m.setContent(mp);
        return m;
    }

    /** Envia pelo SMTP do GreenMail. */
    void enviar(String assunto, MimeBodyPart... anexos) throws Exception {
        Transport.send(mensagem(assunto, anexos));
    }

    /** Zip com pares nome/conteudo. */
    static byte[] zip(Object... nomeConteudo) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Closing the ZipOutputStream finishes the archive before toByteArray reads it.
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            // Arguments must alternate between an entry name (String) and its content (byte[]).
            for (int i = 0; i < nomeConteudo.length; i += 2) {
                z.putNextEntry(new ZipEntry((String) nomeConteudo[i]));
                z.write((byte[]) nomeConteudo[i + 1]);
            }
        }
        return b.toByteArray();
    }
}
