// Stand-in for the host platform: the business answers on base data: versioning ("enableVersion"
// in the entity's metadata) and the field rule extensions (none are installed).
package kd.bos.bd.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Meta;

public class BaseDataBusinessServiceUtils {

    public static List<FieldRuleExtService> getFieldRuleExtService(String entity) {
        return new ArrayList<>();
    }

    public static boolean isEnableVersion(String entity) {
        Meta m = Meta.get(entity);
        return m != null && m.raw.getBooleanValue("enableVersion");
    }

    /** An extension that adds field rules to a base data's control strategy. */
    public interface FieldRuleExtService {

        void handleFieldRule(String entity, Long orgId, Map<String, Boolean> mapShare, Map<String, Boolean> mapUpdate);
    }
}
