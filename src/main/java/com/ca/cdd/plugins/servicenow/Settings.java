/*
 * Loads a classpath properties file once, at class initialisation, into two static fields that the
 * getters only read, so the file is never reread. If loading ends in an IOException both fields
 * stay null; the item-types getter then throws, while the cap getter falls back to 20.
 */
package com.ca.cdd.plugins.servicenow;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Settings {
    private static final Logger logger = LoggerFactory.getLogger(Settings.class);

    private static List<String> SERVICENOW_CONTENT_ITEMS_TYPES = null;
    private static Integer MAX_ITEMS_IN_DYNAMIC_RESULT = null;

    private static final int DEFAULT_MAX_RESULTS=20;
    private static final String FILE_NAME = "settings.properties";
    private static final String ITEM_TYPES_PROPERTY_NAME = "cdd.plugins.servicenow.content_items.type";
    private static final String MAX_RESULTS_PROPERTY_NAME = "cdd.plugins.max_items_in_dynamic_result";
    static {
        Properties properties = new Properties();
        try (InputStream inputStream = Settings.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
            // getResourceAsStream returns null instead of throwing when the file is absent, so
            // this check turns that case into an IOException that the catch below handles.
            if (inputStream == null) {
                String msg = "Unable to find properties file: " + FILE_NAME;
                logger.error(msg);
                throw new FileNotFoundException(msg);
            }

            //load a properties file from class path, inside static method
            properties.load(inputStream);

            //get the property values and read values from properties file
            SERVICENOW_CONTENT_ITEMS_TYPES = Arrays.asList(properties.getProperty(ITEM_TYPES_PROPERTY_NAME).trim().split("\\s*,\\s*"));
            // The split above trims first and then splits on commas with any surrounding
            // whitespace, so " a , b,c" gives [a, b, c]. A missing key makes trim throw
            // NullPointerException, and a non-numeric cap throws NumberFormatException; neither is
            // an IOException, so both fail class initialisation.
            MAX_ITEMS_IN_DYNAMIC_RESULT = Integer.parseInt(properties.getProperty(MAX_RESULTS_PROPERTY_NAME));

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static List<String> getServicenowContentItemsTypes() throws Exception {
        if (SERVICENOW_CONTENT_ITEMS_TYPES != null) {
            return SERVICENOW_CONTENT_ITEMS_TYPES;
        }
        String msg = String.format("Variable \"%s\" has been not initialized. Check \"%s\" file.", ITEM_TYPES_PROPERTY_NAME, FILE_NAME);
        logger.error(msg);
        throw new Exception(msg);
    }

    public static int getMaxItemsInDynamicResult() {
        if (MAX_ITEMS_IN_DYNAMIC_RESULT != null) {
            return MAX_ITEMS_IN_DYNAMIC_RESULT;
        }

        return DEFAULT_MAX_RESULTS;
    }
}
