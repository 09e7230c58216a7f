/*
 * Empty activity that adds nothing to the default behavior of Activity.
 */
package bnw.project.wallpaper.layout;

import android.app.Activity;

public class WallpaperActivity extends Activity {
}
