/*
 * Lists the node kinds, each with a text form that Jackson uses both to write the value and to
 * read it back.
 */
package ext.api.centrallog.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum NodeType {
        ACTIVITY("ACTIVITY"),
        EVENT("EVENT"),
        GATEWAY("GATEWAY"),
        HUMAN_TASK("HUMAN_TASK"),
        OTHER("OTHER"),
        PROCESS_END("PROCESS_END"),
        PROCESS_START("PROCESS_START"),
        SUB_PROCESS("SUB_PROCESS"),
        TIMER("TIMER");

    private String value;

    NodeType(String value) {
        this.value = value;
    }
    /**
     * Searches every constant in turn. Unknown or null text returns null instead of throwing, so
     * "TASK" yields null.
     */
    @JsonCreator
    public static NodeType fromValue(String text) {
        for (NodeType b : NodeType.values()) {
            if (String.valueOf(b.value).equals(text)) {
                return b;
            }
        }
        return null;
    }

    /**
     * For every constant here the text equals the constant name.
     */
    @Override
    @JsonValue
    public String toString() {
        return String.valueOf(value);
    }
}
