// Stands in for the host platform's class of that name.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;

public class ArrayUtils {

    public static Object[] addAll(Object[] a, Object[] b) {
        if (a == null) {
            return b == null ? null : b.clone();
        }
        if (b == null) {
            return a.clone();
        }
        Object[] all = (Object[]) Array.newInstance(a.getClass().getComponentType(), a.length + b.length);
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
