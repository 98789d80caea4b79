package de.brilaro.lib.utils.image;

// TODO refactor in BitmapDrawable aware
public class ManagedBitmapDrawable {

}
