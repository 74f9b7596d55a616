/*
 * One callback with no arguments, so the implementer reads the alarm states itself.
 */
package com.alvinor.bravenactive.interfaces;

/**
 * Called by AlarmAdapter when a row's switch flips, so the screen sends and saves the alarm.
 */
public interface AlarmInterface {
    void updateAlarms();
}
