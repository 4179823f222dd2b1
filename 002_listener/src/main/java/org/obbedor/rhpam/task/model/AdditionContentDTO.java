/*
 * Immutable key and value pair carried in CreateTaskRequest.additionalContentList, such as a task
 * input variable.
 */
package org.obbedor.rhpam.task.model;

public class AdditionContentDTO {

    private String key;

    private String value;

    public AdditionContentDTO(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
