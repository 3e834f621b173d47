// Stand-in for the host platform: hands out entity types built from the metadata.
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return standin.Types.of(entityName);
    }
}
