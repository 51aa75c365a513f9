/*
 * Extends the framework Toolbar, whereas the real androidx Toolbar extends ViewGroup directly.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for androidx.appcompat's Toolbar, which no registry here serves as a jar: the
 * framework Toolbar under the support name.
 */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
