-- NFEE: tabelas e sequencias proprias do projeto (Oracle DDL; o stand-in H2 em modo Oracle executa o mesmo
-- arquivo ao criar o banco). Criar no esquema dono das tabelas NFEE; APPS enxerga nfee_control_nsu por sinonimo.

-- Certificado, proxy e manifesto por empresa (CNPJ). senha_certificado passa por nfee_toolkit_pk.f_decrypt_cert.
CREATE TABLE nfee_config_properties (
  cnpj_empresa       VARCHAR2(14) NOT NULL,
  uf                 VARCHAR2(2),
  dir_certificado    VARCHAR2(500),
  file_certificado   VARCHAR2(240),
  senha_certificado  VARCHAR2(240),
  file_cacerts       VARCHAR2(500),
  proxy_ver          VARCHAR2(10),
  proxy_url          VARCHAR2(240),
  proxy_port         VARCHAR2(10),
  proxy_user         VARCHAR2(100),
  proxy_pass         VARCHAR2(100),
  status             VARCHAR2(30),
  data_validade      DATE,
  flg_usa_manifesto  VARCHAR2(1)
);

-- Enderecos dos servicos SEFAZ por tipo (DIST, DIST_C, NRE, ...) e estado (codigo IBGE; 91 = ambiente nacional).
CREATE TABLE nfee_url_estado (
  tp_doc  VARCHAR2(10) NOT NULL,
  estado  VARCHAR2(2)  NOT NULL,
  url     VARCHAR2(500) NOT NULL,
  ordem   NUMBER
);

CREATE TABLE nfee_setup_install (
  nfee_setup_install_id  NUMBER PRIMARY KEY,
  name                   VARCHAR2(100),
  path_xml_received      VARCHAR2(500)
);

-- NSUs ja lidos da distribuicao DF-e, por entidade fiscal (CLL_F189_FISCAL_ENTITIES_ALL.entity_id) e tipo.
CREATE TABLE nfee_control_nsu (
  entity_id          NUMBER,
  nsu                NUMBER(15) NOT NULL,
  tp_doc             VARCHAR2(10) NOT NULL,
  creation_date      DATE,
  created_by         NUMBER,
  last_update_date   DATE,
  last_updated_by    NUMBER,
  last_update_login  NUMBER,
  CONSTRAINT nfee_control_nsu_u1 UNIQUE (entity_id, nsu, tp_doc)
);

CREATE SYNONYM apps.nfee_control_nsu FOR nfee_control_nsu;

-- Retornos da SEFAZ por chave e origem (VALIDA_SEFAZ, CIENCIA, CONFIRMOPER, DOWN_XML, CIOP, DOC_NOT_FOUND, ...).
CREATE TABLE nfee_retorno_consulta (
  id_ret        NUMBER PRIMARY KEY,
  date_created  DATE,
  status_ret    NUMBER,
  motivo_ret    VARCHAR2(4000),
  source        VARCHAR2(30),
  xml_ret       CLOB,
  chave         VARCHAR2(44),
  nsu           NUMBER(15),
  cnpj          VARCHAR2(14)
);

CREATE INDEX nfee_retorno_consulta_n1 ON nfee_retorno_consulta (chave, source);

-- As duas sequencias alimentam id_ret (DistribuicaoNfe usa nfee_ret_cons_s, AcessoDB nfee_retorno_consulta_s):
-- impares e pares, para nunca repetirem.
CREATE SEQUENCE nfee_ret_cons_s START WITH 1 INCREMENT BY 2;

CREATE SEQUENCE nfee_retorno_consulta_s START WITH 2 INCREMENT BY 2;

CREATE TABLE nfee_log_email (
  message            VARCHAR2(4000),
  creation_date      DATE,
  created_by         NUMBER,
  last_update_date   DATE,
  last_updated_by    NUMBER,
  last_update_login  NUMBER
);
