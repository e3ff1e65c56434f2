package com.pelronor;

/**
 * Extra data an UpdateInfo can carry; nothing reads members of it yet.
 */
public class UpdateMetadata {
}
