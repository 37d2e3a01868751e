/*
 * Reads the rows the collaboration steps work with: the first assembled row of an entity, and the
 * salary files of one dep-emp from hsas_salaryfile, either all of them or only audited ones.
 */
package kd.swc.hsas.business.cloudcolla;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class CloudSalaryFileDataHelper {
    /**
     * The class has no other state, so every caller shares this one object.
     */
    private static final CloudSalaryFileDataHelper INSTANCE = new CloudSalaryFileDataHelper();

    public static CloudSalaryFileDataHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Gives null both when the entity key is missing and when its list is empty; rows after the
     * first are ignored.
     */
    public DynamicObject getCurrentEntity(Map<String, List<DynamicObject>> data, String entityName) {
        List<DynamicObject> rows = data.get(entityName);
        return CollectionUtils.isEmpty(rows) ? null : rows.get(0);
    }

    // onlyAudited: status C only
    public List<DynamicObject> getSalaryFileByDepEmp(long depEmpId, boolean onlyAudited) {
        // Every filter must match, so with onlyAudited the result is this dep-emp's files that
        // also have status C; the list may hold none or several.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("depemp", "=", depEmpId));
        if (onlyAudited) {
            filters.add(new QFilter("status", "=", "C"));
        }
        return new SWCDataServiceHelper("hsas_salaryfile").query(filters.toArray(new QFilter[0]));
    }
}
