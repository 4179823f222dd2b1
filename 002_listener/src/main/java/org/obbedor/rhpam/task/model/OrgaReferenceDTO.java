/*
 * Organisation reference of a create-task request: a single orgaId nested under orgaReference.
 */
package org.obbedor.rhpam.task.model;

public class OrgaReferenceDTO {

    private String orgaId;

    public String getOrgaId() {
        return orgaId;
    }

    public void setOrgaId(String orgaId) {
        this.orgaId = orgaId;
    }
}
