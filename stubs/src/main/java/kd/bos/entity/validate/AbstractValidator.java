// Stand-in for the host platform: the base of an operation validator; standin.Operations hands it the rows and the option and collects its errors by row.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected String entityKey;
    protected ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    public abstract void validate();

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    /** Called by standin.Operations before validate. */
    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option) {
        this.dataEntities = dataEntities;
        this.option = option;
        errors.clear();
    }

    /** The messages this validator gave, by row. */
    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }
}
