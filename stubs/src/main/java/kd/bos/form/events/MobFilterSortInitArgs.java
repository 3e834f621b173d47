// Stand-in for the host platform: raised on mobile list plugins when the mobile filter panel is built.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.filter.MobFilterSortInitEvent;

public class MobFilterSortInitArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient MobFilterSortInitEvent event;

    public MobFilterSortInitArgs(Object source, java.util.List<kd.bos.filter.FilterColumn> filterColumns) {
        super(source);
        this.event = new MobFilterSortInitEvent(filterColumns);
    }

    public MobFilterSortInitEvent getMobFilterSortInitEvent() {
        return event;
    }
}
