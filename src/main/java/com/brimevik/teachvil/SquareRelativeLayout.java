/*
 * A ConstraintLayout that measures itself square: it passes the width spec as the height spec too,
 * so the height follows the width.
 */
package com.brimevik.teachvil;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class SquareRelativeLayout extends ConstraintLayout {

    public SquareRelativeLayout(Context context) {
        super(context);

    }

    public SquareRelativeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

    }

    public SquareRelativeLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For a 300 px wide slot the layout is measured as 300 x 300, whatever height its parent
        // offered.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
