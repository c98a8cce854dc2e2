package com.brirotro.imagegateway.common;

/**
 * An image that cannot be stored or forwarded
 */
public class StorageException extends Exception {

    public StorageException(String message) {
        super(message);
    }

    public StorageException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
