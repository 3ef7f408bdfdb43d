/*
 * Serializable holder for one company's certificate, proxy and registration settings, with a
 * getter and setter for each instance field and no logic of its own.
 * ConfiguracaoDao.getConfiguracao fills only the ten certificate and proxy fields. After that
 * call, idConfig, cnpjEmpresa, the address, date and email fields and the rest stay null unless
 * other code sets them. Values are stored as given, as Strings or wrapper types, with no
 * validation or parsing, so a null or non-numeric proxy port reaches callers unchanged.
 */
package xxsn.oracle.apps.xxsn.modelagem;

import java.io.Serializable;

import oracle.sql.BLOB;

public class Configuracao implements Serializable {
	/**
	 * Fixed at 1. Changing it makes instances serialized earlier fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Wrapper types let idConfig, idCertificado, orgId and diasAviso hold null when unset, which
	 * an int could not.
	 */
	private Integer idConfig;
	private String dirCertificado;
	private String fileCertificado;
	private String caminhoDoCertificadoDoCliente;  // Diretorio + arquivo do certificado
	private String senhaDoCertificadoDoCliente;	   // Senha do certificado
	/**
	 * Only the file name from file_cacerts; the DAO joins no directory to it.
	 */
	private String arquivoCacertsGeradoParaCadaEstado;
	/**
	 * Holds the proxy_ver column text as read; nothing in this class interprets it.
	 */
	private String proxyVerificar;
	private String proxyPort;
	private String proxyUrl;
	private String proxyUser;
	private String proxyPassword;
	private String cnpjEmpresa;
	private Integer idCertificado;
	/**
	 * Dates are kept as text, so their format and ordering depend on whoever sets them.
	 */
	private String dataAtivacao;
	private String dataValidade;
	private String empresaCertificadora;
	private String serie;
	private String status;
	private String cidade;
	private String uf;
	private String cep;
	private String email;
	private Integer orgId;
	private Integer diasAviso;
	/**
	 * Typed with the Oracle driver's BLOB class, so this class needs the Oracle JDBC driver on the
	 * classpath to load.
	 */
	private BLOB fileData;

	public Configuracao() {
	}

	/**
	 * Sets only the certificate path, password, cacerts file and three proxy values. Proxy user
	 * and password, the directory and file parts, and all other fields stay null.
	 */
	public Configuracao(String caminhoDoCertificadoDoCliente, String senhaDoCertificadoDoCliente,
			String arquivoCacertsGeradoParaCadaEstado, String proxyVerificar, String proxyPort, String proxyUrl) {
		super();
		this.caminhoDoCertificadoDoCliente = caminhoDoCertificadoDoCliente;
		this.senhaDoCertificadoDoCliente = senhaDoCertificadoDoCliente;
		this.arquivoCacertsGeradoParaCadaEstado = arquivoCacertsGeradoParaCadaEstado;
		this.proxyVerificar = proxyVerificar;
		this.proxyPort = proxyPort;
		this.proxyUrl = proxyUrl;
	}

	public Integer getIdConfig() {
		return idConfig;
	}

	public void setIdConfig(Integer idConfig) {
		this.idConfig = idConfig;
	}

	public String getCaminhoDoCertificadoDoCliente() {
		return caminhoDoCertificadoDoCliente;
	}

	/**
	 * Not kept in step with dirCertificado or fileCertificado; the DAO sets all three separately.
	 */
	public void setCaminhoDoCertificadoDoCliente(String caminhoDoCertificadoDoCliente) {
		this.caminhoDoCertificadoDoCliente = caminhoDoCertificadoDoCliente;
	}

	public String getSenhaDoCertificadoDoCliente() {
		return senhaDoCertificadoDoCliente;
	}

	public void setSenhaDoCertificadoDoCliente(String senhaDoCertificadoDoCliente) {
		this.senhaDoCertificadoDoCliente = senhaDoCertificadoDoCliente;
	}

	public String getArquivoCacertsGeradoParaCadaEstado() {
		return arquivoCacertsGeradoParaCadaEstado;
	}

	public void setArquivoCacertsGeradoParaCadaEstado(String arquivoCacertsGeradoParaCadaEstado) {
		this.arquivoCacertsGeradoParaCadaEstado = arquivoCacertsGeradoParaCadaEstado;
	}

	public String getProxyVerificar() {
		return proxyVerificar;
	}

	public void setProxyVerificar(String proxyVerificar) {
		this.proxyVerificar = proxyVerificar;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUrl() {
		return proxyUrl;
	}

	public void setProxyUrl(String proxyUrl) {
		this.proxyUrl = proxyUrl;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	/**
	 * Static accessor for the serialization constant, not a bean property of instances.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getCnpjEmpresa() {
		return cnpjEmpresa;
	}

	public void setCnpjEmpresa(String cnpjEmpresa) {
		this.cnpjEmpresa = cnpjEmpresa;
	}

	public Integer getIdCertificado() {
		return idCertificado;
	}

	public void setIdCertificado(Integer idCertificado) {
		this.idCertificado = idCertificado;
	}

	public String getDataAtivacao() {
		return dataAtivacao;
	}

	public void setDataAtivacao(String dataAtivacao) {
		this.dataAtivacao = dataAtivacao;
	}

	public String getDataValidade() {
		return dataValidade;
	}

	public void setDataValidade(String dataValidade) {
		this.dataValidade = dataValidade;
	}

	public String getEmpresaCertificadora() {
		return empresaCertificadora;
	}

	public void setEmpresaCertificadora(String empresaCertificadora) {
		this.empresaCertificadora = empresaCertificadora;
	}

	public String getSerie() {
		return serie;
	}

	public void setSerie(String serie) {
		this.serie = serie;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCidade() {
		return cidade;
	}

	public void setCidade(String cidade) {
		this.cidade = cidade;
	}

	public String getUf() {
		return uf;
	}

	public void setUf(String uf) {
		this.uf = uf;
	}

	public String getCep() {
		return cep;
	}

	public void setCep(String cep) {
		this.cep = cep;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Integer getOrgId() {
		return orgId;
	}

	public void setOrgId(Integer orgId) {
		this.orgId = orgId;
	}

	public Integer getDiasAviso() {
		return diasAviso;
	}

	public void setDiasAviso(Integer diasAviso) {
		this.diasAviso = diasAviso;
	}

	public String getDirCertificado() {
		return dirCertificado;
	}

	public void setDirCertificado(String dirCertificado) {
		this.dirCertificado = dirCertificado;
	}

	public String getFileCertificado() {
		return fileCertificado;
	}

	public void setFileCertificado(String fileCertificado) {
		this.fileCertificado = fileCertificado;
	}

	public BLOB getFileData() {
		return fileData;
	}

	/**
	 * Stores the reference as given, so the caller and this bean share the same BLOB object.
	 */
	public void setFileData(BLOB fileData) {
		this.fileData = fileData;
	}

}
