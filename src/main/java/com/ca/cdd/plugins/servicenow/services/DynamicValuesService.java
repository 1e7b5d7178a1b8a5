/*
 * Contract for looking up selectable item types, categories, priorities, assignment groups and
 * tags for a dynamic-values input. Every method takes the same search string and page number, so
 * each list can be filtered and paged the same way. Any method may throw.
 */
package com.ca.cdd.plugins.servicenow.services;

import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.DynamicValuesOutput;

public interface DynamicValuesService {

    DynamicValuesOutput getItemTypes(DynamicValuesInput dynamicValuesInput, String searchString, int pageNumber) throws Exception;

    DynamicValuesOutput getCategories(DynamicValuesInput dynamicValuesInput, String searchString, int pageNumber) throws Exception;

    DynamicValuesOutput getPriorities(DynamicValuesInput dynamicValuesInput, String searchString, int pageNumber) throws Exception;

    DynamicValuesOutput getAssignmentGroups(DynamicValuesInput dynamicValuesInput, String searchString, int pageNumber) throws Exception;

    DynamicValuesOutput getTags(DynamicValuesInput dynamicValuesInput, String searchString, int pageNumber) throws Exception;
}
