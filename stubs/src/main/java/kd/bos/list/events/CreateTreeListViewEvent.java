// Stand-in for the host platform: asks list plugins for the tree part of a tree list.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.list.AbstractTreeListView;

public class CreateTreeListViewEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private AbstractTreeListView view;

    public CreateTreeListViewEvent(Object source) {
        super(source);
    }

    public AbstractTreeListView getView() {
        return view;
    }

    public void setView(AbstractTreeListView view) {
        this.view = view;
    }
}
