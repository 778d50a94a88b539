package com.belmera.cloud;

/**
 * Abstract and empty; declares no members.
 */
@SuppressWarnings("unused")
public abstract class Game$7$$ExternalSyntheticApiModelOutline0 {
}
