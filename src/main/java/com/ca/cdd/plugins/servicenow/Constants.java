/*
 * Holds the plugin's shared keys and fixed values: keys for endpoint and task property maps,
 * remote table and REST query parameter names, status messages, proxy keys and record field names.
 * Every static final field here is a compile-time constant that javac copies into the classes
 * reading it, so changing one needs those classes recompiled.
 */
package com.ca.cdd.plugins.servicenow;

public class Constants {
    public static final String URL = "url";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    public static final String ITEM_TYPE = "item_type";
    /**
     * Read by the create-task, update-ticket and wait-for-approval controllers to choose the kind
     * of record; the update-task controller reads TASK_TYPE instead.
     */
    public static final String TICKET_TYPE = "ticketType";
    public static final String TASK_TYPE = "taskType";
    public static final String REQUEST_TYPE = "Request";
    /**
     * Must match exactly, space and capitals included: the create-task and update-task controllers
     * pick their request item classes only for this string, and any other value falls to the
     * change request ones.
     */
    public static final String REQUEST_ITEM_TYPE = "Request Item";


    public static final String CATEGORY = "category";
    public static final String PRIORITY = "priority";
    public static final String ASSIGNMENT_GROUP = "assignment_group";
    public static final String STATE = "state";
    public static final String TAGS = "tags";
    public static final String CUSTOM_FIELDS = "custom_fields";

    /**
     * Query parameter names of the dynamic-values endpoints, so renaming either changes the URLs
     * callers must send.
     */
    public static final String FILTER_KEY = "filter";
    public static final String MAX_RESULTS = "max_results";
    public static final String API_NOW_TABLE = "/api/now/table";
    public static final String SYS_ITEM_TYPES = "sys_db_object";
    public static final String SYS_CHOICE = "sys_choice";
    public static final String SYS_ASSIGNMENT_GROUPS = "sys_user_group";
    public static final String FILTER_RESPONSE_BY_FIELDS = "sysparm_fields";
    public static final String SYSPARM_DISPLAY_VALUE = "sysparm_display_value";
    public static final String SYSPARM_OFFSET = "sysparm_offset";
    public static final String SYS_ID = "sys_id";
    public static final String SYS_NAME = "sys_name";
    public static final String NUMBER = "number";
    public static final String SYS_CLASS_NAME = "sys_class_name";

    public static final String CHANGE_REQUEST = "change_request";
    public static final String SYSPARAM_QUERY = "sysparm_query";
    public static final String NUMBER_EQUALS = "number=";
    public static final String LIMIT_RESULT_KEY = "sysparm_limit";

    public enum GlideQueryOperators {
        STARTSWITH,
        ENDSWITH,
        LIKE
    }

    /**
     * Evaluates to 10000, which is ten seconds when read as milliseconds as the name says.
     */
    public static final int DELAY_BETWEEN_TASKS_MS = 10*1000;
    public static final String MISSING_ENDPOINT_PARAM_MSG = "Missing mandatory endpoint parameters";

    public static final String FAILED_TO_START_MSG = "Failed to start";

    public static final String TASK_HAS_ALREADY_FINISHED = "Task has already finished";
    public static final String TASK_HAS_FINISHED = "Task has finished";
    /**
     * Sent with TASK_HAS_ALREADY_FINISHED by the create-change-request endpoint when the action is
     * not execute.
     */
    public static final String FINISHED = "Finished";

    public static final String USE_PROXY = "useProxy";
    public static final String PROXY_URL = "proxyUrl";
    public static final String PROXY_USERNAME = "proxyUsername";
    public static final String PROXY_PASSWORD = "proxyPassword";

    public static final String RESULT = "result";

    // Request
    public static final String SHORT_DESCRIPTION = "short_description";
    public static final String COMMENTS = "comments";
    public static final String CHANGE_REQUEST_ID = "changeRequestId";
    public static final String CHANGE_TASK_ID = "changeTaskId";


    public static final String ELEMENT = "element";
    public static final String NAME = "name";
    public static final String LABEL = "label";
    public static final String VALUE = "value";
}
