/*
 * Stand-in for the host platform: an entity or entry type with its display name, its fields (for
 * an entry) and its entries (for an entity), as EntityMetadataCache reads them.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicObjectType {
    private final String name;
    private final LocaleString displayName;
    private final Set<String> properties = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, DynamicObjectType> entryTypes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObjectType(String name, LocaleString displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public Set<String> getProperties() {
        return properties;
    }

    public Map<String, DynamicObjectType> getEntryTypes() {
        return entryTypes;
    }

    /** The type of entry key; an entry the metadata does not name gets a bare type. */
    public DynamicObjectType getEntryType(String key) {
        return entryTypes.getOrDefault(key, new DynamicObjectType(key, new LocaleString(key)));
    }
}
