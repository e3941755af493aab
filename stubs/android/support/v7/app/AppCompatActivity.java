/*
 * Stand-in for the support library's AppCompatActivity (served only as AARs that Maven puts on no
 * class path). MainActivity uses nothing beyond the framework Activity, so this is that Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
