/*
 * Null-safe equality: two nulls are equal, and null never equals a non-null value.
 */
package com.renvafen.fodiye;

final class ObjectUtils
{
    private ObjectUtils()
    {
    }

    static boolean equal(Object a, Object b)
    {
        return a == b || (a != null && a.equals(b));
    }
}
