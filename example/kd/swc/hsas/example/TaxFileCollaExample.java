/*
 * Shows the order a caller must keep: register the itc sync service, seed the tables the plug-in's
 * lookups read, build the run context and field-rule inputs, call afterAssembleData, and only then
 * call execute on what it left in saveData. The seeded rows are an enabled tax-calculation setting
 * for China and one audited salary file for dep-emp 10. The run ends by printing the collected
 * warnings and every stored salary/tax-file relation.
 */
package kd.swc.hsas.example;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sit.itc.DataSynService;
import kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin.CloudCollaTaxFileDataAssemblePlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.vo.CollaRuleExecuteContext;

// Plays the collaboration engine's part: runs the tax-file plug-in once for one dep-emp.
public class TaxFileCollaExample {
    public static void main(String[] args) {
        // Registers under the key itc/IDataSynService that SWCMServiceUtils.invokeSITService looks
        // up; the tests expect execute to fail with its own message when nothing is registered
        // there.
        SWCMServiceUtils.register("itc", "IDataSynService", new DataSynService());
        // SalaryTaxFileRelViewHelper.enableTaxCal needs this row with enable "1"; the tests expect
        // assembly to throw when it is off.
        save(row("hsas_taxcalsetting", "country", CloudCollaTaxFileDataAssemblePlugin.CHINA_COUNTRY_ID, "enable", "1"));
        // Status C on dep-emp 10, the id used in the depemp row below, so an audited-only lookup
        // for that dep-emp finds exactly one file.
        save(row("hsas_salaryfile", "depemp", 10L, "status", "C"));
        // API data keyed employee, depemp and person; the tests' warning texts are built from the
        // person name, employee number and position number given here.
        Map<String, List<Object>> apiData = new HashMap<>();
        apiData.put("employee", Collections.singletonList(row("hsas_employee", "empnumber", "E0001")));
        apiData.put("depemp", Collections.singletonList(row("hsas_depemp", "id", 10L, "number", "P0001")));
        apiData.put("person", Collections.singletonList(row("hsas_personhr", "name", "张三")));
        CollaRuleExecuteContext context = new CollaRuleExecuteContext();
        context.setConvertedApiDatas(apiData);
        Map<String, Object> commonParams = new HashMap<>();
        // The run context travels in commonParams under executeInfo, and the warnings printed at
        // the end are read from the same object.
        commonParams.put("executeInfo", context);
        Map<String, Object> fieldRuleResult = new HashMap<>();
        // The tax file carries a number because the sync service rejects one without it.
        fieldRuleResult.put("itc_taxfile", Collections.singletonList(row("itc_taxfile", "number", "T0001")));
        // Left empty for afterAssembleData to fill; execute reads its itc_taxfile list, so the two
        // calls must run in this order.
        Map<String, List<DynamicObject>> saveData = new HashMap<>();

        CloudCollaTaxFileDataAssemblePlugin plugin = new CloudCollaTaxFileDataAssemblePlugin();
        plugin.afterAssembleData(new HashMap<>(), fieldRuleResult, saveData, commonParams, new HashMap<>(), "hsas_employee");
        plugin.execute(saveData.get("itc_taxfile"), new HashMap<>());
        System.out.println("warnings: " + context.getWarnMsgs());
        // An empty filter array matches every row, so this prints all relations held in the table.
        for (DynamicObject rel : new SWCDataServiceHelper("hsas_salarytaxfilerel").query(new QFilter[0])) {
            System.out.println("hsas_salarytaxfilerel: " + SWCJSONUtils.toString(rel));
        }
    }

    /**
     * Reads alternating property/value arguments; an odd count throws
     * ArrayIndexOutOfBoundsException and a non-String property a ClassCastException.
     */
    private static DynamicObject row(String entityName, Object... propertiesAndValues) {
        DynamicObject row = new DynamicObject(entityName);
        for (int i = 0; i < propertiesAndValues.length; i += 2) {
            row.set((String) propertiesAndValues[i], propertiesAndValues[i + 1]);
        }
        return row;
    }

    /**
     * The table is picked by the row's entity name; a row with no id gets a new one.
     */
    private static void save(DynamicObject row) {
        new SWCDataServiceHelper(row.getDataEntityType().getName()).saveOne(row);
    }
}
