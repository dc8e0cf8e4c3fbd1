/*
 * Stand-in for appcompat-v7's AppCompatActivity (not served here): the support-v4 FragmentActivity,
 * which gives the app its getSupportFragmentManager().
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Lacks appcompat's setSupportActionBar.
 */
public class AppCompatActivity extends FragmentActivity {
}
