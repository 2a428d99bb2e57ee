/*
 * Callback that judges a response string, returning a Boolean.
 */
package org.velvaLin.smartphone.ezconfigure.lib;

public interface ResponseTest {
    public Boolean test(String response);
}
