// Stand-in for react-native-google-cast's expanded controller (an RN library not served by Maven
// Central): the Cast framework's own expanded controller activity.
package com.reactnative.googlecast;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

public class RNGCExpandedControllerActivity extends ExpandedControllerActivity {
}
