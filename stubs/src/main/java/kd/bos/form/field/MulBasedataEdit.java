// Stand-in for the host platform: the edit control of a multi-select reference field; its F7 asks the before-F7 listeners it keeps as a reference field's control does.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
