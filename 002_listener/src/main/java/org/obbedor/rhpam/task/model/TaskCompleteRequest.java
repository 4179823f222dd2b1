/*
 * JSON body sent when a task completes: an author, a comment, a resolution date, and the task's
 * output values as resolutionParameters.
 */
package org.obbedor.rhpam.task.model;

import java.util.Date;
import java.util.Map;

public class TaskCompleteRequest {

    private String author;

    private String resolutionComment;

    private Date resolutionDate;

    /**
     * Values are strings only. The listener test sees the output "remark" with the value "ok ✓"
     * arrive here unchanged.
     */
    private Map<String, String> resolutionParameters;

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getResolutionComment() {
        return resolutionComment;
    }

    public void setResolutionComment(String resolutionComment) {
        this.resolutionComment = resolutionComment;
    }

    public Date getResolutionDate() {
        return resolutionDate;
    }

    public void setResolutionDate(Date resolutionDate) {
        this.resolutionDate = resolutionDate;
    }

    public Map<String, String> getResolutionParameters() {
        return resolutionParameters;
    }

    public void setResolutionParameters(Map<String, String> resolutionParameters) {
        this.resolutionParameters = resolutionParameters;
    }
}
