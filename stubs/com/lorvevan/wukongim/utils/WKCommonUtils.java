// Stand-in for the IM SDK's WKCommonUtils (collection helpers).
package com.lorvevan.wukongim.utils;

import java.util.Collection;

public class WKCommonUtils {
    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> list) {
        return !isEmpty(list);
    }
}
