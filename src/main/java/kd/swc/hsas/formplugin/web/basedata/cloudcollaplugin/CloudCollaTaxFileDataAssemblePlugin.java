/*
 * Pushes tax-file data produced by collaboration rules to a remote sync service, then links the
 * resulting tax file to a salary file. afterAssembleData picks the salary file to link. It takes
 * this from the pre-execution results, or else looks it up by the depemp record. It then checks
 * that tax calculation is enabled for country 1000001 and puts the "itc_taxfile" rows into the
 * save data. It also saves the common params, a task data map and the salary file id in fields.
 * execute reads those fields, so it depends on afterAssembleData having run first on the same
 * instance.
 */
package kd.swc.hsas.formplugin.web.basedata.cloudcollaplugin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cloudcolla.CloudSalaryFileDataHelper;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelViewHelper;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.vo.AbstractCloudCollaExecutePlugin;
import kd.swc.hsbp.common.vo.CollaRuleExecuteContext;

public class CloudCollaTaxFileDataAssemblePlugin implements AbstractCloudCollaExecutePlugin, Serializable {
    private static final Log LOGGER = LogFactory.getLog(CloudCollaTaxFileDataAssemblePlugin.class);
    private static final long serialVersionUID = -8961835809073654877L;
    /**
     * Country id passed to SalaryTaxFileRelViewHelper.enableTaxCal to ask whether tax calculation
     * is enabled.
     */
    public static final long CHINA_COUNTRY_ID = 1000001L;
    /**
     * Compared with the "code" entry of the sync service result; any other value aborts execute
     * with the returned "errorMsg".
     */
    public static final int SUCCESS_CODE = 200;
    /**
     * Set only in afterAssembleData and passed unchanged to the sync service in execute.
     */
    private Map<String, Object> commonParams;
    /**
     * Holds fieldMap, fieldRule, ruleEngineData, apiDataList and, when a salary file was found,
     * salaryFileBoId; built in afterAssembleData and sent to the sync service in execute.
     */
    private Map<String, Object> taskDataMap;
    /**
     * Id of the salary file to link; execute skips linking while this is null or 0.
     */
    private Long existSalaryFileId;
    /**
     * Context shared by both phases; warnings added to its warn list are surfaced instead of
     * failing the run.
     */
    private CollaRuleExecuteContext executeInfo;

    @Override
    public List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult,
                                          Map<String, Object> fieldRuleResult,
                                          Map<String, List<DynamicObject>> assembleSaveData,
                                          Map<String, Object> commonParams,
                                          Map<String, Object> ruleEngineData,
                                          String currentTriggerObjectName) {
        LOGGER.info("[colla] CloudCollaTaxFileDataAssemblePlugin.afterAssembleData begin");
        executeInfo = (CollaRuleExecuteContext) commonParams.get("executeInfo");
        Date effectTime = (Date) commonParams.get("effectTime");
        // The regrouped map is keyed by entity type name, which is what the getCurrentEntity
        // lookups below rely on.
        Map<String, List<DynamicObject>> apiConvertedData = getApiConvertedData(commonParams);
        CloudSalaryFileDataHelper helper = CloudSalaryFileDataHelper.getInstance();
        DynamicObject employeeObject = helper.getCurrentEntity(apiConvertedData, "hsas_employee");
        DynamicObject depEmpObject = helper.getCurrentEntity(apiConvertedData, "hsas_depemp");
        DynamicObject personObject = helper.getCurrentEntity(apiConvertedData, "hsas_personhr");
        // 获取协作规则预插件获取的薪资档案数据
        DynamicObject existSalaryFile = getExistSalaryFile();
        // Falls back to searching salary files by the depemp id only when the pre-execution
        // results supplied none.
        if (existSalaryFile == null) {
            List<DynamicObject> matchSalaryFileObjects = helper.getSalaryFileByDepEmp(depEmpObject.getLong("id"), true);
            if (CollectionUtils.isEmpty(matchSalaryFileObjects)) {
                executeInfo.getWarnMsgs().add(ResManager.loadKDString("[新增/变更中国个税档案]{0}({1})的岗位({2})不存在已审核的人员薪资档案，无法关联个税档案。", "CloudCollaTaxFileDataAssemblePlugin_0", "swc-hsas-formplugin",
                        personObject.getString("name"), employeeObject.getString("empnumber"), depEmpObject.getString("number")));
            }
            // With several matches nothing is chosen, so existSalaryFile stays null and execute
            // will not link any tax file.
            if (matchSalaryFileObjects.size() > 1){
                executeInfo.getWarnMsgs().add(ResManager.loadKDString("[新增/变更中国个税档案]同一管理属地下，{0}({1})存在多个人员薪资档案，请手工关联人员个税档案。", "CloudCollaTaxFileDataAssemblePlugin_3", "swc-hsas-formplugin",
                        employeeObject.getString("empnumber"), depEmpObject.getString("number")));
            }
            if (matchSalaryFileObjects.size() == 1) {
                existSalaryFile = matchSalaryFileObjects.get(0);
            }
        }
        // 判断个税是否已经开启
        boolean isChinaTaxEnabled = SalaryTaxFileRelViewHelper.enableTaxCal(CHINA_COUNTRY_ID);
        // This check runs after the salary-file search, so warnings from that search are already
        // recorded when it throws, while the fields below stay unset.
        if (!isChinaTaxEnabled) {
            throw new KDBizException(ResManager.loadKDString("未启用中国的个税云计算服务。", "CloudCollaTaxFileDataAssemblePlugin_1", "swc-hsas-formplugin"));
        }
        this.commonParams = commonParams;
        this.taskDataMap = new HashMap<>(10);
        this.taskDataMap.put("fieldMap", fieldMapResult);
        this.taskDataMap.put("fieldRule", fieldRuleResult);
        this.taskDataMap.put("ruleEngineData", ruleEngineData);
        this.taskDataMap.put("apiDataList", apiConvertedData);
        // When no single salary file was found, salaryFileBoId is left out of the task map and
        // existSalaryFileId is not assigned here.
        if (existSalaryFile != null) {
            this.existSalaryFileId = existSalaryFile.getLong("id");
            this.taskDataMap.put("salaryFileBoId", existSalaryFile.getLong("id"));
        }
        // Copies the tax-file rows from the field-rule result into the save data under the same
        // key; a missing key stores null.
        assembleSaveData.put("itc_taxfile", (List<DynamicObject>) fieldRuleResult.get("itc_taxfile"));
        return AbstractCloudCollaExecutePlugin.super.afterAssembleData(fieldMapResult, fieldRuleResult, assembleSaveData, commonParams, ruleEngineData, currentTriggerObjectName);
    }

    /**
     * 获取协作规则前置执行结果中已存在的薪资档案
     */
    private DynamicObject getExistSalaryFile() {
        List<Map<String, Object>> preExeResult = executeInfo.getPreExeResult();
        if (CollectionUtils.isEmpty(preExeResult)) {
            return null;
        }
        for (Map<String, Object> objectMap : preExeResult) {
            if (CollectionUtils.isEmpty(objectMap)) {
                continue;
            }
            List<DynamicObject> salaryFiles = (List<DynamicObject>) objectMap.get("hsas_salaryfile");
            if (!CollectionUtils.isEmpty(salaryFiles)) {
                return salaryFiles.get(0);
            }
        }
        return null;
    }


    /**
     * Regroups the converted API data by the entity type name of each list's first DynamicObject,
     * dropping non-DynamicObject elements and lists left empty. The original keys are discarded,
     * so two lists of the same type overwrite each other in iteration order. For example, key "k1"
     * holding [employeeObj, "x"] becomes "hsas_employee" → [employeeObj] when employeeObj's type
     * is named hsas_employee.
     */
    private Map<String, List<DynamicObject>> getApiConvertedData(Map<String, Object> commonParams) {
        CollaRuleExecuteContext executeInfo = (CollaRuleExecuteContext) commonParams.get("executeInfo");
        if (executeInfo == null) {
            return Collections.emptyMap();
        }
        Map<String, List<Object>> convertedApiDatas = executeInfo.getConvertedApiDatas();
        if (CollectionUtils.isEmpty(convertedApiDatas)) {
            return Collections.emptyMap();
        }
        Map<String, List<DynamicObject>> result = new HashMap<>(convertedApiDatas.size());
        convertedApiDatas.forEach((key, value) -> {
            if (CollectionUtils.isEmpty(value)) {
                return;
            }
            List<DynamicObject> tempList = new ArrayList<>();
            for (Object element : value) {
                if (element instanceof DynamicObject) {
                    tempList.add((DynamicObject) element);
                }
            }
            if(CollectionUtils.isEmpty(tempList)){
                return;
            }
            String name = tempList.get(0).getDataEntityType().getName();
            result.put(name, tempList);
        });
        return result;
    }

    @Override
    public List<String> execute(List<DynamicObject> executeData, Map<String, Object> ruleEngineData) {
        LOGGER.info("[colla] CloudCollaTaxFileDataAssemblePlugin.execute start");
        Map<String, Object> result = null;
        if (CollectionUtils.isEmpty(executeData)) {
            throw new KDBizException(ResManager.loadKDString("个税协作插件中没有任何可以协作的个税档案数据。", "CloudCollaTaxFileDataAssemblePlugin_4", "swc-hsas-formplugin"));
        }
        try {
            DynamicObject data = executeData.get(0);
            // Sends the row, the common params and the task data map, in that order, to
            // taxFileDataSync and expects a map with code, errorMsg and data entries.
            result = (Map<String, Object>) SWCMServiceUtils.invokeSITService("itc", "IDataSynService", "taxFileDataSync", new Object[]{data, this.commonParams, this.taskDataMap});
            LOGGER.info("[colla][tax] result->data ={}", SWCJSONUtils.toString(result));
        } catch (KDBizException bizEx) {
            throw bizEx;
        } catch (KDException kdEx) {
            LOGGER.info("[colla][tax] invoke mservice KDBizException.", kdEx);
            throw new KDBizException(ResManager.loadKDString("未找到中国个税应用，请联系管理员。", "CloudCollaTaxFileDataAssemblePlugin_2", "swc-hsas-formplugin"));
        } catch (Exception ex) {
            LOGGER.info("[colla][tax] invoke mservice error.", ex);
            throw new KDBizException(ex.getMessage());
        }

        // 结果处理
        int code = (int) result.get("code");
        if (SUCCESS_CODE != code) {
            throw new KDBizException((String) result.get("errorMsg"));
        }
        try {
            Map<String, Object> dataMap = (Map<String, Object>) result.get("data");
            // An empty data section means there is no tax file to link, so the default result is
            // returned.
            if (CollectionUtils.isEmpty(dataMap)) {
                LOGGER.info("[colla][tax] result->data is null.");
                return AbstractCloudCollaExecutePlugin.super.execute(executeData, ruleEngineData);
            }
            Long itcTaxFileBoId = (Long)dataMap.get("itcTaxFileBoId");
            // 关联已存在的薪资档案和个税档案
            if (itcTaxFileBoId == null || itcTaxFileBoId == 0L || existSalaryFileId == null || existSalaryFileId == 0) {
                return AbstractCloudCollaExecutePlugin.super.execute(executeData, ruleEngineData);
            }
            // Looks for an existing status "C" relation between this salary file and tax file; its
            // id is passed as oldRelId, otherwise null.
            SWCDataServiceHelper relOrm = new SWCDataServiceHelper("hsas_salarytaxfilerel");
            DynamicObject data = relOrm.queryOne(new QFilter[]{new QFilter("status", "=", "C"),
                    new QFilter("salaryfile", "=", existSalaryFileId), new QFilter("taxfile", "=", itcTaxFileBoId)});
            Long oldRelId = null;
            if(data!= null){
                oldRelId = data.getLong("id");
            }
            LOGGER.info("[colla][tax] before relateSalaryWithTaxFile, itcTaxFileBoId = {},existSalaryfileId = {},oldRelId = {}", itcTaxFileBoId, existSalaryFileId,oldRelId );
            BaseResult<?> baseResult = SalaryTaxFileRelServiceHelper.relateSalaryWithTaxFile(itcTaxFileBoId, existSalaryFileId, oldRelId);
            LOGGER.info("[colla][tax] before SalaryTaxFileRelServiceHelper.batchRelateSalaryTaxFile result = {}", SWCJSONUtils.toString(baseResult));
            // A failed link is recorded as a warning rather than thrown, so the sync result still
            // stands.
            if (!baseResult.isSuccess()) {
                executeInfo.getWarnMsgs().add(baseResult.getMessage());
            }
        } catch (Exception ex) {
            LOGGER.info("[colla][tax] add file relation error.", ex);
            // 异常信息加入警告消息
            if (executeInfo != null) {
                executeInfo.getWarnMsgs().add(ex.getMessage());
            }
        }

        return AbstractCloudCollaExecutePlugin.super.execute(executeData, ruleEngineData);
    }
}
