// Stand-in for the host platform: where an F7 controller is called from.
package kd.bos.form.field.events;

public enum BasedataControllerSourceEnum {
    F7, FUZZY, LIST
}
