package i.fst.myspeedtest.speedmeter.util;

/**
 * Called back when the current section changes.
 */
public interface OnSectionChangeListener {

    /**
     * Receives the section just entered and the one it replaced.
     */
    public void onSectionChangeListener(byte currentSection, byte lastSection);
}
