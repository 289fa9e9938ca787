/*
 * Stand-in for the host platform's metadata service: reads entity types from metadata.properties
 * on the class path. An entity that file does not name gets a bare type under its own key.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Each entity's type is built once and then kept. A property named key.entry becomes an entry type
 * whose fields are that property's comma-separated value. The property named key gives the
 * entity's display name.
 */
public class EntityMetadataCache {
    private static final Properties METADATA = read();
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    public static DynamicObjectType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, key -> {
            DynamicObjectType type = new DynamicObjectType(key, new LocaleString(METADATA.getProperty(key, key)));
            for (String name : METADATA.stringPropertyNames()) {
                if (name.startsWith(key + ".")) {
                    String entry = name.substring(key.length() + 1);
                    DynamicObjectType entryType = new DynamicObjectType(entry, new LocaleString(entry));
                    entryType.getProperties().addAll(Arrays.asList(METADATA.getProperty(name).split("\\s*,\\s*")));
                    type.getEntryTypes().put(entry, entryType);
                }
            }
            return type;
        });
    }

    private static Properties read() {
        Properties metadata = new Properties();
        try (Reader reader = new InputStreamReader(
                EntityMetadataCache.class.getResourceAsStream("/metadata.properties"), StandardCharsets.UTF_8)) {
            metadata.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return metadata;
    }
}
