package com.oracle.javacard.jcdebugproxy.events;

/**
 * Exception requests: the VM reports exceptions while at least one request is set.
 */
class ExceptionHandler extends StateEventHandler {

    ExceptionHandler() {
        super(EventManager.KIND_EXCEPTION);
    }
}
