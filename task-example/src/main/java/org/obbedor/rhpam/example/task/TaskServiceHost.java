/*
 * Builds jBPM's human task service in the constructor on top of an Arjuna JTA transaction manager,
 * a connection pool that joins its transactions, an in-memory H2 database and a JPA
 * EntityManagerFactory, with the given listener attached. addTask builds one task with fixed
 * people and process data and returns the id the service assigns. completeTask needs that id and
 * takes the task through claim, start and complete as USER, and each of these calls fires the
 * listener. Users answers the service's questions on who exists and which groups they belong to.
 * close shuts the EntityManagerFactory first and then the pool.
 */
package org.obbedor.rhpam.example.task;

import com.arjuna.ats.internal.jta.transaction.arjunacore.TransactionSynchronizationRegistryImple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.transaction.TransactionManager;

import org.apache.commons.dbcp2.managed.BasicManagedDataSource;
import org.h2.jdbcx.JdbcDataSource;
import org.jbpm.services.task.HumanTaskServiceFactory;
import org.kie.api.KieServices;
import org.kie.api.runtime.Environment;
import org.kie.api.runtime.EnvironmentName;
import org.kie.api.task.TaskLifeCycleEventListener;
import org.kie.api.task.TaskService;
import org.kie.api.task.UserGroupCallback;
import org.kie.api.task.model.OrganizationalEntity;
import org.kie.internal.task.api.TaskModelFactory;
import org.kie.internal.task.api.TaskModelProvider;
import org.kie.internal.task.api.model.InternalPeopleAssignments;
import org.kie.internal.task.api.model.InternalTask;
import org.kie.internal.task.api.model.InternalTaskData;
import org.kie.server.api.KieServerEnvironment;
import org.obbedor.rhpam.listener.UserTaskListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's part only: what a KIE Server does around UserTaskListener. It starts jBPM's own human
 * task service on an in-memory H2 database with the listener registered, then adds one task and
 * claims, starts and completes it as its user; the listener does the rest.
 * Usage: TaskServiceHost [taskApiUrl [kieServerUrl]], the task API URL by default http://localhost:8280/tasks.
 */
public class TaskServiceHost implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(TaskServiceHost.class);

    /**
     * These are package-visible so the test can compare what the listener posts against them; USER
     * is both a potential owner and the one who claims and completes the task, and RECIPIENT only
     * receives it.
     */
    static final String USER = "john";
    static final String GROUP = "approvers";
    static final String RECIPIENT = "mary";
    // The task service refuses a task without a business administrator; this is the usual one.
    static final String ADMIN = "Administrator";
    /**
     * The task is not created by a running process here: addTask only writes these values into its
     * task data, so the listener has a deployment, process and instance to report.
     */
    static final String DEPLOYMENT_ID = "org.obbedor:orders:1.0.0";
    static final String PROCESS_ID = "orders.approval";
    static final long PROCESS_INSTANCE_ID = 42L;

    static {
        // Transactions live only as long as the program: no object store on disk.
        for (String store : new String[] {"", "stateStore.", "communicationStore."}) {
            System.setProperty("ObjectStoreEnvironmentBean." + store + "objectStoreType",
                    "com.arjuna.ats.internal.arjuna.objectstore.VolatileStore");
        }
    }

    private final BasicManagedDataSource dataSource;

    private final EntityManagerFactory emf;

    private final TaskService taskService;

    public TaskServiceHost(TaskLifeCycleEventListener listener) {
        // This one manager goes both to the pool and to the task service's environment, so the
        // service's JPA work and the pooled connections take part in the same transactions.
        TransactionManager tm = com.arjuna.ats.jta.TransactionManager.transactionManager();
        JdbcDataSource xa = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while no connection is open, so
        // tables and tasks survive between calls.
        xa.setURL("jdbc:h2:mem:tasks;DB_CLOSE_DELAY=-1");
        xa.setUser("sa");
        // The managed pool wraps the XA source, so a connection taken inside a JTA transaction is
        // enlisted in it.
        dataSource = new BasicManagedDataSource();
        dataSource.setXaDataSourceInstance(xa);
        dataSource.setTransactionManager(tm);
        // Persistence looks up the unit of this name in META-INF/persistence.xml on the classpath;
        // the map replaces its JTA data source with the pool built above.
        emf = Persistence.createEntityManagerFactory("org.jbpm.services.task",
                Map.of("javax.persistence.jtaDataSource", dataSource));

        Environment env = KieServices.Factory.get().newEnvironment();
        env.set(EnvironmentName.TRANSACTION, com.arjuna.ats.jta.UserTransaction.userTransaction());
        env.set(EnvironmentName.TRANSACTION_MANAGER, tm);
        env.set(EnvironmentName.TRANSACTION_SYNCHRONIZATION_REGISTRY, new TransactionSynchronizationRegistryImple());
        // The listener is registered on this service, so every task it adds, claims, starts or
        // completes reaches the listener; Users answers its checks on people and groups.
        taskService = HumanTaskServiceFactory.newTaskServiceConfigurator()
                .environment(env)
                .entityManagerFactory(emf)
                .userGroupCallback(new Users())
                .listener(listener)
                .getTaskService();
    }

    public static void main(String[] args) throws Exception {
        // With no arguments the API URL is the default and kieUrl stays null; with one argument
        // only the API URL changes.
        String apiUrl = args.length > 0 ? args[0] : "http://localhost:8280/tasks";
        String kieUrl = args.length > 1 ? args[1] : null;
        // A KIE Server sets its id at start; the listener reads it.
        KieServerEnvironment.setServerId(System.getProperty("org.kie.server.id", "local-kie-server"));
        // try-with-resources closes the host even when addTask or completeTask throws.
        try (TaskServiceHost host = new TaskServiceHost(new UserTaskListener(apiUrl, null, kieUrl))) {
            long taskId = host.addTask();
            host.completeTask(taskId);
            log.info("Task {} completed by {}", taskId, USER);
        }
    }

    long addTask() {
        TaskModelFactory factory = TaskModelProvider.getFactory();
        // The casts to the Internal types give the setters that the public task model interfaces
        // lack.
        InternalTask task = (InternalTask) factory.newTask();
        task.setName("Approve order");
        InternalPeopleAssignments people = (InternalPeopleAssignments) factory.newPeopleAssignments();
        // List.of gives immutable lists, so each list is copied into an ArrayList before the task
        // gets it.
        people.setPotentialOwners(new ArrayList<>(List.of(factory.newUser(USER), factory.newGroup(GROUP))));
        people.setRecipients(new ArrayList<OrganizationalEntity>(List.of(factory.newUser(RECIPIENT))));
        people.setBusinessAdministrators(new ArrayList<OrganizationalEntity>(List.of(factory.newUser(ADMIN))));
        task.setPeopleAssignments(people);
        InternalTaskData data = (InternalTaskData) factory.newTaskData();
        data.setDeploymentId(DEPLOYMENT_ID);
        data.setProcessId(PROCESS_ID);
        data.setProcessInstanceId(PROCESS_INSTANCE_ID);
        task.setTaskData(data);

        // These inputs go to the service with the task; the test expects them posted as key-value
        // pairs, with amount as "250".
        Map<String, Object> inputs = new HashMap<>();
        inputs.put("orderId", "A-1001");
        inputs.put("amount", 250);
        return taskService.addTask(task, inputs);
    }

    void completeTask(long taskId) {
        // Each step needs the state the one before leaves: claim by a potential owner reserves the
        // task, start puts it in progress, and only then may its owner complete it.
        taskService.claim(taskId, USER);
        taskService.start(taskId, USER);
        Map<String, Object> outputs = new HashMap<>();
        outputs.put("approved", true);
        outputs.put("remark", "fine");
        taskService.complete(taskId, USER, outputs);
    }

    @Override
    public void close() throws Exception {
        // The EntityManagerFactory is closed before the pool it draws connections from.
        emf.close();
        dataSource.close();
    }

    /** Knows the example's people; the task service adds to the lists it gets, so they are mutable. */
    private static class Users implements UserGroupCallback {

        @Override
        public boolean existsUser(String userId) {
            // Exactly the three constants are known users; any other id gives false.
            return USER.equals(userId) || RECIPIENT.equals(userId) || ADMIN.equals(userId);
        }

        @Override
        public boolean existsGroup(String groupId) {
            return GROUP.equals(groupId);
        }

        @Override
        public List<String> getGroupsForUser(String userId) {
            // Only USER belongs to a group; every other user gets a fresh empty list.
            return USER.equals(userId) ? new ArrayList<>(List.of(GROUP)) : new ArrayList<>();
        }
    }
}
