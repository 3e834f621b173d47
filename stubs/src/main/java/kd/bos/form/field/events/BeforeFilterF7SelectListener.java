// Stand-in for the host platform: told before an F7 of a list's filter panel opens.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent event);
}
