// Stand-in for the China tax app's data-sync service: keeps tax files in entity itc_taxfile, one per number.
package kd.sit.itc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class DataSynService {
    public Map<String, Object> taxFileDataSync(DynamicObject taxFile, Map<String, Object> commonParams, Map<String, Object> taskDataMap) {
        Map<String, Object> result = new HashMap<>();
        String number = taxFile.getString("number");
        if (number == null || number.isEmpty()) {
            result.put("code", 400);
            result.put("errorMsg", "个税档案没有编号，无法同步。");
            return result;
        }
        SWCDataServiceHelper taxFileOrm = new SWCDataServiceHelper("itc_taxfile");
        DynamicObject stored = taxFileOrm.queryOne(new QFilter[]{new QFilter("number", "=", number)});
        taxFile.set("id", stored == null ? 0L : stored.getLong("id"));
        result.put("code", 200);
        result.put("data", Collections.singletonMap("itcTaxFileBoId", taxFileOrm.saveOne(taxFile).getLong("id")));
        return result;
    }
}
