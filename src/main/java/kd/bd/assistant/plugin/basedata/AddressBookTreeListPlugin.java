/*
 * Handles tree-list view creation with an empty body, so this plugin adds nothing at that event.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractListPlugin;

public class AddressBookTreeListPlugin extends AbstractListPlugin {


    @Override
    public void createTreeListView(CreateTreeListViewEvent event) {
    }

}
