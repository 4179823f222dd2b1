/*
 * Task priority sent by name in CreateTaskRequest; MINOR is its only value.
 */
package org.obbedor.rhpam.task.model;

public enum Priority {
    MINOR
}
