/*
 * A TextView that picks a bundled Helvetica Neue font file from its view tag: "Bold", "Light", or
 * no tag at all for regular. Every constructor calls setFont after super, so a tag set in layout
 * attributes is already in place when the font is chosen.
 */
package com.fendavel.obviouschoice.Classes;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class HelveticaNeueTextView extends AppCompatTextView {
    public HelveticaNeueTextView(Context context) {
        super(context);
        setFont();
    }

    public HelveticaNeueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont();
    }

    public HelveticaNeueTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFont();
    }

    private void setFont() {
        // Any tag other than "Bold" or "Light" keeps the default typeface. Only a missing tag gets
        // the regular font. Each call loads the asset again for that view.
        if (this.getTag() != null) {
            String tag = this.getTag().toString();

            if (tag.equals("Bold")) {
                Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/HelveticaNeue-Bold.ttf");
                this.setTypeface(font, Typeface.NORMAL);

            } else if (tag.equals("Light")) {
                Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/HelveticaNeue-Light.ttf");
                this.setTypeface(font, Typeface.NORMAL);
            }

        } else {
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/HelveticaNeue-Regular.ttf");
            this.setTypeface(font, Typeface.NORMAL);
        }
    }
}
