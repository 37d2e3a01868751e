// Stand-in for the salary base layer's JSON utility: hands on to Gson.
package kd.swc.hsbp.common.util;

import com.google.gson.Gson;

public class SWCJSONUtils {
    public static String toString(Object object) {
        return new Gson().toJson(object);
    }
}
