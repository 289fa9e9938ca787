/*
 * Stand-in for the host platform: the channel that sends control calls to the client.
 */
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
