// Stands in for the host platform's class of that name: JSON text to objects.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        try {
            return JSON.parseObject(json, clazz);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
