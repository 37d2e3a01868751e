/*
 * Links a salary file to a tax file by saving an hsas_salarytaxfilerel row with status C, after
 * checking that the salary file exists, and reports the outcome as a BaseResult.
 */
package kd.swc.hsas.business.salaryfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SalaryTaxFileRelServiceHelper {
    // With oldRelId, that relation is saved again; the result's data is the relation's id.
    public static BaseResult<Long> relateSalaryWithTaxFile(Long taxFileBoId, Long salaryFileId, Long oldRelId) {
        // A missing salary file gives a failed result whose message names its id, for example
        // 99999, instead of an exception, and nothing is saved.
        if (new SWCDataServiceHelper("hsas_salaryfile").queryOne(new QFilter[]{new QFilter("id", "=", salaryFileId)}) == null) {
            return BaseResult.fail(ResManager.loadKDString("薪资档案({0})不存在，无法关联个税档案。", "SalaryTaxFileRelServiceHelper_0", "swc-hsas-business", salaryFileId));
        }
        // Without oldRelId the row carries no id, so saveOne stores it as a new relation.
        DynamicObject rel = new DynamicObject("hsas_salarytaxfilerel");
        if (oldRelId != null) {
            rel.set("id", oldRelId);
        }
        rel.set("salaryfile", salaryFileId);
        rel.set("taxfile", taxFileBoId);
        rel.set("status", "C");
        // The id is read from the row saveOne returns, so it is the id the save assigned.
        return BaseResult.success(new SWCDataServiceHelper("hsas_salarytaxfilerel").saveOne(rel).getLong("id"));
    }
}
