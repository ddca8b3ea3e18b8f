/*
 * Member rows reuse the speaker columns and getters; copy is overridden so the copy is a
 * MemberData.
 */
package com.norbera.common.Data;

/**
 * Member row (members table). The members table has the speakers table's columns, so the row
 * reads like a speaker; its id is the member's personid.
 */
public class MemberData extends SpeakerData
{
    @Override
    public MemberData copy()
    {
        MemberData tmp = new MemberData();
        CopyHelper(tmp, vals, listVals);
        return tmp;
    }
}
