/*
 * Checked exception that carries only a message string.
 */
package org.velvaLin.smartphone.ezconfigure.exception;

public class SSIDException extends Exception {
    public SSIDException(String message) {
        super(message);
    }
}
