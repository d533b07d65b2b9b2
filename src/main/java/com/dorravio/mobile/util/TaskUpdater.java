package com.dorravio.mobile.util;

import java.util.Set;

/**
 * Told the outcome of an upload task. formsToUnassign may be null.
 */
public interface TaskUpdater {
    void update(String status, Set<Integer> formsToUnassign);
}
