/*
 * Checks the tax-file collaboration plug-in against tables that outlive each test. After
 * afterAssembleData hands back the tax files, execute must sync them and link the one audited
 * salary file of the dep-emp, or a pre-run salary file, to the synced tax file. Missing, ambiguous
 * or failed links must become warnings. The plug-in must throw user messages when tax calculation
 * is off or the sync fails. Each test works on its own dep-emp id and tax-file number so rows from
 * other tests never match.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.sit.itc.DataSynService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.vo.CollaRuleExecuteContext;

class CloudCollaTaxFileDataAssemblePluginTest {
    /**
     * Saved once for the whole class; setUp turns it back on before each test because
     * taxCalculationOffThrows switches off this same stored object.
     */
    private static final DynamicObject SETTING = save(row("hsas_taxcalsetting", "country", 1000001L));
    private static final Map<String, Object> NONE = new HashMap<>();
    /**
     * Static, so it counts across test instances; each new instance bumps it in the field below.
     */
    private static long depEmpId;
    private final CollaRuleExecuteContext context = new CollaRuleExecuteContext();
    private final CloudCollaTaxFileDataAssemblePlugin plugin = new CloudCollaTaxFileDataAssemblePlugin();
    /**
     * JUnit builds one instance per test, so the first test run gets dep-emp 1 and number T1, the
     * next 2 and T2.
     */
    private final String number = "T" + ++depEmpId;

    @BeforeEach
    void setUp() {
        SETTING.set("enable", "1");
        // Registered again each time because syncFailuresThrowTheirMessages swaps in a failing
        // service and then null.
        SWCMServiceUtils.register("itc", "IDataSynService", new DataSynService());
    }

    @Test
    void linksTheDepEmpsAuditedSalaryFileWithTheSyncedTaxFileOnce() {
        DynamicObject salaryFile = save(row("hsas_salaryfile", "depemp", depEmpId, "status", "C"));
        plugin.execute(assemble(), NONE);
        // A second execute with the same number syncs onto the stored tax file and must not add a
        // relation: the check below expects exactly one.
        plugin.execute(taxFile("number", number), NONE);

        List<DynamicObject> rels = query("hsas_salarytaxfilerel", "salaryfile", salaryFile.get("id"));
        assertEquals(1, rels.size());
        assertEquals("C", rels.get(0).getString("status"));
        // The relation must point at the id the sync service stored for this number.
        assertEquals(query("itc_taxfile", "number", number).get(0).get("id"), rels.get(0).get("taxfile"));
    }

    @Test
    void preRunSalaryFileWinsOverDepEmpLookup() {
        save(row("hsas_salaryfile", "depemp", depEmpId, "status", "C"));
        // This salary file has no dep-emp, so only the pre-run result can bring it in, and it must
        // be linked instead of the dep-emp's own audited file.
        DynamicObject preRun = save(row("hsas_salaryfile", "status", "C"));
        // The pre-run results hold maps keyed by entity; here the salary file sits in the second
        // map, after an empty one.
        context.setPreExeResult(Arrays.asList(new HashMap<>(), Collections.singletonMap("hsas_salaryfile", Arrays.asList(preRun))));
        plugin.execute(assemble(), NONE);

        assertEquals(1, query("hsas_salarytaxfilerel", "salaryfile", preRun.get("id")).size());
    }

    @Test
    void noneOrSeveralAuditedSalaryFilesWarnAndLinkNothing() {
        // Only a status A file exists, so this dep-emp has no audited salary file.
        save(row("hsas_salaryfile", "depemp", depEmpId, "status", "A"));
        plugin.execute(assemble(), NONE);
        // Moves to a fresh dep-emp id so the two audited files below stay apart from the first
        // case.
        depEmpId++;
        save(row("hsas_salaryfile", "depemp", depEmpId, "status", "C"));
        save(row("hsas_salaryfile", "depemp", depEmpId, "status", "C"));
        plugin.execute(assemble(), NONE);

        // One warning per run: the missing case first, then the several case, each naming person,
        // employee number and position number.
        assertEquals(2, context.getWarnMsgs().size());
        assertTrue(context.getWarnMsgs().toString().matches(".*张三\\(E1\\)的岗位\\(P1\\)不存在.*E1\\(P1\\)存在多个.*"));
        // Neither run may leave a relation to this test's synced tax file.
        assertEquals(0, query("hsas_salarytaxfilerel", "taxfile", query("itc_taxfile", "number", number).get(0).get("id")).size());
    }

    @Test
    void taxCalculationOffThrows() {
        SETTING.set("enable", "0");
        // The exception comes from assemble itself, so the check happens in afterAssembleData,
        // before any execute.
        assertEquals("未启用中国的个税云计算服务。", assertThrows(KDBizException.class, this::assemble).getMessage());
    }

    @Test
    void syncFailuresThrowTheirMessages() {
        assemble();
        assertEquals("个税协作插件中没有任何可以协作的个税档案数据。",
                assertThrows(KDBizException.class, () -> plugin.execute(new ArrayList<>(), NONE)).getMessage());
        // The expected text is the errorMsg DataSynService returns with code 400 for a tax file
        // without a number.
        assertEquals("个税档案没有编号，无法同步。", assertThrows(KDBizException.class, () -> plugin.execute(taxFile(), NONE)).getMessage());
        // invokeSITService rethrows a KDException thrown by the service as it is, so its message
        // "已停用" is what the check expects.
        SWCMServiceUtils.register("itc", "IDataSynService", new BizErrorService());
        assertEquals("已停用", assertThrows(KDBizException.class, () -> plugin.execute(assemble(), NONE)).getMessage());
        // With no service, invokeSITService throws a plain KDException, and the test expects a
        // KDBizException with the plug-in's own message instead.
        SWCMServiceUtils.register("itc", "IDataSynService", null);
        assertEquals("未找到中国个税应用，请联系管理员。", assertThrows(KDBizException.class, () -> plugin.execute(assemble(), NONE)).getMessage());
    }

    @Test
    void failedLinkBecomesAWarning() {
        // The pre-run salary file id 99999 has no stored row, so the expected warning is the fail
        // text of SalaryTaxFileRelServiceHelper, and no exception.
        context.setPreExeResult(Arrays.asList(Collections.singletonMap("hsas_salaryfile", Arrays.asList(row("hsas_salaryfile", "id", 99999L)))));
        plugin.execute(assemble(), NONE);

        assertEquals(Arrays.asList("薪资档案(99999)不存在，无法关联个税档案。"), context.getWarnMsgs());
    }

    /**
     * Matches DataSynService by method name and argument count only, which is all the reflective
     * lookup in invokeSITService checks.
     */
    public static class BizErrorService {
        public Object taxFileDataSync(Object taxFile, Object commonParams, Object taskDataMap) {
            throw new KDBizException("已停用");
        }
    }

    /**
     * Runs afterAssembleData as the engine would for this test's dep-emp and number, and returns
     * what it put in saveData under itc_taxfile so execute can take it.
     */
    private List<DynamicObject> assemble() {
        Map<String, List<Object>> apiData = new HashMap<>();
        apiData.put("employee", Arrays.asList(row("hsas_employee", "empnumber", "E1")));
        apiData.put("depemp", Arrays.asList(row("hsas_depemp", "id", depEmpId, "number", "P1")));
        apiData.put("person", Arrays.asList(row("hsas_personhr", "name", "张三")));
        context.setConvertedApiDatas(apiData);
        Map<String, Object> commonParams = new HashMap<>();
        commonParams.put("executeInfo", context);
        Map<String, List<DynamicObject>> saveData = new HashMap<>();
        // The field-rule result is a singleton map, so it cannot be modified.
        plugin.afterAssembleData(new HashMap<>(), Collections.singletonMap("itc_taxfile", taxFile("number", number)), saveData, commonParams, NONE, "hsas_employee");
        return saveData.get("itc_taxfile");
    }

    /**
     * With no arguments the row has no number, which the sync rejects.
     */
    private static List<DynamicObject> taxFile(Object... propertiesAndValues) {
        return Arrays.asList(row("itc_taxfile", propertiesAndValues));
    }

    private static List<DynamicObject> query(String entityName, String property, Object value) {
        return new SWCDataServiceHelper(entityName).query(new QFilter[]{new QFilter(property, "=", value)});
    }

    private static DynamicObject row(String entityName, Object... propertiesAndValues) {
        DynamicObject row = new DynamicObject(entityName);
        for (int i = 0; i < propertiesAndValues.length; i += 2) {
            row.set((String) propertiesAndValues[i], propertiesAndValues[i + 1]);
        }
        return row;
    }

    /**
     * Returns the row itself with its id now set, so tests can read the id back.
     */
    private static DynamicObject save(DynamicObject row) {
        return new SWCDataServiceHelper(row.getDataEntityType().getName()).saveOne(row);
    }
}
