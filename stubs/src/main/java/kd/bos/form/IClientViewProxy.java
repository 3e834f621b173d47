// Stand-in for the host platform: sets a control's property on the client; kept in the view's control state.
package kd.bos.form;

public interface IClientViewProxy {

    void setFieldProperty(String key, String property, Object value);
}
