/*
 * Stand-in for the host platform: resources hold no translations here, so a text is its default.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String defaultText, String resourceId, String system, Object... args) {
        return defaultText;
    }
}
