/*
 * Joins the AndroidX SupportMenu and platform SubMenu contracts into one interface, adding no
 * members.
 */
package unnamed;

import android.view.SubMenu;

import androidx.core.internal.view.SupportMenu;

public interface SubMenuCompat extends SupportMenu, SubMenu {
}
