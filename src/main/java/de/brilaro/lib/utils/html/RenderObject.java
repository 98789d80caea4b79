/*
 * An empty class with no fields or methods.
 */
package de.brilaro.lib.utils.html;

public class RenderObject {
}
