// Stand-in for the host platform: a property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    Class<?> getPropertyType();

    /** The column of a stored property; empty for one that isn't stored. */
    String getAlias();

    kd.bos.dataentity.entity.LocaleString getDisplayName();

    boolean getReadOnly();

    Object getValue(Object dataEntity);

    Object getValueFast(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
