package de.brilaro.android.core.app;

/**
 * An application whose life cycle is handed to modules.
 */
public interface IApplication
{
   /**
    * Returns the manager that hands the application's life cycle to its modules.
    */
   ApplicationModuleManager getModuleManager();
}
