/*
 * Forwards jBPM human-task lifecycle events to an external task API over HTTP, and logs every
 * other before and after event. When a task is added, a JSON create request is posted to the
 * configured API URL. It carries the task name, the assignees, the process identifiers, the input
 * variables and a callback URL that points at the KIE server task-state endpoint. When a task is
 * completed, a JSON completion request with the stringified output variables is posted to a path
 * built from the task's identifiers. The callback base URL is worked out on first use and then
 * kept in a field. JSON and HTTP failures are logged and not thrown back to the engine.
 */
package org.obbedor.rhpam.listener;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.kie.api.task.TaskEvent;
import org.kie.api.task.TaskLifeCycleEventListener;
import org.kie.api.task.model.OrganizationalEntity;
import org.kie.api.task.model.Task;
import org.kie.api.task.model.TaskData;
import org.kie.internal.task.api.model.InternalPeopleAssignments;
import org.kie.server.api.KieServerEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.obbedor.rhpam.task.model.AdditionContentDTO;
import org.obbedor.rhpam.task.model.CreateTaskRequest;
import org.obbedor.rhpam.task.model.JBPMTaskDTO;
import org.obbedor.rhpam.task.model.OrgaReferenceDTO;
import org.obbedor.rhpam.task.model.Priority;
import org.obbedor.rhpam.task.model.TaskCompleteRequest;
import org.obbedor.rhpam.task.model.UserReferenceDTO;

/**
 * Each constructor delegates to the one with one fewer argument, so the server id is always
 * resolved before namespace or kieApiUrl are set.
 */
public class UserTaskListener implements TaskLifeCycleEventListener {

    /**
     * Logger.
     */
    private Logger log = LoggerFactory.getLogger(UserTaskListener.class);


    /**
     * Base endpoint of the task API. Create requests are posted to it unchanged; completion
     * requests append the deployment, process instance and task ids plus "/complete".
     */
    private String apiUrl;

    /**
     * Base of the KIE server URL used in callbacks. When null it is derived in getCallbackUrl and
     * then stored here, so later changes to namespace or the environment are not picked up.
     */
    private String kieApiUrl;

    /**
     * Only consulted when kieApiUrl is null; it becomes part of a cluster-local service host name.
     */
    private String namespace;

    /**
     * Used both as the "source" of created tasks and as the host name of a derived callback URL.
     */
    private String serverId;


    /**
     * A non-null kieApiUrl here skips the dynamic derivation entirely; passing null keeps it.
     */
    public UserTaskListener(String url, String namespace, String kieApiUrl)  {
        this(url, namespace);
        this.kieApiUrl = kieApiUrl;

    }

    /**
     * A null namespace makes getCallbackUrl fall back to the KIE_SERVER_LOCATION environment
     * variable.
     */
    public UserTaskListener(String url, String namespace) {
        this(url);

        this.namespace = namespace;

    }

    public UserTaskListener(String url) {
        this.apiUrl = url;
        // Read once at construction; if the server id is null, the server name is used instead.
        this.serverId = KieServerEnvironment.getServerId();
        if (this.serverId == null) {
            this.serverId = KieServerEnvironment.getServerName();
        }
    }

    @Override
    public void beforeTaskActivatedEvent(TaskEvent taskEvent) {
        this.log.info("beforeTaskActivatedEvent {}", taskEvent.getTask(), taskEvent.getTaskContext());
    }

    @Override
    public void beforeTaskClaimedEvent(TaskEvent taskEvent) {
        this.log.info("beforeTaskClaimedEvent {}", taskEvent);
    }

    @Override
    public void beforeTaskSkippedEvent(TaskEvent taskEvent) {
        this.log.info("beforeTaskSkippedEvent {}", taskEvent);
    }

    @Override
    public void beforeTaskStartedEvent(TaskEvent taskEvent) {
        this.log.info("beforeTaskStartedEvent {}", taskEvent);
    }

    @Override
    public void beforeTaskStoppedEvent(TaskEvent taskEvent) {
        this.log.info("beforeTaskStoppedEvent {}", taskEvent);
    }

    @Override
    public void beforeTaskCompletedEvent(TaskEvent taskEvent) {
        this.log.info("beforeTaskCompletedEvent {}", taskEvent);
    }

    @Override
    public void beforeTaskFailedEvent(TaskEvent taskEvent) {
        this.log.info("beforeTaskFailedEvent {}", taskEvent);
    }

    @Override
    public void beforeTaskAddedEvent(TaskEvent taskEvent) {
        this.log.info("beforeTaskAddedEvent {}", taskEvent.getTask(), taskEvent.getTaskContext());
    }

    @Override
    public void beforeTaskExitedEvent(TaskEvent taskEvent) {
        this.log.info("beforeTaskExitedEvent {}", taskEvent);
    }

    @Override
    public void beforeTaskReleasedEvent(TaskEvent taskEvent) {
        this.log.info("beforeTaskReleasedEvent {}", taskEvent);
    }

    @Override
    public void beforeTaskResumedEvent(TaskEvent taskEvent) {
        this.log.info("beforeTaskResumedEvent {}", taskEvent);
    }

    @Override
    public void beforeTaskSuspendedEvent(TaskEvent taskEvent) {
        this.log.info("beforeTaskSuspendedEvent {}", taskEvent);
    }

    @Override
    public void beforeTaskForwardedEvent(TaskEvent taskEvent) {
        this.log.info("beforeTaskForwardedEvent {}", taskEvent);
    }

    @Override
    public void beforeTaskDelegatedEvent(TaskEvent taskEvent) {
        this.log.info("beforeTaskDelegatedEvent {}", taskEvent);
    }

    @Override
    public void beforeTaskNominatedEvent(TaskEvent taskEvent) {
        this.log.info("beforeTaskNominatedEvent {}", taskEvent);
    }


    @Override
    public void afterTaskActivatedEvent(TaskEvent taskEvent) {
        this.log.info("afterTaskActivatedEvent {}", taskEvent);
    }

    @Override
    public void afterTaskClaimedEvent(TaskEvent taskEvent) {
        this.log.info("afterTaskClaimedEvent {}", taskEvent);
    }

    @Override
    public void afterTaskSkippedEvent(TaskEvent taskEvent) {
        this.log.info("afterTaskSkippedEvent {}", taskEvent);
    }

    @Override
    public void afterTaskStartedEvent(TaskEvent taskEvent) {
        this.log.info("afterTaskStartedEvent {}", taskEvent);
    }

    @Override
    public void afterTaskStoppedEvent(TaskEvent taskEvent) {
        this.log.info("afterTaskStoppedEvent {}", taskEvent);
    }

    /**
     * Posts a completion notice for the finished task; the engine has already completed the task,
     * so a failed post only produces log output.
     */
    @Override
    public void afterTaskCompletedEvent(TaskEvent taskEvent) {
        this.log.info("afterTaskCompletedEvent {}", taskEvent);

        Task task = taskEvent.getTask();
        // With no task or no task data there is nothing to build a path from, so nothing is sent.
        if (task == null) {
            this.log.error("Task is empty");
            return;
        }
        if (task.getTaskData() == null) {
            this.log.warn("task data empty");
            return;
        }
        TaskData taskData = task.getTaskData();

        StringBuilder sb = new StringBuilder(this.apiUrl);
        sb.append("/").append(taskData.getDeploymentId());
        sb.append("/").append(taskData.getProcessInstanceId());
        sb.append("/").append(task.getId());
        sb.append("/complete");

        HttpPost request = new HttpPost(sb.toString());

        request.addHeader("Accept", "application/json");
        request.addHeader("Content-Type", "application/json");

        TaskCompleteRequest completeRequest = new TaskCompleteRequest();
        // The author is the user from the task context, that is the user who triggered the
        // completion.
        completeRequest.setAuthor(taskEvent.getTaskContext().getUserId());
        completeRequest.setResolutionComment("Complete from jbpm server");
        completeRequest.setResolutionDate(new Date());

        // Every output value is turned into text with String.valueOf, so a null value becomes
        // "null" and objects use their toString. For example {approved=true, amount=null} becomes
        // {"approved":"true","amount":"null"}.
        Map<String, String> outputParams = taskData.getTaskOutputVariables().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> String.valueOf(e.getValue())));


        completeRequest.setResolutionParameters(outputParams);



        // Create the object mapper
        ObjectMapper mapper = new ObjectMapper();



        // If serialization fails, the method returns before any HTTP connection is opened.
        try {
            // JSON is sent as UTF-8; the entity's default ISO-8859-1 would turn other characters into '?'.
            request.setEntity(new StringEntity(mapper.writeValueAsString(completeRequest), StandardCharsets.UTF_8));
        } catch (JsonProcessingException e) {

            this.log.error("Error creating json request", e);
            return;
        }

        // try to make the request
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(request)) {
            // Get HttpResponse Status
            this.log.info(response.getStatusLine().toString());
            // A new client is created per event and closed with the response by
            // try-with-resources. The status line is only logged, so a 4xx or 5xx reply takes the
            // same path as a success.
            HttpEntity entity = response.getEntity();
             if (entity != null) {
                 String result = EntityUtils.toString(entity);
                 this.log.info(result);

             }

        } catch (ClientProtocolException e) {
            // Network or protocol errors are logged and swallowed, so the task lifecycle continues
            // unaffected.
            this.log.error("Clientprotocol exception: ", e);

        } catch (IOException e) {
            this.log.error("IOException: ", e);
        }
    }

    @Override
    public void afterTaskFailedEvent(TaskEvent taskEvent) {
        this.log.info("afterTaskFailedEvent {}", taskEvent);
    }

    /**
     * Registers the new task with the external API and gives it a callback URL that points back at
     * the KIE server's task-state endpoint.
     */
    @Override
    public void afterTaskAddedEvent(TaskEvent taskEvent) {
        this.log.info("afterTaskAddedEvent {}", taskEvent);

        // Unlike completion, creation posts to apiUrl itself with no path appended.
        HttpPost request = new HttpPost(this.apiUrl);

        request.addHeader("Accept", "application/json");
        request.addHeader("Content-Type", "application/json");

        // These values are fixed for every created task: not a direct task, minor priority, and
        // the resolved server id as source.
        CreateTaskRequest taskRequest = new CreateTaskRequest();
        taskRequest.setSource(this.serverId);
        taskRequest.setComment("auto generated task from user task listener");
        taskRequest.setDirectTask(Boolean.FALSE);
        taskRequest.setPriority(Priority.MINOR);

        Task task = taskEvent.getTask();
        // Returning here sends nothing; the request object built above is discarded.
        if (task == null) {
            this.log.error("Task is empty");
            return;
        }
        taskRequest.setTaskName(task.getName());

        //Set user reference
        InternalPeopleAssignments peopleAssignments = null;
        if (task.getPeopleAssignments() != null) {
           peopleAssignments = (InternalPeopleAssignments)task.getPeopleAssignments();
        }
        // Recipient ids are joined with commas into a single user id, for example "john" and
        // "mary" become "john,mary". An empty or absent list leaves the user reference unset.
        if (peopleAssignments != null && peopleAssignments.getRecipients() != null && peopleAssignments.getRecipients().size() > 0) {
            UserReferenceDTO userReference = new UserReferenceDTO();

            userReference.setUserId(peopleAssignments.getRecipients().stream().map(OrganizationalEntity::getId).collect(Collectors.joining(",")));

            taskRequest.setUserReference(userReference);
        }


        //Set org reference
        if (peopleAssignments != null && peopleAssignments.getPotentialOwners() != null && peopleAssignments.getPotentialOwners().size() > 0) {
            // Potential owners, which may be users or groups, are joined the same way into one
            // comma-separated orga id.
            OrgaReferenceDTO orgaReference= new OrgaReferenceDTO();

            orgaReference.setOrgaId(peopleAssignments.getPotentialOwners().stream().map(OrganizationalEntity::getId).collect(Collectors.joining(",")));

            taskRequest.setOrgaReference(orgaReference);
        }


        // This check comes after the assignees are set, but a missing task data still aborts
        // before anything is sent.
        if (task.getTaskData() == null) {
            this.log.warn("task data empty");
            return;
        }
        TaskData taskData = task.getTaskData();

        //Set callback
        String callbackUrl = getCallbackUrl(taskData.getDeploymentId(), task.getId());
        // The callback depends on the deployment id, because the KIE REST path is scoped by
        // container.
        taskRequest.setCallbackURL(callbackUrl);

        //set task information

        JBPMTaskDTO jbpmTask = new JBPMTaskDTO();
        // These identifiers let the receiver map its task back to the jBPM process instance and
        // task instance.
        jbpmTask.setDeploymentId(taskData.getDeploymentId());
        jbpmTask.setProcessId(taskData.getProcessId());
        jbpmTask.setProcessInstanceId(taskData.getProcessInstanceId());
        jbpmTask.setTaskInstanceId(task.getId());

        taskRequest.setJbpmTask(jbpmTask);


        // Each input variable becomes one content entry. The value is concatenated with "" so a
        // null value is sent as "null". For example {reason=Leave, days=3} gives the entries
        // (reason,"Leave") and (days,"3").
        List<AdditionContentDTO> contentList = taskData.getTaskInputVariables().entrySet().stream().map(e -> new AdditionContentDTO(e.getKey(), e.getValue()+"")).collect(Collectors.toList());

        taskRequest.setAdditionalContentList(contentList);




        // Create the object mapper
        ObjectMapper mapper = new ObjectMapper();

        // A serialization failure returns before any HTTP call, so no partial task is created
        // remotely.
        try {
            // JSON is sent as UTF-8; the entity's default ISO-8859-1 would turn other characters into '?'.
            request.setEntity(new StringEntity(mapper.writeValueAsString(taskRequest), StandardCharsets.UTF_8));
        } catch (JsonProcessingException e) {

            this.log.error("Error creating json request", e);
            return;
        }

        // try to make the request
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(request)) {
            // Get HttpResponse Status
            this.log.info(response.getStatusLine().toString());
            // The response body is read fully into a string and logged; its content is not parsed
            // or used.
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                String result = EntityUtils.toString(entity);
                this.log.info(result);

            }

        } catch (ClientProtocolException e) {
            this.log.error("Clientprotocol exception: ", e);

        } catch (IOException e) {
            this.log.error("IOException: ", e);
        }
    }

    @Override
    public void afterTaskExitedEvent(TaskEvent taskEvent) {
        this.log.info("afterTaskExitedEvent {}", taskEvent);
    }

    @Override
    public void afterTaskReleasedEvent(TaskEvent taskEvent) {
        this.log.info("afterTaskReleasedEvent {}", taskEvent);
    }

    @Override
    public void afterTaskResumedEvent(TaskEvent taskEvent) {
        this.log.info("afterTaskResumedEvent {}", taskEvent);
    }

    @Override
    public void afterTaskSuspendedEvent(TaskEvent taskEvent) {
        this.log.info("afterTaskSuspendedEvent {}", taskEvent);
    }

    @Override
    public void afterTaskForwardedEvent(TaskEvent taskEvent) {
        this.log.info("afterTaskForwardedEvent {}", taskEvent);
    }

    @Override
    public void afterTaskDelegatedEvent(TaskEvent taskEvent) {
        this.log.info("afterTaskDelegatedEvent {}", taskEvent);
    }

    @Override
    public void afterTaskNominatedEvent(TaskEvent taskEvent) {
        this.log.info("afterTaskNominatedEvent {}", taskEvent);
    }


    /**
     * Builds the KIE server REST URL for the task's states. The base comes from kieApiUrl if set;
     * otherwise it is derived once and cached.
     */
    private String getCallbackUrl(String deploymentId, Long taskId) {



        // Derivation order: namespace first, then the KIE_SERVER_LOCATION environment variable,
        // then the bare server id with port 8080.
        if (this.kieApiUrl == null) {

            StringBuilder sb = new StringBuilder();

            this.log.info("Callback kie server url null. Creation of callback url is dynamic.");

           //1. try to connect to using namespace
           if (this.namespace != null) {


               //create url to local openshift connection
               sb.append("http://");
               sb.append(this.serverId).append(".");
               sb.append(this.namespace).append(".svc.cluster.local:8080");


               this.log.info("Namespace was defined using local openshift url for callback.");
           } else {


               //2. try to read the environment variable as defined on openshift

               String url = System.getenv("KIE_SERVER_LOCATION");

               // The environment value is used verbatim, so it must already include scheme and
               // port and no trailing path.
               if (url != null) {

                   this.log.info("Kie server location found {}. Set as callback url", url);
                   sb.append(url);
               } else {

                   sb.append("http://");
                   sb.append(this.serverId).append(":8080");

                   this.log.info("Kie server location not defined using local url");

               }
           }

           //save url
            this.kieApiUrl = sb.toString();
            this.log.info("Callback url set to {}", this.kieApiUrl);

        }

        StringBuilder sb = new StringBuilder(this.kieApiUrl);
        sb.append("/services/rest/server/containers/").append(deploymentId);
        sb.append("/tasks/").append(taskId).append("/states");

        return sb.toString();
    }


}
