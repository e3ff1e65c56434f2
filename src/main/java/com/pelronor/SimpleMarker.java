/*
 * An empty interface that declares no members.
 */
package com.pelronor;

public interface SimpleMarker {
}
