/*
 * Holds the list of services that the services configuration declares.
 */
package flipboard.model;

import java.util.Collections;
import java.util.List;

/** The services configuration. */
public class ConfigServices {
    /**
     * Starts as an empty list rather than null.
     */
    public List<ConfigService> services = Collections.emptyList();
}
