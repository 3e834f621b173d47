// Stand-in for the host platform: asked what a reference field shows for its value.
package kd.bos.form.field.events;

public interface BasedataEditListener {

    void beforeBindData(BasedataEditBindEvent evt);
}
