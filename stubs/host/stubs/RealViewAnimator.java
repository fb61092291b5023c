/*
 * Host fix for Robolectric: its ViewAnimator shadow keeps its own displayed child, apart from the
 * one TextSwitcher, ImageSwitcher and ViewFlipper read, so a switched text showed the old view.
 * This empty shadow replaces it and lets the platform's own ViewAnimator run, as on a phone.
 */
package stubs;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
