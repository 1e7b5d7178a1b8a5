/*
 * Seeds choice, group and label records, then posts to the dynamic-values resources and compares
 * the returned value lists. Categories and priorities are looked up for the item type given in
 * pluginServiceContext. Assignment groups and tags come from their own tables. values() also
 * checks that each reply's count equals the length of its list.
 */
package com.ca.cdd.plugins.servicenow.controllers;

import com.ca.cdd.plugins.servicenow.PluginTestSupport;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Pick-list values: item types from settings.properties, the rest from ServiceNow.
 */
class DynamicValuesControllerTest extends PluginTestSupport {

    @BeforeEach
    void addChoices() {
        for (String category : new String[]{"Software", "Hardware", "Network"}) {
            insert("sys_choice", "name", "change_request", "element", "category", "value", category.toLowerCase(), "label", category);
        }
        // Same value but a choice of the incident table. It must not appear among the change
        // request categories, which is why the unfiltered count stays at 3.
        insert("sys_choice", "name", "incident", "element", "category", "value", "software", "label", "Software Inquiry");
        for (String priority : new String[]{"1 - Critical", "2 - High", "3 - Moderate"}) {
            // substring(0, 1) takes the leading digit as the stored value, so "2 - High" is stored
            // with value "2".
            insert("sys_choice", "name", "change_request", "element", "priority", "value", priority.substring(0, 1), "label", priority);
        }
        for (String group : new String[]{"Network Team", "Service Desk", "Database"}) {
            insert("sys_user_group", "name", group);
        }
        // The mixed case shows the prefix match ignores case: "re" matches "release" and
        // "Regression" but not "hotfix".
        for (String tag : new String[]{"release", "Regression", "hotfix"}) {
            insert("label", "name", tag);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Object> values(String path, Object body) throws Exception {
        Map<String, Object> output = post("/dynamic-values/" + path, body);
        List<Map<String, Object>> values = (List<Map<String, Object>>) output.get("values");
        // Jackson parses the small count number as an Integer, so it compares equal to the boxed
        // list size.
        assertEquals(values.size(), output.get("count"));
        // Keeps only the value of each key/value pair, so the assertions compare plain strings.
        return values.stream().map(pair -> pair.get("value")).collect(Collectors.toList());
    }

    private Map<String, Object> itemTypeBody() {
        // The value has a leading space and the key does not. Either way, the category and
        // priority tests expect the change request choices.
        return body("pluginServiceContext", Collections.singletonMap("item_type",
                map("key", "Change Request", "value", " Change Request")));
    }

    @Test
    void itemTypesAreFilteredAndCapped() throws Exception {
        // filter=INC matches "Incident" regardless of case. max_results=2 keeps the first two in
        // the order returned. With no parameters, three item types come back.
        assertEquals(Collections.singletonList("Incident"), values("item-types?filter=INC", Collections.emptyMap()));
        assertEquals(Arrays.asList("Change Request", "Incident"), values("item-types?max_results=2", Collections.emptyMap()));
        assertEquals(3, values("item-types", Collections.emptyMap()).size());
    }

    @Test
    void categoriesOfTheItemTypeStartWithTheFilter() throws Exception {
        // filter=so keeps only the categories that start with "so": Software, but not Hardware or
        // Network.
        assertEquals(Collections.singletonList("Software"), values("categories?filter=so", itemTypeBody()));
        assertEquals(3, values("categories", itemTypeBody()).size());
        assertEquals(2, values("categories?max_results=2", itemTypeBody()).size());
    }

    @Test
    void prioritiesOfTheItemTypeContainTheFilter() throws Exception {
        // "high" sits inside "2 - High" rather than at its start, so priorities use a
        // case-insensitive contains match.
        assertEquals(Collections.singletonList("2 - High"), values("priorities?filter=high", itemTypeBody()));
    }

    @Test
    void assignmentGroupsContainTheFilter() throws Exception {
        // "desk" occurs inside "Service Desk" and in no other group name.
        assertEquals(Collections.singletonList("Service Desk"), values("assignment-groups?filter=desk", body()));
    }

    @Test
    void tagsStartWithTheFilter() throws Exception {
        assertEquals(Arrays.asList("release", "Regression"), values("tags?filter=re", body()));
    }

    @Test
    void noValuesAtAllAnswer400WithErrorCodeUnexpected() throws Exception {
        // "zzz" matches no tag, and the plug-in treats an empty result as an error rather than
        // returning an empty list.
        Map<String, Object> error = post("/dynamic-values/tags?filter=zzz", body());

        assertEquals(400, status);
        assertEquals("UNEXPECTED", error.get("errorCode"));
        assertEquals("There are no Tags for this Item.", error.get("message"));

        // A body with neither endpoint properties nor an item type also ends in 400.
        post("/dynamic-values/categories", Collections.emptyMap());
        assertEquals(400, status);
    }
}
