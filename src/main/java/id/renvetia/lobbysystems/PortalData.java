/*
 * Serialized wrapper mapping portal names to definitions, kept in insertion order.
 */
package id.renvetia.lobbysystems;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PortalData {
    public Map<String, PortalDefinition> portals = new LinkedHashMap<>();
}
