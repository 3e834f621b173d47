// Stand-in for the host platform: the F7 (lookup) of base data. Before an F7 lists rows, the entity's
// controller ("f7Controller" in its metadata or the metadata it inherits) adds its filters (buildBaseDataCoreFilter), and an F7 of
// base data with an enable field lists enabled rows only. A fuzzy F7 (text typed into the field)
// lists the rows whose number or name holds the text, through the same filters and the caller's list filter.
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.base.AbstractBasedataController;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public final class F7 {

    private F7() {
    }

    /** The filters the F7 adds to a lookup of the parameter's entity. */
    public static List<QFilter> filters(ListShowParameter parameter, Object source, BasedataControllerSourceEnum sourceEnum) {
        List<QFilter> filters = new ArrayList<>();
        Meta meta = Meta.get(parameter.getBillFormId());
        if (meta.raw.getBooleanValue("basedata") && meta.fields.containsKey("enable")) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        String controller = null;
        for (Meta m = meta; controller == null && m != null; m = m.parent == null ? null : Meta.get(m.parent)) {
            controller = m.raw.getString("f7Controller");
        }
        if (controller != null) {
            try {
                AbstractBasedataController c = (AbstractBasedataController) Class.forName(controller)
                        .getDeclaredConstructor().newInstance();
                BaseDataCustomControllerEvent e = new BaseDataCustomControllerEvent(source == null ? parameter : source, parameter, sourceEnum);
                c.buildBaseDataCoreFilter(e);
                filters.addAll(e.getQfilters());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return filters;
    }

    /** The rows a fuzzy F7 offers for the typed text. */
    public static List<DynamicObject> fuzzy(ListShowParameter parameter, String text) {
        List<QFilter> filters = filters(parameter, null, BasedataControllerSourceEnum.FUZZY);
        filters.addAll(parameter.getListFilterParameter().getQFilters());
        filters.add(new QFilter("number", "like", "%" + text + "%").or(new QFilter("name", "like", "%" + text + "%")));
        return Filters.filter(Store.loadAll(parameter.getBillFormId()), filters.toArray(new QFilter[0]));
    }
}
