package flipboard.model;

import java.util.Map;

/** A Google Ad Manager ad unit: its id, and the targeting key-values its ad requests carry. */
public class AdUnit {
    public String unit_id;
    public Map<String, Object> kvs;
}
