/*
 * JSON body of a create-task request, serialized by property name. The listener test reads
 * taskName, callbackURL and additionalContentList from the posted JSON under exactly these names.
 */
package org.obbedor.rhpam.task.model;

import java.util.List;

public class CreateTaskRequest {

    private String source;

    private String comment;

    /**
     * Boxed Boolean, so null means not set, which is distinct from false.
     */
    private Boolean directTask;

    private Priority priority;

    private String taskName;

    private UserReferenceDTO userReference;

    private OrgaReferenceDTO orgaReference;

    private String callbackURL;

    /**
     * Engine ids (deployment, process, process instance and task) that tie the created task back
     * to its process.
     */
    private JBPMTaskDTO jbpmTask;

    /**
     * Extra name and value pairs. In the listener test, the input variable "note" arrives here as
     * the first entry.
     */
    private List<AdditionContentDTO> additionalContentList;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Boolean getDirectTask() {
        return directTask;
    }

    public void setDirectTask(Boolean directTask) {
        this.directTask = directTask;
    }

    public Priority getPriority() {
        return priority;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public UserReferenceDTO getUserReference() {
        return userReference;
    }

    public void setUserReference(UserReferenceDTO userReference) {
        this.userReference = userReference;
    }

    public OrgaReferenceDTO getOrgaReference() {
        return orgaReference;
    }

    public void setOrgaReference(OrgaReferenceDTO orgaReference) {
        this.orgaReference = orgaReference;
    }

    public String getCallbackURL() {
        return callbackURL;
    }

    public void setCallbackURL(String callbackURL) {
        this.callbackURL = callbackURL;
    }

    public JBPMTaskDTO getJbpmTask() {
        return jbpmTask;
    }

    public void setJbpmTask(JBPMTaskDTO jbpmTask) {
        this.jbpmTask = jbpmTask;
    }

    public List<AdditionContentDTO> getAdditionalContentList() {
        return additionalContentList;
    }

    public void setAdditionalContentList(List<AdditionContentDTO> additionalContentList) {
        this.additionalContentList = additionalContentList;
    }
}
