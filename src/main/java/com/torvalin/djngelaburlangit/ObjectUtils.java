package com.torvalin.djngelaburlangit;

/**
 * Helpers for comparing objects.
 */
class ObjectUtils {

    /** Null-safe equality test */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
