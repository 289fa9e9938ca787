/*
 * Stand-in for the host platform's logging: every log writes to stderr.
 */
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        return new Log(owner.getName());
    }
}
