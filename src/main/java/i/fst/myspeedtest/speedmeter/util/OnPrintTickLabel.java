/*
 * Callback that returns the label text for one tick, given its index and the total tick count.
 */
package i.fst.myspeedtest.speedmeter.util;

public interface OnPrintTickLabel {

    String getTickLabel(int index, int tickCount);
}
