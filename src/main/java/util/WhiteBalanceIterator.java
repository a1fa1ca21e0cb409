package util;

import java.util.NoSuchElementException;

/** Walks the camera's white balance mode codes in order. */
public class WhiteBalanceIterator {
    private final int[] modes;
    private int index = 0;

    public WhiteBalanceIterator(int[] modes) {
        this.modes = modes;
    }

    public boolean hasNext() {
        return index < modes.length;
    }

    public int nextInt() {
        if (index >= modes.length) {
            throw new NoSuchElementException();
        }
        return modes[index++];
    }
}
