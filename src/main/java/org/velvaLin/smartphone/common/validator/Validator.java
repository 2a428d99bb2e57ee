/*
 * Checks a password against length, letter-and-digit and character-set rules, throwing a
 * user-facing message for the first rule broken.
 */
package org.velvaLin.smartphone.common.validator;

import org.velvaLin.smartphone.common.utils.StrUtils;

public class Validator {

    public static boolean validatePassword(String password) throws PasswordValidationException {

        // Null or empty returns false rather than throwing; every other result is true or an
        // exception.
        if(StrUtils.isNullOrEmpty(password)) {
            return false;
        }

        // Lengths 8 to 32 inclusive pass. The checks run in order, so "abcdefgh" passes this one
        // and fails the next for having no digit.
        if(password.length() > 32 || password.length() < 8) {
            throw new PasswordValidationException(
                    "Password should be 8 to 32 characters long");
        }

        //check for letters and numbers
        if(!password.matches("(?=.*[a-zA-Z])(?=.*[0-9]).*")) {
            throw new PasswordValidationException(
                    "Must contains at least one letter and one number");
        }

        //check for special characters
        if(!password.matches("[a-zA-Z0-9_@!#$%]*")) {
            throw new PasswordValidationException(
                    "Special characters allowed _@!#$%");
        }


        return true;
    }
}
