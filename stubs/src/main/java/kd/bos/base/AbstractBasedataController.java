// Stand-in for the host platform: the base of base data F7 controllers: empty handlers the host calls before an F7 lists its rows.
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public abstract class AbstractBasedataController {

    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent evt) {
    }
}
