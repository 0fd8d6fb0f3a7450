/*
 * Button that replaces its typeface with "helvetica.otf" from the app assets in each of its three
 * constructors, whether created in code or inflated from XML.
 */
package com.altator.opengl2project;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class MyCustomButton extends AppCompatButton {

    public MyCustomButton(Context context) {
        super(context);
        applyTypeface();
    }

    public MyCustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public MyCustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTypeface();
    }

    /**
     * Creates a new Typeface from the asset on every call, so each button loads the font file
     * itself.
     */
    private void applyTypeface(){
        setTypeface(Typeface.createFromAsset(this.getContext().getAssets(),
                "helvetica.otf"));
    }

}
