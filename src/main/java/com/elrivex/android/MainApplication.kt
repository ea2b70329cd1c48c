/*
 * Starts the Android process for a React Native app and the third-party SDKs it uses. The React
 * host takes the autolinked package list, adds two packages by hand, and loads the "index" bundle
 * on Hermes with developer support and the new architecture turned off. onCreate sets up SoLoader
 * before any step that touches React's native code. Every receiver registered through this context
 * goes through one override that sets the export flag on newer Android.
 */
package com.elrivex.android

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import cl.json.ShareApplication
import com.bugsnag.android.Bugsnag
import com.dieam.reactnativepushnotification.ReactNativePushNotificationPackage
import com.facebook.CallbackManager
import com.facebook.appevents.AppEventsLogger
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.elrivex.android.onetrust.OTConsentPackage
import io.branch.rnbranch.RNBranchModule
import org.wonday.orientation.OrientationActivityLifecycle

class MainApplication : Application(), ShareApplication, ReactApplication {

  companion object {
    /**
     * Built once when the companion loads and shared statically, so Java code can read it without
     * an instance.
     */
    @JvmStatic
    val callbackManager: CallbackManager? = CallbackManager.Factory.create()
  }

  override fun getFileProviderAuthority(): String {
    // A package named a.b gives the authority a.b.provider.
    return applicationContext.packageName + ".provider"
  }

  override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> {
      // The autolinked list is copied into a mutable list so the two manually linked packages
      // below can be added.
      val packages: MutableList<ReactPackage> = PackageList(this).packages.toMutableList()
      packages.add(OTConsentPackage())
      packages.add(ReactNativePushNotificationPackage())
      return packages
    }

    override fun getJSMainModuleName(): String {
      return "index"
    }

    override fun getUseDeveloperSupport(): Boolean {
      return false
    }

    override val isNewArchEnabled: Boolean
      get() = false
    override val isHermesEnabled: Boolean?
      get() = true
  }

  override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter): Intent? {
    // The flag is used only when both the device and the app's target SDK are Android 14 or
    // higher. That combination rejects non-system broadcast receivers registered without an export
    // flag.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && applicationInfo.targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else super.registerReceiver(receiver, filter)
  }

  override fun onCreate() {
    super.onCreate()
       // Native libraries must be mapped before the React setup below loads them.
       SoLoader.init(this, OpenSourceMergedSoMapping)
       Bugsnag.start(this);
       AppEventsLogger.activateApp(this);
       ReactNativeFlipper.initializeFlipper(this, reactNativeHost.reactInstanceManager)
       RNBranchModule.getAutoInstance(this);
       registerActivityLifecycleCallbacks(OrientationActivityLifecycle.getInstance());
  } 

  /**
   * Returns null if the package lookup fails, there is no meta-data bundle, or the key is missing.
   */
  private fun getMetadata(key: String): String? {
    return try {

      val metaData: Bundle? =
              packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData
      metaData?.getString(key)
    } catch (e: PackageManager.NameNotFoundException) {
      e.printStackTrace()
      null
    }
  }
}
