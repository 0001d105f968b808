// Stand-in for the icon library net.steamcrafted.materialiconlib, which no registry serves: an
// image view that shows each icon as one plain solid shape of its own colour.
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MaterialIconView extends ImageView {

    public MaterialIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Always starts as REPEAT and ignores attrs, whereas the library's view reads its icon,
        // colour and size from layout attributes.
        setIcon(MaterialDrawableBuilder.IconValue.REPEAT);
    }

    /** REPEAT: blue circle, REPEAT_ONCE: green square, SHUFFLE: orange ring. */
    public void setIcon(MaterialDrawableBuilder.IconValue icon) {
        GradientDrawable shape = new GradientDrawable();
        shape.setSize(48, 48);
        switch (icon) {
            case REPEAT:
                shape.setShape(GradientDrawable.OVAL);
                shape.setColor(Color.rgb(0x15, 0x65, 0xC0));
                break;
            case REPEAT_ONCE:
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setColor(Color.rgb(0x2E, 0x7D, 0x32));
                break;
            default:
                shape.setShape(GradientDrawable.OVAL);
                shape.setStroke(8, Color.rgb(0xE6, 0x51, 0x00));
                break;
        }
        setImageDrawable(shape);
    }
}
