/*
 * A checked exception with no message or fields of its own; ConsumerModel.receive declares it.
 */
package com.ai.aif.msgframe.common.exception;

public class ConsumerException extends Exception {
}
