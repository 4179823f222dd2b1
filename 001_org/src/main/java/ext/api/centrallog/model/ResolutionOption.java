/*
 * One resolution option of an incident, built either through the setters or by chaining key, label
 * and callBackUrl, which set the same fields and return this.
 */
package ext.api.centrallog.model;

/**
 * One way to resolve an incident, and the URL that carries it out.
 */
public class ResolutionOption {

    private String key;
    private String label;
    private String callBackUrl;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCallBackUrl() {
        return callBackUrl;
    }

    public void setCallBackUrl(String callBackUrl) {
        this.callBackUrl = callBackUrl;
    }

    /**
     * The chained setters change this object rather than a copy, so an option held in two lists
     * changes in both.
     */
    public ResolutionOption key(String key) {
        this.key = key;
        return this;
    }

    public ResolutionOption label(String label) {
        this.label = label;
        return this;
    }

    public ResolutionOption callBackUrl(String callBackUrl) {
        this.callBackUrl = callBackUrl;
        return this;
    }
}
