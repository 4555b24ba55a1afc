package unnamed;

import android.view.SubMenu;

public interface SubMenuCompat extends eo0, SubMenu {
}
