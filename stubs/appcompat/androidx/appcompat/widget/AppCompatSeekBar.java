package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Stand-in for androidx.appcompat's AppCompatSeekBar, which no registry here serves as a jar: the
 * framework SeekBar under the support name.
 */
public class AppCompatSeekBar extends SeekBar {

    /**
     * Only this two-argument constructor exists, while the real class also has (Context) and
     * style-attribute constructors.
     */
    public AppCompatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
