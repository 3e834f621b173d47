// Stand-in for the host platform: the edit control of a tree entity's parent field.
package kd.bos.form.field;

public class ParentBasedataEdit extends BasedataEdit {
}
