package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.events.ClickListener;

/**
 * This implements ClickListener but registers no clicks, and its only hook is empty.
 */
public class PamentypeEditPagePlugin extends AbstractBillPlugIn implements ClickListener {

    /**
     * Instantiates a new Pamentype edit page plugin.
     */
    public PamentypeEditPagePlugin() {
    }

    /**
     * After create new data.
     *
     * @param e the e
     */
    public void afterCreateNewData(EventObject e) {
    }
}
