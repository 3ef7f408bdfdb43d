/**
 * Retorno da distribuicao de DF-e de interesse - CT-e (CTeDistribuicaoDFe).
 */
@XmlSchema(namespace = "http://www.portalfiscal.inf.br/cte", elementFormDefault = XmlNsForm.QUALIFIED)
package xxsn.br.inf.portalfiscal.cte;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
