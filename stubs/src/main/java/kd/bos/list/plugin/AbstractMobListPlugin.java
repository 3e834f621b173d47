// Stand-in for the host platform: the base of mobile list plugins: a list plugin with the mobile
// filter panel's events (empty handlers).
package kd.bos.list.plugin;

import kd.bos.form.events.MobFilterSortInitArgs;
import kd.bos.form.events.MobFilterSortSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;

public abstract class AbstractMobListPlugin extends AbstractListPlugin {

    public void mobFilterSortBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void mobFilterSortInit(MobFilterSortInitArgs args) {
    }

    public void mobFilterSortSearchClick(MobFilterSortSearchClickArgs args) {
    }
}
