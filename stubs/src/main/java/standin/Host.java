// Stand-in for the host platform: the host's entry. It keeps the store and the signed-in user and
// org, calls open-API services, and opens forms and lists and takes the user's actions on them.
package standin;

import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class Host {

    private Host() {
    }

    /** Drops all data, open forms and settings: the next call starts on an empty store. */
    public static void reset() {
        Store.reset();
    }

    /** Calls an open-API service as the platform does: doCustomService with the caller's parameters. */
    public static Object callApi(String serviceClass, Map<String, Object> params) {
        try {
            Object service = Class.forName(serviceClass).getDeclaredConstructor().newInstance();
            Method m = service.getClass().getMethod("doCustomService", Map.class);
            return m.invoke(service, params);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stores a new row of an entity with the given field values (name, value, name, value, ...). */
    public static DynamicObject insert(String entity, Object... nameValues) {
        DynamicObject o = new DynamicObject(Types.of(entity));
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            o.set((String) nameValues[i], nameValues[i + 1]);
        }
        Store.save(o);
        return o;
    }

    /** Loads a stored row again. */
    public static DynamicObject load(String entity, Object id) {
        return Store.loadById(entity, id);
    }
}
