// Stand-in for the salary base layer's collaboration plug-in interface that the rule engine calls.
package kd.swc.hsbp.common.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface AbstractCloudCollaExecutePlugin {
    default List<String> afterAssembleData(Map<String, List<DynamicObject>> fieldMapResult, Map<String, Object> fieldRuleResult,
            Map<String, List<DynamicObject>> assembleSaveData, Map<String, Object> commonParams, Map<String, Object> ruleEngineData, String currentTriggerObjectName) {
        return new ArrayList<>();
    }

    default List<String> execute(List<DynamicObject> executeData, Map<String, Object> ruleEngineData) {
        return new ArrayList<>();
    }
}
