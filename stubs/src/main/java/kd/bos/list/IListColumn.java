// Stand-in for the host platform: a column of a list.
package kd.bos.list;

public interface IListColumn {

    void setHyperlink(boolean hyperlink);

    /** The stand-in's list reads every field, shown or not, so hiding a column changes nothing it keeps. */
    default void setVisible(boolean visible) {
    }

    default void setVisible(int visible) {
    }
}
