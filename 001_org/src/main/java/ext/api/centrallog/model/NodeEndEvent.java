package ext.api.centrallog.model;

/**
 * A node of a process instance has ended, with its resolution.
 */
public class NodeEndEvent extends NodeEvent {

    private Resolution resolution;

    public Resolution getResolution() {
        return resolution;
    }

    public void setResolution(Resolution resolution) {
        this.resolution = resolution;
    }
}
