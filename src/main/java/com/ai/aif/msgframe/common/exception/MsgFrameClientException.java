/*
 * A checked exception that carries only a message; ConsumerModel's receive and unsubscribe declare
 * it.
 */
package com.ai.aif.msgframe.common.exception;

public class MsgFrameClientException extends Exception {

    public MsgFrameClientException(String message) {
        super(message);
    }
}
