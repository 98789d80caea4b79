/*
 * Declares a public class with no fields or methods.
 */
package de.brilaro.doc.ui;

public class UIController {
}
