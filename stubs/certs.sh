#!/bin/sh
# Certificates for a run against the SEFAZ stand-in (standin.sefaz.SefazServer), made with the JDK's keytool only:
#   server.p12   the server's key (CN=localhost, SAN dns:localhost + ip:127.0.0.1), PKCS12, password changeit
#   empresa.pfx  the company's A1 certificate (PKCS#12, RSA 2048) with the given password (default 123456)
#   cacerts      trusts the server certificate (JKS, password changeit) - the client's FILE_CACERTS
#   server-trust.p12  the server's trust store holding the company certificate (PKCS12, password changeit)
#   server.cer, empresa.cer  the two certificates (DER)
# Usage: certs.sh <dir> [password]      (env CNPJ sets the CNPJ in the company's CN, default 11222333000181)
set -e
[ -n "$1" ] || { echo "usage: $0 <dir> [password]" >&2; exit 2; }
DIR=$1
PASS=${2:-123456}
CNPJ=${CNPJ:-11222333000181}
KT=keytool
[ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/keytool" ] && KT="$JAVA_HOME/bin/keytool"

mkdir -p "$DIR"
cd "$DIR"
rm -f server.p12 empresa.pfx cacerts server-trust.p12 server.cer empresa.cer

"$KT" -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=localhost, OU=SEFAZ stand-in, O=NFEE, C=BR" -ext "SAN=dns:localhost,ip:127.0.0.1" \
  -storetype PKCS12 -keystore server.p12 -storepass changeit -keypass changeit
"$KT" -exportcert -noprompt -alias server -keystore server.p12 -storepass changeit -file server.cer

"$KT" -genkeypair -noprompt -alias empresa -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=EMPRESA TESTE LTDA:$CNPJ, OU=Certificado PJ A1, O=ICP-Brasil, C=BR" \
  -storetype PKCS12 -keystore empresa.pfx -storepass "$PASS" -keypass "$PASS"
"$KT" -exportcert -noprompt -alias empresa -keystore empresa.pfx -storepass "$PASS" -file empresa.cer

"$KT" -importcert -noprompt -alias sefaz-standin -file server.cer \
  -storetype JKS -keystore cacerts -storepass changeit
"$KT" -importcert -noprompt -alias empresa -file empresa.cer \
  -storetype PKCS12 -keystore server-trust.p12 -storepass changeit

echo "certificates in $DIR: server.p12 empresa.pfx (password $PASS) cacerts server-trust.p12"
