/*
 * Supplies value lists for plug-in fields: item types, categories, priorities, assignment groups
 * and tags. Item types come from Settings and are filtered locally without any network call. The
 * other four go through getDynamicValues, which picks a URL builder and a JSON path for the kind,
 * runs a GET against the ServiceNow table API and extracts the matching strings. Each list is
 * wrapped as SerializablePair values in a DynamicValuesOutput. A maxResult of zero or less falls
 * back to the configured default everywhere.
 */
package com.ca.cdd.plugins.servicenow.services.impl;

import com.ca.cdd.plugins.servicenow.Constants;
import com.ca.cdd.plugins.servicenow.Settings;
import com.ca.cdd.plugins.servicenow.services.DynamicValuesService;
import com.ca.cdd.plugins.servicenow.utils.ServiceNowPluginUtils;
import com.ca.cdd.plugins.shared.utils.DynamicValueUtils;
import com.ca.cdd.plugins.shared.utils.JsonUtils;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;
import com.ca.rp.plugins.dto.model.SerializablePair;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.ws.rs.core.UriBuilder;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for getting dynamic values from ServiceNow API
 */
public class DynamicValuesServiceImpl implements DynamicValuesService {
    private static final Logger logger = LoggerFactory.getLogger(DynamicValuesServiceImpl.class);

    /**
     * These names serve both as switch labels in getDynamicValues and as text in its log and error
     * messages.
     */
    private static final String CATEGORIES = "Categories";
    private static final String PRIORITIES = "Priorities";
    private static final String ASSIGNMENT_GROUPS = "Assignment Groups";
    private static final String TAGS = "Tags";

    /**
     * Zero or negative means no limit was given: 0 or -1 becomes
     * Settings.getMaxItemsInDynamicResult(), while 25 stays 25.
     */
    private static int getMaxResults(int inputMaxResults) {
        final int maxResult;
        if (inputMaxResults <= 0) {
            maxResult = Settings.getMaxItemsInDynamicResult();
        } else {
            maxResult = inputMaxResults;
        }

        return maxResult;
    }

    @Override
    public DynamicValuesOutput getItemTypes(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception {
        maxResult = getMaxResults(maxResult);
        List<String> itemTypes = Settings.getServicenowContentItemsTypes();
        List<String> itemTypesNames = applyFilter(filter, maxResult, itemTypes);

        List<SerializablePair> outputValues = ServiceNowPluginUtils.stringsToSerializablePairList(itemTypesNames);

        // The count is the size of the returned, already limited list, not the number of all
        // matches.
        return new DynamicValuesOutput(outputValues, outputValues.size());
    }

    @Override
    public DynamicValuesOutput getCategories(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception {
        return getDynamicValues(dynamicValuesInput, filter, maxResult, CATEGORIES);
    }

    @Override
    public DynamicValuesOutput getPriorities(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception {
        return getDynamicValues(dynamicValuesInput, filter, maxResult, PRIORITIES);
    }

    @Override
    public DynamicValuesOutput getAssignmentGroups(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception {
        return getDynamicValues(dynamicValuesInput, filter, maxResult, ASSIGNMENT_GROUPS);
    }

    @Override
    public DynamicValuesOutput getTags(DynamicValuesInput dynamicValuesInput, String filter, int maxResult) throws Exception {
        return getDynamicValues(dynamicValuesInput, filter, maxResult, TAGS);
    }

    private DynamicValuesOutput getDynamicValues(DynamicValuesInput dynamicValuesInput, String filter,
                                                 int maxResult, String propertyName) throws Exception {
        // Normalized once here, so every URL builder below receives a positive limit.
        maxResult = getMaxResults(maxResult);
        Map<String, String> endPointProperties = dynamicValuesInput.getEndPointProperties();
        Map<String, SerializablePair> pluginServiceContext = dynamicValuesInput.getPluginServiceContext();

        List<SerializablePair> outputValues;
        try {
            String url;
            String pathJson;
            // Each kind needs its own table and its own result field: sys_choice rows expose
            // label, while user group and label rows expose name.
            switch (propertyName) {
                case CATEGORIES:
                    url = buildCategoriesUrl(endPointProperties, pluginServiceContext, filter, maxResult);
                    // Recursive descent collects every label field anywhere in the reply; the
                    // query requests only label, so these are the choice labels.
                    pathJson = "$..label";
                    break;
                case PRIORITIES:
                    url = buildPrioritiesUrl(endPointProperties, pluginServiceContext, filter, maxResult);
                    pathJson = "$..label";
                    break;
                case ASSIGNMENT_GROUPS:
                    url = buildAssignmentGroupsUrl(endPointProperties, filter, maxResult);
                    pathJson = "$..name";
                    break;
                case TAGS:
                    url = buildTagsUrl(endPointProperties, filter, maxResult);
                    pathJson = "$..name";
                    break;
                // Any other name is rejected, and the catch below logs it and rethrows it.
                default:
                    throw new Exception("Unknown property name " + propertyName);
            }

            logger.debug("URL for get {} = [{}]", propertyName, url);
            JSONObject result = ServiceNowPluginUtils.executeGetRequest(endPointProperties, url);

            // An empty list is treated as an error, with a message such as "There are no Tags for
            // this Item.", rather than returning an empty output.
            if (!resultIsPresent(result)) {
                throw new Exception(String.format("There are no %s for this Item.", propertyName));
            }

            String[] properties = JsonUtils.extractArrayOfStringsFromJsonListByPathJson(result.toJSONString(), pathJson);
            outputValues = ServiceNowPluginUtils.stringsToSerializablePairList(Arrays.asList(properties));
        } catch (Exception e) {
            logger.error("Failed getting " + propertyName + " from ServiceNow API", e);
            throw e;
        }

        return new DynamicValuesOutput(outputValues, outputValues.size());
    }

    private String buildCategoriesUrl(Map<String, String> endPointProperties,
                                      Map<String, SerializablePair> pluginServiceContext,
                                      String filter, int maxResult) {
        // Categories match labels that start with the filter, while priorities below use a LIKE
        // match; the operator text comes from the enum's toString through string concatenation.
        return buildUrlForSysChoiceTable(endPointProperties, pluginServiceContext, filter,
                maxResult, Constants.GlideQueryOperators.STARTSWITH, "category");
    }

    private String buildPrioritiesUrl(Map<String, String> endPointProperties,
                                      Map<String, SerializablePair> pluginServiceContext,
                                      String filter, int maxResult) {
        return buildUrlForSysChoiceTable(endPointProperties, pluginServiceContext, filter,
                maxResult, Constants.GlideQueryOperators.LIKE, "priority");
    }

    private String buildUrlForSysChoiceTable(Map<String, String> endPointProperties,
                                             Map<String, SerializablePair> pluginServiceContext,
                                             String filter,
                                             int maxResult, Constants.GlideQueryOperators filterOperator, String elementName) {
        // Queries sys_choice for choices of one element on one table; pluginServiceContext must
        // hold an item_type entry with a non-null value, whose text is lowercased, trimmed and has
        // its spaces replaced, so "Change Request" becomes change_request.
        return UriBuilder.fromPath(endPointProperties.get("url"))
                .path("/api/now/table")
                .path("sys_choice")
                .queryParam("sysparm_query", "label" + filterOperator + filter)
                .queryParam("element", elementName)
                .queryParam("name", pluginServiceContext.get("item_type").getValue().toString().toLowerCase().trim()
                        .replace(" ", "_"))
                .queryParam("sysparm_fields", "label")
                .queryParam("sysparm_limit", maxResult)
                .build()
                .toString();
    }

    /**
     * Matches group names containing the filter, returning only the name field and at most
     * maxResult rows.
     */
    private String buildAssignmentGroupsUrl(Map<String, String> endPointProperties, String filter, int maxResult) {
        return UriBuilder.fromPath(endPointProperties.get("url"))
                .path("/api/now/table")
                .path("sys_user_group")
                .queryParam("sysparm_query", "name" + Constants.GlideQueryOperators.LIKE + filter)
                .queryParam("sysparm_fields", "name")
                .queryParam("sysparm_limit", maxResult)
                .build()
                .toString();
    }

    /**
     * Tags are read from the label table, matching names that start with the filter.
     */
    private String buildTagsUrl(Map<String, String> endPointProperties, String filter, int maxResult) {
        return UriBuilder.fromPath(endPointProperties.get("url"))
                .path("/api/now/table")
                .path("label")
                .queryParam("sysparm_query", "name" + Constants.GlideQueryOperators.STARTSWITH + filter)
                .queryParam("sysparm_fields", "name")
                .queryParam("sysparm_limit", maxResult)
                .build()
                .toString();
    }

    private boolean resultIsPresent(JSONObject result) {
        // True when the result array has at least one entry.
        return ((JSONArray) result.get("result")).size() > 0;
    }

    private List<String> applyFilter(String filter, int maxResult, List<String> areas) {
        String regexFilter = DynamicValueUtils.getRegexFilter(filter);
        // Duplicates are dropped before filtering, nulls are removed before matches is called on
        // each name, and the limit is applied last, so maxResult counts matching names only.
        return areas
                .stream()
                .distinct()
                .filter(Objects::nonNull)
                .filter(name -> name.matches(regexFilter))
                .limit(maxResult)
                .collect(Collectors.toList());
    }
}
