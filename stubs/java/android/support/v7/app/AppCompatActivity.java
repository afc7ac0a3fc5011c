/*
 * Stand-in for the support library's AppCompatActivity (com.android.support:appcompat-v7),
 * which the registry does not serve: a plain Activity that adds nothing.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
