/*
 * Hands out one shared instance per query-master class. Each instance is created lazily by
 * reflection and kept in a static identity map guarded by the map's own lock.
 */
package std.datasource.cts.queries;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.IdentityHashMap;
import java.util.Map;

import std.Panic;
import std.datasource.cts.QueryMaster;

public class Queries {

    private static Map<Class,Object> sCache = new IdentityHashMap<>();


    private Queries(){
        throw new InternalError();
    }


    public static <T extends QueryMaster> T getMaster(Class<T> clazz){

        synchronized (sCache){

            Object instance = sCache.get(clazz);

            if(instance == null){

                try {
                    Constructor<T> declaredConstructor = clazz.getDeclaredConstructor();
                    // Query-master constructors are package-private, so access has to be forced. A
                    // failure raises Panic and caches nothing, so the next call for that class
                    // tries again.
                    declaredConstructor.setAccessible(true);
                    instance = declaredConstructor.newInstance();
                    sCache.put(clazz, instance);
                } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                    throw new Panic("failed to create query master",e);
                }

            }

            return (T) instance;
        }



    }

}
