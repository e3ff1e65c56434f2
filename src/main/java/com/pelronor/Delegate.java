package com.pelronor;

/**
 * The object InstanceHolder keeps; its holders use nothing of it but its identity.
 */
public interface Delegate {
}
