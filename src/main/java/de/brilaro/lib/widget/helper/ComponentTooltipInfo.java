package de.brilaro.lib.widget.helper;

/**
 * This class helps to define explicit Ids for tooltips.
 */
public class ComponentTooltipInfo {

  /**
   * Sentinel for an ID that has not been set; both IDs start with this value.
   */
  public static final int NO_INFO = -1;

  private int             _componentTooltipID       = NO_INFO;
  private int             _targetComponentTooltipID = NO_INFO;
  private String          _tooltipText              = null;

  public ComponentTooltipInfo() {
    
  }
  
  /**
   * Defines the _componentTooltipID.
   * 
   * @param componentTooltipID
   */
  public ComponentTooltipInfo(int componentTooltipID) {
    _componentTooltipID = componentTooltipID;
  }

  /**
   * Returns the explicit ID of a Tooltip of the view
   * @return
   */
  public int getComponentTooltipID() {
    return _componentTooltipID;
  }

  /**
   * Sets the explicit ID of a Tooltip of the view
   * 
   * @param componentTooltipID
   */
  public void setComponentTooltipID(int componentTooltipID) {
    this._componentTooltipID = componentTooltipID;
  }

  /**
   * Returns the explicit ID of a Tooltip of the target view
   * @return
   */
  public int getTargetComponentTooltipID() {
    return _targetComponentTooltipID;
  }

  /**
   * Sets the explicit ID of a tooltip of the target view.
   * @param targetComponentTooltipID
   */
  public void setTargetComponentTooltipID(int targetComponentTooltipID) {
    this._targetComponentTooltipID = targetComponentTooltipID;
  }

  /**
   * Optional tooltip text
   * 
   * @return
   */
  public String getTooltipText() {
    return _tooltipText;
  }

  /**
   * Sets an optional tooltip text
   * 
   * @param tooltipText
   */
  public void setTooltipText(String tooltipText) {
    this._tooltipText = tooltipText;
  }

}
