package de.brilaro.metadata.exif;

public final class R {
}
