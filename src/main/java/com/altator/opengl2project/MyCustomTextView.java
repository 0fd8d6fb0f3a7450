/*
 * Text view that sets its typeface to "helvetica.otf" from the app assets, and has only the
 * constructor used when inflating from XML.
 */
package com.altator.opengl2project;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class MyCustomTextView extends AppCompatTextView {

    public MyCustomTextView(Context context, AttributeSet attrs) {
        super(context,attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "helvetica.otf"));
    }

}
