/*
 * Keeps the shape of a cancel-assignment service while doing no work: both constructors ignore
 * their arguments, getView returns null, getFailedKey returns an empty list and cancelAssign
 * returns false.
 */
package kd.bos.form.plugin.bdctrl.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;

/**
 * 资料取消分配
 */
@Deprecated
public class BaseDataCancelAssignService {

    @Deprecated
    public BaseDataCancelAssignService(IFormView formView, Map<String, Set<Long>> dataId2UseOrgIdMap, Map<String, String> useOrgId2NameMap, Map<String, String> dataId2NumberMap) {
    }

    @Deprecated
    public BaseDataCancelAssignService(IFormView formView, Map<String, Set<Long>> dataId2UseOrgIdMap, Map<String, String> useOrgId2NameMap, Map<String, String> dataId2NumberMap, String entity) {
    }

    @Deprecated
    public IFormView getView() {
        return null;
    }

    @Deprecated
    public List<String> getFailedKey() {
        // Each call builds a new list, so a caller adding to it does not affect later calls.
        return new ArrayList<>(1);
    }

    @Deprecated
    public boolean cancelAssign(String entity, Long currentOrgId) {
        return false;
    }
}
