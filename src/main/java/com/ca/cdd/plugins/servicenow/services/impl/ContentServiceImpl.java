/*
 * Imports records from a ServiceNow table as external content. getContent builds a table-API URL
 * from the content source filters, runs one GET, and maps each returned record to an
 * ExternalContent. Before that, tag names are turned into label sys_ids with a separate GET. When
 * any record comes back, the table's state choices are fetched once to turn raw state values into
 * readable labels. Failures are logged and then rethrown unchanged.
 */
package com.ca.cdd.plugins.servicenow.services.impl;

import com.ca.cdd.plugins.servicenow.Settings;
import com.ca.cdd.plugins.servicenow.services.ContentService;
import com.ca.cdd.plugins.servicenow.utils.ServiceNowPluginUtils;
import com.ca.cdd.plugins.shared.utils.JsonUtils;
import com.ca.rp.plugins.dto.model.ExternalContent;
import com.ca.rp.plugins.dto.model.ExternalContentSourceInput;
import com.ca.rp.plugins.dto.model.ExternalContentSourceResponse;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.ws.rs.core.UriBuilder;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentServiceImpl implements ContentService {

    private static final Logger logger = LoggerFactory.getLogger(ContentServiceImpl.class);

    @Override
    public ExternalContentSourceResponse getContent(ExternalContentSourceInput externalContentSourceInput) throws Exception {
        Map<String, String> contentSourceProperties = externalContentSourceInput.getContentSourceProperties();
        Map<String, String> endPointProperties = externalContentSourceInput.getEndPointProperties();
        try {
            String url = buildUrlForImportContentByFilters(contentSourceProperties, endPointProperties);
            logger.debug("URL for import content = [{}]", url);
            JSONObject result = ServiceNowPluginUtils.executeGetRequest(endPointProperties, url);
            return buildExternalContentSourceResponse(contentSourceProperties, endPointProperties, result);
        } catch (Exception e) {
            logger.error("Failed getting content. Message: " + e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Builds /api/now/table/<item type> on the url endpoint property. The item type is lowercased
     * and its spaces become underscores, so "Change Request" gives change_request. Each non-blank
     * filter then adds a query parameter.
     */
    private String buildUrlForImportContentByFilters(Map<String, String> contentSourceProperties, Map<String, String> endPointProperties)
                                                                        throws Exception {
        String itemType = contentSourceProperties.get("item_type");
        String category = contentSourceProperties.get("category");
        String priority = contentSourceProperties.get("priority");
        String assignmentGroup = contentSourceProperties.get("assignment_group");
        // Tags are resolved before the item-type check, so the tag lookup request goes out even
        // when the item type turns out blank.
        String[] tagIds = getSysIdsForTags(contentSourceProperties, endPointProperties);
        String customFields = contentSourceProperties.get("custom_fields");

        // The assignment inside the test keeps the trimmed item type for the category check below.
        if (itemType == null || (itemType = itemType.trim()).isEmpty()) {
            logger.error("Missing Item type.");
            throw new Exception("Item should be present");
        }

        UriBuilder url = UriBuilder.fromPath(endPointProperties.get("url"))
                .path("/api/now/table")
                .path(itemType.toLowerCase().trim().replace(" ", "_"));

        //tags
        if (tagIds != null) {
            // Each tag sys_id becomes a sys_tags.<id>=<id> condition, and the conditions are
            // joined with ^ (AND), so a record must carry every tag. For example, ids a1 and b2
            // give sys_tags.a1=a1^sys_tags.b2=b2. A null array means no tags were given, and then
            // no sysparm_query is added.
            List<String> conditions = new ArrayList<>();
            for (String tagId : tagIds) {
                conditions.add("sys_tags." + tagId + "=" + tagId);
            }
            // When no label has the names, no record can carry the tags, so the query matches none.
            String query = conditions.isEmpty() ? "sys_idISEMPTY" : String.join("^", conditions);
            url.queryParam("sysparm_query", query);
        }

        if (category != null && !(category = category.trim()).isEmpty()) {
            // Category is accepted only for item types listed in Settings. The check uses the
            // trimmed but not lowercased item type, so its case must match the list exactly;
            // otherwise the import fails.
            if (Settings.getServicenowContentItemsTypes().contains(itemType)) {
                url.queryParam("category", category);
            } else {
                logger.error("Selected Item type [{}] does not support Category filter.", itemType);
                throw new Exception("The selected item type does not support Category filter");
            }
        }

        if (priority != null && !(priority = priority.trim()).isEmpty()) {
            // Priority and assignment group are passed as is, under query names equal to their
            // field names.
            url.queryParam("priority", priority);
        }

        if (assignmentGroup != null && !(assignmentGroup = assignmentGroup.trim()).isEmpty()) {
            url.queryParam("assignment_group", assignmentGroup);
        }

        if (customFields != null && !(customFields = customFields.trim()).isEmpty()) {
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                // Custom fields must be a JSON object of strings, e.g. {"impact":"2"} adds
                // impact=2. The JSON literal null yields a null map and adds nothing. A parse
                // failure is logged and rethrown as the IOException.
                Map<String, String> properties = objectMapper.readValue(customFields, new TypeReference<Map<String, String>>(){});
                if (properties != null) {
                    for (Map.Entry<String, String> entry : properties.entrySet()) {
                        url.queryParam(entry.getKey(), entry.getValue());
                    }
                }
            } catch (IOException e) {
                logger.error("Error when parse Custom Fields. Message: " + e.getMessage(), e);
                throw e;
            }
        }

        // UriBuilder encodes the query values when it builds the string.
        return url.build().toString();
    }

    /**
     * Returns null when the tags property is missing or blank. Otherwise it returns the sys_id
     * values that JsonUtils collects at any depth of the label response through the $..sys_id
     * path.
     */
    private String[] getSysIdsForTags(Map<String, String> contentSourceProperties, Map<String, String> endPointProperties) throws Exception {
        String[] tagIds = null;
        String tags = contentSourceProperties.get("tags");
        if (tags != null && !(tags = tags.trim()).isEmpty()) {
            // Only commas separate tags, and a semicolon fails the request. Names are trimmed after
            // the split, so "a, b" names a and b.
            if (tags.contains(";")) {
                throw new Exception("Tags should be separated by comma \",\"");
            }
            // The split drops trailing empty pieces, so "red, blue," gives red and blue. A leading
            // comma keeps an empty first name, which yields a "name=" condition.
            String[] tagNames = tags.split("\\s*,\\s*");
            String url = buildUrlForGettingTagIdsByNames(endPointProperties, tagNames);
            JSONObject result = ServiceNowPluginUtils.executeGetRequest(endPointProperties, url);
            tagIds = JsonUtils.extractArrayOfStringsFromJsonListByPathJson(result.toJSONString(), "$..sys_id");
        }

        return tagIds;
    }

    /**
     * Names are ORed, so red and blue give name=red^ORname=blue. Only the sys_id field is
     * requested.
     */
    private String buildUrlForGettingTagIdsByNames(Map<String, String> endPointProperties, String[] tagNames) {
        List<String> conditions = new ArrayList<>();
        for (String tagName : tagNames) {
            conditions.add("name=" + tagName);
        }
        String query = String.join("^OR", conditions);

        return UriBuilder.fromPath(endPointProperties.get("url"))
                .path("/api/now/table")
                .path("label")
                .queryParam("sysparm_query", query)
                .queryParam("sysparm_fields", "sys_id")
                .build().toString();
    }

    /**
     * When the result array is empty, the state lookup request is skipped and an empty list is
     * still reported as finished.
     */
    private ExternalContentSourceResponse buildExternalContentSourceResponse(Map<String, String> contentSourceProperties,
                                                                             Map<String, String> endPointProperties,
                                                                             JSONObject result)
            throws IOException, CommunicationException {
        ExternalContentSourceResponse externalContentSourceResponse;
        List<ExternalContent> contentItems = new ArrayList<>();

        JSONArray items = (JSONArray)result.get("result");

        if (items.size() > 0) {
            Map<String, String> statesMap = getReadableStates(contentSourceProperties, endPointProperties);

            for (Object item : items) {
                contentItems.add(buildExternalContent((JSONObject)item, statesMap));
            }
        }
        externalContentSourceResponse = ExternalContentSourceResponse.createResponseForFinished(
                "Finished", "Import Completed", contentItems, Collections.emptyList());
        logger.info("Successfully imported {} items.", contentItems.size());

        return externalContentSourceResponse;
    }

    /**
     * The record number becomes the id and sys_id the external id. short_description fills both
     * the content and the display type.
     */
    private ExternalContent buildExternalContent(JSONObject item, Map<String, String> statesMap) {
        ExternalContent contentItem = new ExternalContent();
        contentItem.setId((String)item.get("number"));
        contentItem.setExternalId((String)item.get("sys_id"));
        contentItem.setContent((String)item.get("short_description"));
        contentItem.setDisplayType((String)item.get("short_description"));
        // The state is turned into a string to match the choice-value keys. A state with no
        // matching choice gets a fixed message instead.
        String status = statesMap.getOrDefault(item.get("state").toString(), "Failed to get status for this item");
        contentItem.setStatus(status);

        return contentItem;
    }

    /**
     * Reads sys_choice rows for the state element of the item's table, named with the same
     * normalization as the main URL. Each value is mapped to its label, so a row with value "3"
     * and label "Closed" maps 3 to Closed.
     */
    private Map<String, String> getReadableStates(Map<String, String> contentSourceProperties, Map<String, String> endPointProperties)
                                                                        throws IOException, CommunicationException  {
        Map<String, String> statesMap = new HashMap<>();
        String url = UriBuilder.fromPath(endPointProperties.get("url"))
                .path("/api/now/table")
                .path("sys_choice")
                .queryParam("element", "state")
                .queryParam("name", contentSourceProperties.get("item_type").toLowerCase().trim().replace(" ", "_"))
                .queryParam("sysparm_fields", "value,label")
                .build().toString();
        JSONObject result = ServiceNowPluginUtils.executeGetRequest(endPointProperties, url);
        JSONArray items = (JSONArray)result.get("result");

        for (Object item : items) {
            JSONObject jsonItem = (JSONObject) item;
            // A repeated value keeps the last label seen.
            statesMap.put(jsonItem.get("value").toString(), jsonItem.get("label").toString());
        }

        return statesMap;
    }
}
