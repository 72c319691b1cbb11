// Stand-in for React Native's DefaultReactActivityDelegate: no renderer here, so fabricEnabled
// changes nothing.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  @Suppress("unused") private val fabricEnabled: Boolean = false
) : ReactActivityDelegate(activity, mainComponentName)
