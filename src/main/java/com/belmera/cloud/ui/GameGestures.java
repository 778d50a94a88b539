/*
 * Marker interface with no methods, so implementers gain no behavior.
 */
package com.belmera.cloud.ui;

public interface GameGestures {}
