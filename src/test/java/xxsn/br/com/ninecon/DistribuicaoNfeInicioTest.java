/*
 * Runs DistribuicaoNfe through Ambiente for a CNPJ that has no configuration row and expects the
 * run to fail while still echoing the parameters it received.
 */
package xxsn.br.com.ninecon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import xxsn.Ambiente;

public class DistribuicaoNfeInicioTest {

    @Test
    public void cnpjSemConfiguracaoTerminaComErroMostrandoOsParametros() throws Exception {
        Ambiente amb = new Ambiente();
        // The CNPJ has no nfee_config_properties row. QTDENSUPROC=10 should appear as the NSU
        // limiter in the echoed parameter block.
        Ambiente.Resultado r = amb.run("xxsn.br.com.ninecon.DistribuicaoNfe",
            "CNPJ=99999999000199", "TPAMB=2", "FOLDER=" + amb.dir, "TIPO_DOCUMENTO=NFE", "QTDENSUPROC=10");
        // Exit status 2 marks the error ending. The result's toString is the failure message.
        assertEquals(r.toString(), 2, r.status);
        assertTrue(r.out, r.out.contains("Cnpj                  : 99999999000199"));
        assertTrue(r.out, r.out.contains("Tipo de Documento     : NFE"));
        assertTrue(r.out, r.out.contains("Limitador Qtde NSU    : 10"));
    }
}
