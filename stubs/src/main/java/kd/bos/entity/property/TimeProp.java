// Stand-in for the host platform: a time-of-day field, stored as seconds of the day.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TimeProp extends DynamicSimpleProperty {

    public TimeProp(String name, String kind) {
        super(name, kind);
    }

    public static int timeToSecond(String time, String field) {
        String[] parts = time.trim().split(":");
        int seconds = 0;
        for (int i = 0; i < 3; i++) {
            seconds = seconds * 60 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
        }
        return seconds;
    }
}
