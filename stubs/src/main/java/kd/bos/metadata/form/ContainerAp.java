// Stand-in for the host platform: the design of a container control.
package kd.bos.metadata.form;

public class ContainerAp<T> extends ControlAp<T> {

    public ContainerAp(String key, String visible) {
        super(key, visible);
    }
}
