/*
 * User reference of a create-task request: a single userId nested under userReference.
 */
package org.obbedor.rhpam.task.model;

public class UserReferenceDTO {

    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
