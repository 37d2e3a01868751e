/*
 * Tax calculation counts as on for a country only when an hsas_taxcalsetting row has that country
 * and enable "1".
 */
package kd.swc.hsas.business.salaryfile;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SalaryTaxFileRelViewHelper {
    public static boolean enableTaxCal(long countryId) {
        return new SWCDataServiceHelper("hsas_taxcalsetting").queryOne(new QFilter[]{
                new QFilter("country", "=", countryId), new QFilter("enable", "=", "1")}) != null;
    }
}
