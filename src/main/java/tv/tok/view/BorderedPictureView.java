/*
 * Shows a picture centred over a round backdrop inside a RelativeLayout. init runs once from the
 * constructor and adds two centred children: first a square ImageView holding the border drawable,
 * tinted light or dark against the theme's button background, then the picture ImageView on top of
 * it. setPicture fills the top child with the bitmap after passing it through
 * BitmapUtils.toCircle, or clears it on null.
 */
package tv.tok.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import tv.tok.R;
import tv.tok.util.BitmapUtils;
import tv.tok.util.ResourceCompat;

/**
 * A view for displaying a picture with a border around it.
 */
public class BorderedPictureView extends RelativeLayout {
    private ImageView pictureView;
    
    public BorderedPictureView(final Context context) {
        super(context);
        init(context);
    }
    
    private void init(final Context context) {
        pictureView = new ImageView(context);
        
        // Falls back to opaque white when the style lacks the attribute, which makes the luminance
        // 1.0 and selects the dark tint.
        int buttonBackground = ResourceCompat.getColorAttr(context,
                R.style.TokTv_Button, R.attr.toktvButtonBackground,
                0xFFFFFFFF);
        // Only the RGB channels feed the luminance below, so the forced alpha does not change
        // which tint is chosen.
        buttonBackground |= 0xFF000000;
        
        GradientDrawable drawable = (GradientDrawable)ResourceCompat
                .getDrawableCompat(context, R.drawable.toktv_button_border);
        int r = (buttonBackground >> 16) & 0xFF;
        int g = (buttonBackground >> 8) & 0xFF;
        int b = (buttonBackground >> 0) & 0xFF;
        // Weighted luminance from 0 to 1 with green counting most and blue least: white
        // (255,255,255) gives 0.213+0.715+0.072 = 1.0, pure blue (0,0,255) gives 0.072.
        float lum = ((float)r * 0.213f + (float)g * 0.715f + (float)b * 0.072f) / 255f;
        // A dark background gets a translucent white backdrop and a light one gets translucent
        // black, so the backdrop stays visible on either.
        if (lum < 0.5f) {
            drawable.setColor(0x33FFFFFF);
        } else {
            drawable.setColor(0x33000000);
        }
        ImageView ball = new ImageView(context);
        ball.setImageDrawable(drawable);
        int side = Math.round(this.getResources().getDimension(R.dimen.toktv_button_border_side));
        LayoutParams params = new LayoutParams(side, side);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(ball, params);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Added after the backdrop, so RelativeLayout draws the picture above it.
        this.addView(pictureView, params);
    }
    
    /**
     * Scales the bitmap to a size so it will fit into the button.
     * 
     * @param bitmap    The bitmap to scale.
     * @return          The scaled bitmap.
     */
    private Bitmap scaleBitmap(final Bitmap bitmap) {
        return BitmapUtils.toCircle(bitmap,
                getResources().getDimension(R.dimen.toktv_button_side));
    }

    public void setPicture(final Bitmap bitmap) {
        if (bitmap != null) {
            pictureView.setImageBitmap(scaleBitmap(bitmap));
        } else {
            pictureView.setImageBitmap(null);
        }
    }
}
