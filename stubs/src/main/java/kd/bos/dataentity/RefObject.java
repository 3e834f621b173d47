// Stand-in for the host platform: an out parameter.
package kd.bos.dataentity;

public class RefObject<T> {

    public T argvalue;

    public RefObject() {
    }

    public RefObject(T value) {
        this.argvalue = value;
    }

    public T getValue() {
        return argvalue;
    }

    public void setValue(T value) {
        this.argvalue = value;
    }
}
