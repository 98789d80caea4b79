package de.brilaro.android.core.modules.activity;

import de.brilaro.android.core.ui.lifecycle.UIController;

/**
 * A module that shows a UIController as the activity's content.
 */
public interface IModUIController<Controller extends UIController<?>>
{
   /**
    * The controller shown as the activity's content, typed by the Controller parameter.
    */
   Controller getUIController();
}
