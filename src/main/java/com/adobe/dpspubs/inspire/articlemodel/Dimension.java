package com.adobe.dpspubs.inspire.articlemodel;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Represents the effective width and height pair.
 */
public class Dimension implements Serializable {

    /**
     * A custom writeObject and readObject pair also writes its own format version, and readObject
     * skips that version without checking it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Null dimension.
     */
    public static final Dimension NULL = new Dimension();

    /**
     * The value along the 'x' axis.
     */
    public int width;

    /**
     * The value along the 'y' axis.
     */
    public int height;

    /**
     * Constructor for {@link Dimension}.
     */
    public Dimension() {
        this(0, 0);
    }

    /**
     * Constructor for {@link Dimension}.
     *
     * @param pWidth  The width of the {@link Dimension}
     * @param pHeight The height of the {@link Dimension}
     */
    public Dimension(int pWidth, int pHeight) {
        width = pWidth;
        height = pHeight;
    }

    /**
     * Returns true if the Size is null.
     *
     * @return true if the Size is null.
     */
    public boolean isNull() {
        // Only the exact pair (0, 0) counts as null. A size such as (0, 5) is neither null nor
        // valid.
        return width == 0 && height == 0;
    }

    /**
     * Returns true if the width and height are larger than zero.
     *
     * @return true if the width and height are larger than zero.
     */
    public boolean isValid() {
        // Negative sizes fail here as well as zero ones, for example (-1, 10).
        return width > 0 && height > 0;
    }

    @Override
    public boolean equals(Object pObj) {
        boolean retVal = false;
        if (pObj instanceof Dimension) {
            final Dimension rhs = (Dimension) pObj;
            // Compares the two fields by value; the identity check only saves that comparison.
            retVal = (rhs == this)
                    || (width == rhs.width && height == rhs.height);
        }
        return retVal;
    }

    @Override
    public int hashCode() {
        int hc = width;
        // For example, 3x4 hashes to 3*37+4 = 115. This stays consistent with equals because both
        // use only width and height.
        hc = hc * 37 + height;
        return hc;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        // Uses the default locale's digits, so output such as "640x480" may differ on some
        // locales; the lint warning is suppressed on purpose.
        return String.format("%dx%d", width, height);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Serialization format version
        out.writeLong(1);

        out.writeInt(width);
        out.writeInt(height);
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        // The version must still be read so the stream position matches what writeObject wrote.
        in.readLong(); // the version is ignored

        width = in.readInt();
        height = in.readInt();
    }
}
