/*
 * Only the title is specialised; QRSendActivity builds and shows the QR contact card.
 */
package com.norbera.common;

import com.norbera.common.Utils.EPLocal;

/**
 * The "Share" tab and the sharecontact URN: the user's own contact card as a QR code, as
 * QRSendActivity shows it.
 */
public class ShareContactActivity extends QRSendActivity
{
    private static final String TAG = "ShareContactActivity";

    @Override
    protected String getActivityTitle()
    {
        // A non-empty mTitle wins; otherwise a localized default from EPLocal is used.
        if (mTitle != null && !mTitle.equals(""))
        {
            return mTitle;
        }
        return EPLocal.getString(137);
    }
}
