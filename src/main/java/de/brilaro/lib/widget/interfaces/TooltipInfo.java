/*
 * Lets a component get and set its tooltip data as a ComponentTooltipInfo.
 */
package de.brilaro.lib.widget.interfaces;

import de.brilaro.lib.widget.helper.ComponentTooltipInfo;

public interface TooltipInfo {

	ComponentTooltipInfo getTooltipInfo();

	void setTooltipInfo(ComponentTooltipInfo pTooltipInfo);
}
