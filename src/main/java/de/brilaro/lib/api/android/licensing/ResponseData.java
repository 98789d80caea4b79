package de.brilaro.lib.api.android.licensing;

/**
 * The raw data of a licence server response, handed to a {@link Policy} with the response code.
 */
public class ResponseData {
}
