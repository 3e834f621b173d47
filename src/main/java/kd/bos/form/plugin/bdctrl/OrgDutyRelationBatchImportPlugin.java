/*
 * A batch import plugin that sets no default import type and no locked interface elements: both
 * overrides return null.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.List;

import kd.bos.form.plugin.impt.BatchImportPlugin;

public class OrgDutyRelationBatchImportPlugin extends BatchImportPlugin{

    public String getDefaultImportType() {
        //不指定默认导入类型
        return null;
    }
    
    /**
     * Returning null leaves no interface element locked during import.
     */
    public List<String> getDefaultLockUIs() {
        return null;
    }

}
