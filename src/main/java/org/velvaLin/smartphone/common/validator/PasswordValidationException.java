/*
 * Checked exception whose message tells the user which password rule Validator found broken.
 */
package org.velvaLin.smartphone.common.validator;

public class PasswordValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    public PasswordValidationException(String details) {
        super(details);
    }
}
