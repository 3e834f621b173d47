// Stand-in for the host platform: raises a business event; the stand-in records it in
// t_bos_eventrecord, where a later query sees it.
package kd.bos.servicehelper.workflow;

import standin.Store;

public class EventServiceHelper {

    public static void triggerEventSubscribe(String eventNumber, String variables) {
        Store.execute("create table if not exists t_bos_eventrecord (fevent varchar, fvariables varchar)");
        Store.execute("insert into t_bos_eventrecord (fevent, fvariables) values (?, ?)", eventNumber, variables);
    }
}
