/*
 * Checked exception that carries only a message, handed to Exception's constructor.
 */
package com.telmeno.naosdk.api.external;

public class NAOException extends Exception {
    public NAOException(String message) {
        super(message);
    }
}
