package ext.api.centrallog.model;

/**
 * A node of a process instance has started.
 */
public class NodeStartEvent extends NodeEvent {
}
