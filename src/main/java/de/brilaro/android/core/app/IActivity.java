package de.brilaro.android.core.app;

/**
 * An activity whose life cycle is handed to modules.
 */
public interface IActivity
{
   /**
    * Returns the manager that hands this activity's life cycle to its modules.
    */
   ActivityModuleManager getModuleManager();
}
