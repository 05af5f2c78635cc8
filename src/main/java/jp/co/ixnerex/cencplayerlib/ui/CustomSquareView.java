/*
 * Lays out children as a ConstraintLayout, but measures the height with the width spec, so the
 * height follows the width.
 */
package jp.co.ixnerex.cencplayerlib.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class CustomSquareView extends ConstraintLayout {

    public CustomSquareView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
