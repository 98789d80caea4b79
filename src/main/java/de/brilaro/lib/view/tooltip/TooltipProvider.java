package de.brilaro.lib.view.tooltip;

import java.util.List;

/**
 * Implemented by a View to hand its tooltips to the scanner.
 */
public interface TooltipProvider
{
    /**
     * A call of this method gives a TooltipScanner hint, that a per view specific add of tooltip is needed.
     * 
     * @return A list of tooltip
     */
    public List<Tooltip> getTooltips();
}
