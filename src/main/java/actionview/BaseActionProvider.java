/*
 * Adapts the androidx ActionProvider so a subclass supplies only the action view and the submenu
 * contents. The framework callbacks are final and forward to createActionView and prepareSubMenu,
 * and hasSubMenu always reports true.
 */
package actionview;

import android.content.Context;
import android.view.SubMenu;
import android.view.View;

import androidx.core.view.ActionProvider;

/**
 * An androidx ActionProvider whose item opens a submenu that the subclass fills.
 */
public abstract class BaseActionProvider extends ActionProvider {
    public final Context context;

    public BaseActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    public abstract View createActionView();

    public abstract void prepareSubMenu(SubMenu subMenu);

    @Override
    public final View onCreateActionView() {
        return createActionView();
    }

    @Override
    public final boolean hasSubMenu() {
        return true;
    }

    @Override
    public final void onPrepareSubMenu(SubMenu subMenu) {
        prepareSubMenu(subMenu);
    }
}
