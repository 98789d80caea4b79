package de.brilaro.android.core.ui.dnd;

/**
 * Describes the things that can be transported from one place to another using an {@link Transferable}. This
 * interface follows the Swing like interface but uses unique string objects instead of {{@link java.awt.datatransfer.DataFlavor}}
 * s.
 */
public class DataFlavor {
    /**
     * Identity is just this string. new DataFlavor(String.class) equals new
     * DataFlavor("java.lang.String").
     */
    private String mType;

    public DataFlavor(String flavor) {
        mType = flavor;
    }

    public DataFlavor(Class<?> cls) {
        mType = cls.getName();
    }


    public String getFlavor() {
        return mType;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // This is consistent with equals. A null type hashes to 31.
        result = prime * result + ((mType == null) ? 0 : mType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The exact class is compared, so a subclass instance never equals a base instance with
        // the same type.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DataFlavor other = (DataFlavor) obj;
        if (mType == null) {
            if (other.mType != null) {
                return false;
            }
        } else if (!mType.equals(other.mType)) {
            return false;
        }
        return true;
    }
}
