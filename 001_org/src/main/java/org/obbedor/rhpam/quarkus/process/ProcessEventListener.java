package org.obbedor.rhpam.quarkus.process;

import io.quarkus.arc.DefaultBean;

import javax.enterprise.context.ApplicationScoped;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.obbedor.rhpam.quarkus.messaging.model.ProcessEventItem;

/**
 * The application's hook on process start and end. An application overrides it with a bean of
 * its own; without one, this default only logs, so an application need not supply any.
 */
@DefaultBean
@ApplicationScoped
public class ProcessEventListener {

    private static final Logger log = LoggerFactory.getLogger(ProcessEventListener.class);

    public void onProcessStarted(ProcessEventItem item) {
        log.debug("Process started: {}", item);
    }

    public void onProcessFinished(ProcessEventItem item) {
        log.debug("Process finished: {}", item);
    }
}
