/*
 * Holds a field's filter value and wrapper, fixed at construction; neither is ever null, since the
 * constructor stores "" for a null argument.
 */
package com.norbera.common;

/**
 * One selector of a SelectorSet: the value a field is filtered on and an optional SQL function
 * (wrapper) applied to the field, e.g. wrapper "UPPER" gives UPPER(a.field). Immutable, because
 * copies of a SelectorSet share their SelectorVal objects.
 */
public class SelectorVal
{
    private final String value;
    private final String wrapper;

    public SelectorVal(String value, String wrapper)
    {
        this.value = (value == null) ? "" : value;
        this.wrapper = (wrapper == null) ? "" : wrapper;
    }

    public String GetValue()
    {
        return value;
    }

    public String GetWrapper()
    {
        return wrapper;
    }
}
