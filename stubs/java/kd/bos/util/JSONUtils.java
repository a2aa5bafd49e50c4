// Stand-in for the host platform: JSON text of an object.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {

    /** Declares IOException as the host's does; the stand-in never throws it. */
    public static String toString(Object obj) throws IOException {
        return JSON.toJSONString(obj);
    }
}
