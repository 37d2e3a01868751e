// Stand-in for the salary base layer's collaboration rule run context.
package kd.swc.hsbp.common.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CollaRuleExecuteContext {
    private final List<String> warnMsgs = new ArrayList<>();
    private List<Map<String, Object>> preExeResult;
    private Map<String, List<Object>> convertedApiDatas;

    public List<String> getWarnMsgs() {
        return warnMsgs;
    }

    public List<Map<String, Object>> getPreExeResult() {
        return preExeResult;
    }

    public void setPreExeResult(List<Map<String, Object>> preExeResult) {
        this.preExeResult = preExeResult;
    }

    public Map<String, List<Object>> getConvertedApiDatas() {
        return convertedApiDatas;
    }

    public void setConvertedApiDatas(Map<String, List<Object>> convertedApiDatas) {
        this.convertedApiDatas = convertedApiDatas;
    }
}
