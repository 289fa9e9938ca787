/*
 * Stand-in for the host platform's logging: writes to stderr.
 */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void error(String message) {
        System.err.println("ERROR " + name + ": " + message);
    }
}
