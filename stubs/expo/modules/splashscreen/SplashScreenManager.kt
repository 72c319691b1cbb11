// Stand-in for Expo's SplashScreenManager: no splash is drawn here; it keeps the activity it was
// registered on and, like the real splash screen, must be registered before the content is built.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var registeredActivity: Activity? = null
    private set

  fun registerOnActivity(activity: Activity) {
    check(activity.window.peekDecorView() == null) { "registerOnActivity after setContentView" }
    registeredActivity = activity
  }
}
