package com.amazon.sdk.internal.bootstrapper.exception;

/**
 * Used to identify what sort of exception warranted a failure.
 */
public class RequiredLibraryNotFoundException extends Exception {
	private final String mLibraryName;

	/**
	 * The library name is kept apart from the message so callers can report which library was
	 * missing.
	 */
	public RequiredLibraryNotFoundException(String libraryName, String message) {
	    super(message);
	    mLibraryName = libraryName;
    }

    public String getLibrary() {
        return mLibraryName;
    }

}
