// Stand-in for the host platform: the value a reference field binds, with the texts it shows and searches by.
package kd.bos.form.field.events;

import java.util.EventObject;

public class BasedataEditBindEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object dataEntity;
    private String displayProp;
    private String editSearchProp;

    public BasedataEditBindEvent(Object source, Object dataEntity) {
        super(source);
        this.dataEntity = dataEntity;
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setEditSearchProp(String editSearchProp) {
        this.editSearchProp = editSearchProp;
    }
}
