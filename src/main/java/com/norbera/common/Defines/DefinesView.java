package com.norbera.common.Defines;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.norbera.common.ImageReceiver;
import com.norbera.common.Manifest.NorbeRaElement;
import com.norbera.common.Utils.LogUtil;

import java.util.ArrayList;

/**
 * Base of every defines-driven view. It holds the element the view was described by (if any),
 * the child DefinesViews, and the colours, gravity and padding that BuildView applies. Subclasses
 * build their own Android view in BuildView and keep it in "view". Every DefinesView can receive
 * images fetched by an ImageReceiver (the received image is shown in its target view).
 */
public class DefinesView implements ImageReceiver.ImageReceivedCallback {
    private static final String TAG = "DefinesView";

    protected View view = null;
    protected NorbeRaElement elem = null;
    protected ArrayList<DefinesView> list = new ArrayList<DefinesView>();
    protected int gravity = 0;
    protected int bgColor = Color.TRANSPARENT;
    protected int fgColor = Color.BLACK;
    protected Activity activity = null;
    protected boolean storeImages = true;
    protected boolean visible = true;
    protected int padStart = 0, padTop = 0, padEnd = 0, padBottom = 0;
    protected boolean paddingSet = false;

    public DefinesView() {
    }

    public DefinesView(NorbeRaElement element) {
        elem = element;
    }

    /**
     * The plain base builds an empty FrameLayout holding the child views.
     */
    public View BuildView(Context context) {
        FrameLayout frame = new FrameLayout(context);
        for (int i = 0; i < list.size(); i++) {
            View v = list.get(i).BuildView(context);
            if (v != null)
                frame.addView(v);
        }
        view = frame;
        ApplyCommon();
        return view;
    }

    /**
     * Applies the stored background, padding and visibility to the built view.
     */
    protected void ApplyCommon() {
        if (view == null)
            return;
        view.setBackgroundColor(bgColor);
        if (paddingSet)
            view.setPaddingRelative(padStart, padTop, padEnd, padBottom);
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public View GetView() {
        return view;
    }

    public void SetBackgroundColor(int color) {
        bgColor = color;
        if (view != null)
            view.setBackgroundColor(color);
    }

    /**
     * Takes "#RRGGBB", "#AARRGGBB" or the same without "#". An unparsable value is logged and
     * ignored.
     */
    public void SetBackgroundColor(String color) {
        if (color == null || color.length() == 0)
            return;
        if (!color.startsWith("#"))
            color = "#" + color;
        try {
            SetBackgroundColor(Color.parseColor(color));
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "SetBackgroundColor: invalid color " + color);
        }
    }

    public void SetForegroundColor(int color) {
        fgColor = color;
    }

    /**
     * An attribute of the element this view was described by; "" when there is no element or the
     * attribute is absent.
     */
    public String GetAttr(String name) {
        if (elem == null)
            return "";
        String val = elem.getAttribute(name);
        if (val == null || val.length() == 0)
            return "";
        return val;
    }

    public String GetName() {
        return GetAttr("name");
    }

    public void SetActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity GetActivity() {
        return activity;
    }

    public void setStoreImages(boolean store) {
        storeImages = store;
    }

    public void SetGravity(int gravity) {
        this.gravity = gravity;
    }

    /**
     * Stored and applied on the next BuildView; a built view gets it at once.
     */
    public void setPaddingRelative(int start, int top, int end, int bottom) {
        padStart = start;
        padTop = top;
        padEnd = end;
        padBottom = bottom;
        paddingSet = true;
        if (view != null)
            view.setPaddingRelative(start, top, end, bottom);
    }

    public void SetVisible(boolean visible) {
        this.visible = visible;
        if (view != null)
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean AddDefinesView(DefinesView dv) {
        if (dv != null) {
            list.add(dv);
            return true;
        }
        return false;
    }
}
