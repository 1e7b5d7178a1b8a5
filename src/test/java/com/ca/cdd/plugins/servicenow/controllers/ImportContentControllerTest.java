/*
 * Seeds two state choices, two labels and six change requests. It then posts content-source
 * properties to the contents resource and checks which records come back as items and how their
 * id, content and status are filled. importItems asserts a 200 status before returning the item
 * list, so a rejected request fails there with the reply in the message.
 */
package com.ca.cdd.plugins.servicenow.controllers;

import com.ca.cdd.plugins.servicenow.PluginTestSupport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ImportContentControllerTest extends PluginTestSupport {
    /**
     * sys_id of the "blue" label. Records store label sys_ids in sys_tags, while the tags property
     * names labels by name.
     */
    private String blue;

    @BeforeEach
    void addRecords() {
        insert("sys_choice", "name", "change_request", "element", "state", "value", "-5", "label", "New");
        insert("sys_choice", "name", "change_request", "element", "state", "value", "-1", "label", "Implement");
        // Records refer to labels by sys_id, so the id is taken from the record that insert
        // returns.
        blue = insert("label", "name", "blue").get("sys_id").toString();
        String green = insert("label", "name", "green").get("sys_id").toString();
        // Each record but the first fails exactly one of the filters used below.
        record("match", "-5", "software", "2", "g1", blue, "core");
        record("other category", "-1", "hardware", "2", "g1", blue, "core");
        record("other priority", "-5", "software", "3", "g1", blue, "core");
        record("other group", "-5", "software", "2", "g2", blue, "core");
        record("other tag", "-5", "software", "2", "g1", green, "core");
        // State "9" has no sys_choice entry, which the first test expects to give the fallback
        // status text.
        record("other team", "9", "software", "2", "g1", blue, "edge");
    }

    private void record(String description, String state, String category, String priority, String group, String tag,
                        String team) {
        // sys_tags is a JSON array of label sys_ids, unlike the other fields, which are strings.
        JSONArray tags = new JSONArray();
        tags.add(tag);
        // map() returns a Map<String, String>, so it is copied into a Map<String, Object> that can
        // hold the array.
        Map<String, Object> record = new HashMap<>(map("short_description", description, "state", state,
                "category", category, "priority", priority, "assignment_group", group, "u_team", team));
        record.put("sys_tags", tags);
        serviceNow.insert("change_request", record);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> importItems(String... properties) throws Exception {
        // The properties go under contentSourceProperties, next to the endpoint that body() adds.
        Map<String, Object> response = post("/content-source/contents", body("contentSourceProperties", map(properties)));
        assertEquals(200, status, response.toString());
        return (List<Map<String, Object>>) response.get("items");
    }

    @Test
    void importsTheItemTypesRecordsWithReadableStates() throws Exception {
        List<Map<String, Object>> items = importItems("item_type", "Change Request");

        // With only an item type, all six change requests are imported.
        assertEquals(6, items.size());
        Map<String, Object> first = items.get(0);
        // An item's id is the record's number, and its content is the short description.
        assertEquals(find("change_request", "short_description", "match").get(0).get("number"), first.get("id"));
        assertEquals("match", first.get("content"));
        // Status is the label of the state choice: -5 gives "New" and -1 gives "Implement". State
        // 9 has no choice, so it gives the fixed failure text.
        assertEquals(Arrays.asList("New", "Implement", "Failed to get status for this item"),
                Arrays.asList(first.get("status"), items.get(1).get("status"), items.get(5).get("status")));
    }

    @Test
    void narrowsByCategoryPriorityGroupTagsAndCustomFields() throws Exception {
        // The item type is padded with spaces on both sides and still matches. custom_fields is a
        // JSON object mapping field to value, here u_team to core.
        List<Map<String, Object>> items = importItems("item_type", " Change Request ", "category", "software",
                "priority", "2", "assignment_group", "g1", "tags", "blue", "custom_fields", "{\"u_team\": \"core\"}");

        assertEquals(Arrays.asList("match"), items.stream().map(item -> item.get("content")).collect(Collectors.toList()));
    }

    @Test
    void trimsTagNamesAndImportsNothingWhenNoLabelHasTheNames() throws Exception {
        // The names are trimmed. "red" matches no label and "green" does, so the filter uses the
        // labels it finds.
        List<Map<String, Object>> items = importItems("item_type", "Change Request", "tags", "red, green");

        assertEquals(Arrays.asList("other tag"), items.stream().map(item -> item.get("content")).collect(Collectors.toList()));
        // When no label has any of the names, nothing is imported; the tag filter is not dropped.
        assertEquals(0, importItems("item_type", "Change Request", "tags", "red").size());
    }

    @Test
    void rejectsAMissingItemTypeACategoryItDoesNotAllowAndSemicolonTags() throws Exception {
        // A blank item type counts as missing.
        assertEquals("Item should be present",
                post("/content-source/contents", body("contentSourceProperties", map("item_type", " "))).get("message"));
        assertEquals("The selected item type does not support Category filter",
                post("/content-source/contents", body("contentSourceProperties", map("item_type", "Change Task",
                        "category", "software"))).get("message"));
        assertEquals("Tags should be separated by comma \",\"",
                post("/content-source/contents", body("contentSourceProperties", map("item_type", "Change Request",
                        "tags", "blue;green"))).get("message"));
        // Only the status of the last post is checked.
        assertEquals(400, status);
    }
}
