/*
 * Builds one row of the user list: a MonogramSpeakerItemView filled from a Bundle whose text keys
 * come from the user record and whose flags (like, note, messages, blocked) come from the
 * signed-in user's profile items.
 */
package com.norbera.common.View;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.norbera.common.App;
import com.norbera.common.Data.UserData;
import com.norbera.common.UserProfile;
import com.norbera.common.UserProfileHelper;

/**
 * Row of the network (user) list: a monogram speaker row filled from a user record, with the
 * user's message and blocked state.
 */
public class UserItemView {

    /**
     * Maps null to an empty string, so every text key of the bundle is present even when the
     * record lacks that field.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }

    public static View getView(Context context, UserData data) {
        MonogramSpeakerItemView row = new MonogramSpeakerItemView(context, null, true, true, false, true, true);
        // A null record still yields a row, left unfilled.
        if (data == null)
            return row;
        UserProfile userProfile = App.data().getUserProfile();
        String id = data.GetId();
        Bundle b = new Bundle();
        b.putString("firstname", nz(data.GetFirst()));
        b.putString("lastname", nz(data.GetLast()));
        b.putString("title", nz(data.GetTitle()));
        b.putString("subtitle", nz(data.GetDesc()));
        b.putString("image", nz(data.GetImage()));
        b.putBoolean("like", userProfile.ItemExists("user", "like", id));
        b.putBoolean("note", userProfile.ItemExists("user", "note", id));
        boolean mine = userProfile.IsMyId(id);
        // Message flags are set only for another user who has sent a message, and at most one is
        // true: "msg" (perm "ofrom") counts only when no "nfrom" item exists.
        if (!mine && userProfile.ItemExists("message", "from", id)) {
            b.putBoolean("newmsg", userProfile.ItemExistsWithPerm("nfrom", "message", "from", id));
            b.putBoolean("msg", !b.getBoolean("newmsg") && userProfile.ItemExistsWithPerm("ofrom", "message", "from", id));
        }
        // The user's own row is never shown as blocked.
        b.putBoolean("blocked", !mine && UserProfileHelper.isUserBlocked(userProfile, id));
        row.fill(context, b);
        return row;
    }
}
