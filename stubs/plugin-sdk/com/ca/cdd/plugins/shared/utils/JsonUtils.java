// Stand-in for the shared plug-in utilities (com.ca.cdd.plugins.shared.utils): only what this plug-in calls.
package com.ca.cdd.plugins.shared.utils;

import com.jayway.jsonpath.JsonPath;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JsonUtils {

    public static boolean isValid(String text) {
        try {
            return new JSONParser().parse(text) != null;
        } catch (ParseException e) {
            return false;
        }
    }

    public static JSONObject jsonObjectFromInputStream(InputStream inputStream) throws IOException {
        try {
            return (JSONObject) new JSONParser().parse(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        } catch (ParseException e) {
            throw new IOException("Invalid json: " + e, e);
        }
    }

    /**
     * Every value that the JSONPath finds, as text; for example "$..name" gives the name of each row.
     */
    public static String[] extractArrayOfStringsFromJsonListByPathJson(String json, String pathJson) {
        List<Object> values = JsonPath.read(json, pathJson);
        return values.stream().map(Objects::toString).toArray(String[]::new);
    }
}
