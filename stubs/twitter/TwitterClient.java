/*
 * Stand-in for a Twitter client (a sign-in service that can't be had here). Only what SNTwitter calls:
 * no one can sign in, so sign-in and uploads report that the user is not signed in.
 */
package twitter;

import java.io.File;

public class TwitterClient {

    public interface Callback {
        void onDone();

        void onError(String message);
    }

    public boolean isAuthorized() {
        return false;
    }

    public void authorize(Callback cb) {
        cb.onError("Not signed in: the Twitter sign-in is not available.");
    }

    public void logout() {
    }

    public void uploadImage(File image, String caption, Callback cb) {
        cb.onError("Not signed in to Twitter.");
    }
}
