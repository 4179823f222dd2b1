package org.obbedor.rhpam.quarkus.common;

/**
 * Holds only constant keys. Callers read the values from the environment.
 */
public class Config {

    //Specify property name that can be used to override max retried count
    public static final String AUTO_RETRY_MAX_COUNT_ENV_KEY = "ORG_TKIT_RHPAM_AUTO_RETRY_MAX_ATTEMPTS";

}
