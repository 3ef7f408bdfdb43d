#!/bin/sh
# Stand-in do NFEE_EXEC_JAVA_VAL_SH.sh do EBS. O script real sobe o programa Java de validacao
# SEFAZ, que nao esta neste repositorio. Este imprime cada argumento recebido como linha de log e,
# depois de <<START_REPORT>>, uma linha <<REPORT>> para cada linha do arquivo indicado na variavel
# NFEE_VAL_REPORT (campos separados por ';', no layout do relatorio pedido: VAL/VALCLL, NRE ou NMD).
i=0
for arg in "$@"; do
  echo "Argumento[$i]: $arg"
  i=$((i + 1))
done
echo "<<START_REPORT>>"
if [ -n "$NFEE_VAL_REPORT" ] && [ -f "$NFEE_VAL_REPORT" ]; then
  while IFS= read -r linha || [ -n "$linha" ]; do
    [ -n "$linha" ] && echo "<<REPORT>>$linha"
  done < "$NFEE_VAL_REPORT"
fi
exit 0
