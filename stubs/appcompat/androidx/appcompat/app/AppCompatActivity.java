/*
 * Extends the framework Activity, whereas the real AppCompatActivity extends FragmentActivity.
 */
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

/**
 * Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves as a jar:
 * a framework Activity whose support action bar is the framework's own.
 */
public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
