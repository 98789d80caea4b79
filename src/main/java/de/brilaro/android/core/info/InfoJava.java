/*
 * Reports completion at once without gathering anything, and answers false for every item.
 */
package de.brilaro.android.core.info;

public class InfoJava extends Info {

    public InfoJava() {
        super(9);
    }

    @Override
    protected void gatherInformation(StatusListener listener) {
        listener.onDone();
    }

    @Override
    public Object getSuccesValue(Item item) {
        return false;
    }
}
