// Stand-in for the host platform: listens to clicks on entry grid rows.
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
