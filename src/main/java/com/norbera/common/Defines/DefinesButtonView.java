/*
 * Builds one Button from the text, tag and click listener given at construction; each BuildView
 * call makes a new Button with wrap-content size and layout weight 1, so several of them in one
 * horizontal LinearLayout share the leftover width equally.
 */
package com.norbera.common.Defines;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class DefinesButtonView extends DefinesView
{
    String text;
    String tagName;
    View.OnClickListener handler;

    public DefinesButtonView(String _text, String _tagName, View.OnClickListener _handler)
    {
        text = _text;
        tagName = _tagName;
        handler = _handler;
    }

    @Override
    public View BuildView(Context context)
    {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        Button btn = new Button(context);
        btn.setLayoutParams(params);
        btn.setText(text);
        btn.setTag(tagName);
        btn.setOnClickListener(handler);

        return btn;
    }
}
