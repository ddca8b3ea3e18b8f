/*
 * Handout button for discussion comments that passes the name "comment" and fixed values to the
 * base handout button and sets its TalkBack text. Each icon getter ignores the index and returns
 * the 2x drawable name when high-density assets are in use. The bHasComments flag is only stored
 * here.
 */
package com.norbera.common.Defines;

import com.norbera.common.Utils.EPUtility;

public class DefinesCommentHandout extends DefinesHandoutButton implements DefinesHandoutButton.DefinesHandoutButtonInterface
{
    boolean bHasComments;

    public DefinesCommentHandout(DefinesHandoutButton.DefinesHandoutButtonHandler _handler, boolean bEnabled, boolean _bHasComments)
    {
        super(_handler, bEnabled, "comment", 0, true);
        bHasComments = _bHasComments;
        talkBack = "Discussion";
    }

    @Override
    public String GetIconEnabledName(int index)
    {
        if (EPUtility.useHighDensity())
            return "ep_commentxml_2x";
        else
            return "ep_commentxml";
    }

    @Override
    public String GetIconDisabledName(int index)
    {
        if (EPUtility.useHighDensity())
            return "ep_comment_dis_2x";
        else
            return "ep_comment_dis";
    }

    @Override
    public String GetIconSelName(int index)
    {
        if (EPUtility.useHighDensity())
            return "ep_comment_sel_2x";
        else
            return "ep_comment_sel";
    }
}
