/*
 * Engine coordinates of a user task (deployment, process, process instance and task instance),
 * carried in CreateTaskRequest.jbpmTask.
 */
package org.obbedor.rhpam.task.model;

public class JBPMTaskDTO {

    private String deploymentId;

    private String processId;

    /**
     * The ids are boxed, so an unknown id can stay null rather than become 0.
     */
    private Long processInstanceId;

    private Long taskInstanceId;

    public String getDeploymentId() {
        return deploymentId;
    }

    public void setDeploymentId(String deploymentId) {
        this.deploymentId = deploymentId;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public Long getTaskInstanceId() {
        return taskInstanceId;
    }

    public void setTaskInstanceId(Long taskInstanceId) {
        this.taskInstanceId = taskInstanceId;
    }
}
