/*
 * Holds one agenda category row. Init reads columns 1 through 7 by position into fields and also
 * runs InitHelper over the named columns. GetImage turns the row's image version into the URN of
 * the category background image, using the proof version instead of the regular one in proof mode.
 */
package com.norbera.common.Data;

import android.database.Cursor;

import com.norbera.common.App;
import com.norbera.common.Utils.EPUtility;

public class CategoriesData extends TableData
{
    private String idVal = "";
    private String name = "";
    private String color = "";              // color as a string
    private String position = "";
    private String active = "";
    private String version = "";            // version of background image
    private String proof_version = "";      // version of proof background image
    private String vals[] = { "confid","categoryid","name","color","position","active","version","proof_version"};
    private String listVals[] = {};


    /**
     * Copies only the positional fields; the map that InitHelper filled is not copied.
     */
    public CategoriesData copy()
    {
        CategoriesData tmp = new CategoriesData();
        tmp.idVal = idVal;
        tmp.name = name;
        tmp.color = color;
        tmp.position = position;
        tmp.active = active;
        tmp.version = version;
        tmp.proof_version = proof_version;
        return tmp;
    }

    public boolean Init(Cursor data)
    {
        if(data == null)
            return false;

        idVal = data.getString(1);
        name = data.getString(2);
        color = data.getString(3);
        position = data.getString(4);
        active = data.getString(5);
        version = data.getString(6);
        proof_version = data.getString(7);
        InitHelper(data, vals, listVals);
        // Success requires a non-empty category id.
        return GetId() != null && !GetId().equals("");
    }

    public String GetId() { return idVal; }

    public String GetDesc() { return ""; }

    public String GetTitle() { return name; }

    public String GetColor() { return color; }

    public String GetVersion() { return version; }

    public String GetProofVersion() { return proof_version; }

    /**
     * A version of 0 or below returns the local res URN cat_bg_<id>. An empty version falls
     * through with curVersion "0". A non-numeric version makes parseInt throw
     * NumberFormatException.
     */
    public String GetImage()
    {
        String curVersion = "0";

        if( App.data().defines().isProof() )
        {
            if( proof_version.length() > 0 )
            {
                if( Integer.parseInt(proof_version)<=0 )
                    return "urn:norbera:all:file:res:cat_bg_"+idVal;
                curVersion = proof_version;
            }
        }
        else
        {
            if( version.length() > 0 )
            {
                if( Integer.parseInt(version)<=0 )
                    return "urn:norbera:all:file:res:cat_bg_"+idVal;
                curVersion = version;
            }
        }

        String urn = App.data().defines().getDomain() + "doc/clients";
        String clientName = App.data().getDefine("EP_ORG_NAME");
        urn += "/"+clientName;
        clientName = App.data().getDefine("EP_PROJECT_NAME");
        urn += "/"+clientName;
        urn += "/event_images/";

        if( EPUtility.useHighDensity() )
            urn += "cat_bg_" + idVal + "@2x.png?"+curVersion;
        else
            urn += "cat_bg_" + idVal + ".png?"+curVersion;
        return urn;
    }
}
