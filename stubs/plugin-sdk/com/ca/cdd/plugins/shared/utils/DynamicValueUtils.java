// Stand-in for the shared plug-in utilities (com.ca.cdd.plugins.shared.utils): only what this plug-in calls.
package com.ca.cdd.plugins.shared.utils;

import java.util.regex.Pattern;

public class DynamicValueUtils {

    /**
     * A regex for String.matches that keeps names containing the filter, taken literally and
     * ignoring case; an empty filter keeps all.
     */
    public static String getRegexFilter(String filter) {
        return "(?i).*" + Pattern.quote(filter) + ".*";
    }
}
