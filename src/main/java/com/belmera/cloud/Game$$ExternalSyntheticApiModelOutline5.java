package com.belmera.cloud;

/**
 * Abstract and empty; declares no members.
 */
@SuppressWarnings("unused")
public abstract class Game$$ExternalSyntheticApiModelOutline5 {
}
