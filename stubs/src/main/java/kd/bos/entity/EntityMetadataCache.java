// Stand-in for the host platform: hands out entity types built from the metadata.
package kd.bos.entity;

public class EntityMetadataCache {

    /** The operations of an entity: each one's key, type and parameter. */
    public static java.util.List<java.util.Map<String, Object>> getDataEntityOperate(String entityName) {
        java.util.List<java.util.Map<String, Object>> ops = new java.util.ArrayList<>();
        standin.Meta m = standin.Meta.get(entityName);
        if (m != null) {
            m.operations.forEach((key, op) -> {
                java.util.Map<String, Object> o = new java.util.HashMap<>();
                o.put("key", key);
                o.put("type", op.getString("type") == null ? key : op.getString("type"));
                o.put("parameter", op.getJSONObject("parameter"));
                ops.add(o);
            });
        }
        return ops;
    }

    /** The type of the entity with the design id: here its number. */
    public static MainEntityType getDataEntityTypeById(String id) {
        return getDataEntityType(id);
    }

    /** One operation of an entity: its key and type (the key where the metadata names no type). */
    public static java.util.Map<String, Object> getDataEntityOperate(String entityName, String operationKey) {
        for (java.util.Map<String, Object> op : getDataEntityOperate(entityName)) {
            if (op.get("key").equals(operationKey)) {
                return op;
            }
        }
        java.util.Map<String, Object> op = new java.util.HashMap<>();
        op.put("key", operationKey);
        op.put("type", operationKey);
        return op;
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return standin.Types.of(entityName);
    }
}
