/*
 * Turns cumulative byte counts sampled at timestamps into a fixed number of histogram bins of
 * transfer speed in megabits. One method cuts the transfer into equal time segments and sums bytes
 * per segment; the other cuts it into equal byte segments and sums time per segment. Both walk the
 * samples once. When a sample interval straddles a segment boundary, they split it proportionally,
 * close the bin and revisit the same sample for the next segment. Results are padded with zeros or
 * trimmed to the requested bin count.
 */
package i.fst.myspeedtest;

import java.util.ArrayList;
import java.util.List;

public class GenerateHistogramValues {
    /**
     * Byte share carried between boundary crossings by the byte-segment method; it stays on the
     * instance between calls, and the time-segment method also reads it in its boundary test.
     */
    double scratch;

    public GenerateHistogramValues() {
    }

    /**
     * Needs non-null lists with at least two samples each, otherwise it returns null; if the
     * progress arguments fail their checks, an empty list is returned.
     */
    public ArrayList<Double> histogramValuesFromSpeedTest(List<Long> totalBytesList, List<Long> timeList, Long progressData, Long progressTime, Long totalTestLength, int numberOfHistogramBins) {
        ArrayList<Double> histogramValues = null;
        if (totalBytesList.size() > 1 && timeList.size() > 1) {
            histogramValues = new ArrayList<>();

            if (totalBytesList != null && timeList != null && progressTime != null && progressTime.intValue() > 0 && progressData != null) {
                // Only the index range both lists share is used.
                int numberOfValues = timeList.size() > totalBytesList.size() ? totalBytesList.size() : timeList.size();

                long startTimeMethodTime = timeList.get(0);
                long endTimeMethodTime = timeList.get(numberOfValues - 1);

                long width = 0;
                // Time segmentation splits the planned test length into numberOfHistogramBins + 1
                // parts: 10000 with 19 bins gives 500. Otherwise the elapsed time is projected to
                // the full test from the percent done: 4000 elapsed at 40 % with 19 bins gives
                // 4000 * 100 / 20 / 40 = 500. Both use long division.
                if (progressTime > progressData) {
                    //Method with time segmentation
                    width = totalTestLength / (numberOfHistogramBins + 1); //width of each segment in "time" units
                } else {
                    //Method with data segmentation
                    width = (endTimeMethodTime - startTimeMethodTime) * 100 / (numberOfHistogramBins + 1) / progressData.intValue();
                }

                // startTime and startData mark the last fully consumed sample; each interval's
                // bytes are measured from there.
                double startTime = startTimeMethodTime;
                double startData = totalBytesList.get(0);

                Boolean scratchFlag = false;
                double scratchTime = 0; //part of the interval already assigned to the previous segment
                double localByteCounter = 0; //byte counter from scratch match
                int localAccessCounter = 1; //counter for the section in histogram

                if (progressData < 95 && progressTime < 95) {
                }

                for (int i = 0; i < numberOfValues; i++) {
                    //the time and the data points are given as absolute value
                    double time = timeList.get(i);
                    // Bytes since the previous consumed sample, scaled by 1E9.
                    double dataPoint = 1E9 * (totalBytesList.get(i) - startData);

                    // A sample lying exactly on the boundary takes the else branch: its bytes
                    // complete the bin, which is closed without revisiting the sample.
                    if (time != width * localAccessCounter + startTimeMethodTime && i != numberOfValues - this.scratch) {
                        // Example with width 500, samples at 400 and 600, and D bytes between
                        // them. The boundary at 500 is crossed, scratchTime = 100 and D * 100 /
                        // 200 = D / 2 goes into this bin, which then closes. i-- revisits 600, and
                        // the remaining (200 - 100) * D / 200 = D / 2 goes to the next bin.
                        if (time > width * localAccessCounter + startTimeMethodTime) {
                            // the end of the scratch window is reached
                            double timeSinceStart = time - startTime;
                            // An interval spanning several segments adds one full width's share to
                            // each further bin and advances scratchTime by width, because
                            // startTime is not moved while the same sample is revisited.
                            if (scratchFlag) {
                                localByteCounter += width * dataPoint / timeSinceStart;
                                scratchTime = width + scratchTime;
                            } else {
                                // begin of scratch window
                                scratchTime = width * localAccessCounter + startTimeMethodTime - startTime;
                                localByteCounter += dataPoint * scratchTime / timeSinceStart;
                            }
                            //push this to the histogram and process the same point again for the next segment
                            histogramValues.add(toMegabits(localByteCounter / width));
                            localAccessCounter++;
                            scratchFlag = true;
                            localByteCounter = 0;
                            i--;
                        } else {
                            //Sum the data
                            if (scratchFlag) {
                                time -= startTime;
                                localByteCounter += ((time - scratchTime) * dataPoint / time);
                                scratchFlag = false;
                            } else {
                                localByteCounter += dataPoint;
                            }
                            startTime = timeList.get(i);
                            startData = totalBytesList.get(i);
                        }
                    } else {
                        //The last point of the interval
                        if (scratchFlag) {
                            localByteCounter += (width * dataPoint / (time - startTime));
                            scratchFlag = false;
                        } else {
                            localByteCounter += dataPoint;
                        }
                        localAccessCounter++;
                        histogramValues.add(toMegabits(localByteCounter / width));
                        startTime = timeList.get(i);
                        startData = totalBytesList.get(i);
                        localByteCounter = 0;
                    }
                }
                // Samples after the last boundary reached never close a bin; missing bins are
                // filled with 0.0 and surplus ones removed, leaving exactly numberOfHistogramBins
                // entries.
                int currentNumberOfBins = histogramValues.size();
                for (int i = 0; i < numberOfHistogramBins - currentNumberOfBins; i++) {
                    histogramValues.add(0.0);
                }

                if (histogramValues.size() > numberOfHistogramBins) {
                    while (histogramValues.size() > numberOfHistogramBins) {
                        histogramValues.remove(histogramValues.size() - 1);
                    }
                }
            }
        }
        return histogramValues;
    }

    /**
     * Same walk, but with segments of bytes instead of time: each bin accumulates the time taken
     * to move its bytes, and its speed is 1E9 * width / time. Returns an empty list when any
     * argument check fails.
     */
    public ArrayList<Double> histogramValuesFromSpeedTestMethodBytes(List<Long> totalBytesList,
                                                                     List<Long> timeList,
                                                                     Long currentDataSpeedPercent,
                                                                     Long currentDataProgress,
                                                                     Long totalTestBytes, int numberOfHistogramBins) {
        ArrayList<Double> histogramValues = new ArrayList<>();
        if (totalBytesList != null && timeList != null && currentDataProgress != null && currentDataProgress.intValue() > 0 && currentDataSpeedPercent != null) {
            int numberOfValues = timeList.size() > totalBytesList.size() ? totalBytesList.size() : timeList.size();

            long startByteMethod = totalBytesList.get(0);
            long endByteMethod = totalBytesList.get(numberOfValues - 1);

            long widthTimeMethod = 0;
            // When currentDataSpeedPercent exceeds currentDataProgress, the total test bytes are
            // split evenly. Otherwise the bytes so far are projected from the percent done:
            // 2,000,000 bytes at 40 % with 20 bins gives 2,000,000 * 100 / 20 / 40 = 250,000 bytes
            // per bin.
            if (currentDataSpeedPercent > currentDataProgress) {
                //width of each segment from the total test bytes
                widthTimeMethod = totalTestBytes / numberOfHistogramBins;
            } else {
                //width of each segment from the bytes transferred so far
                widthTimeMethod = (endByteMethod - startByteMethod) * 100 / numberOfHistogramBins / currentDataProgress.intValue();
            }

            double startTime = timeList.get(0);
            double startData = totalBytesList.get(0);

            Boolean scratchFlag = false;
            double scratchData = 0; //part of the data already assigned to the previous segment
            double localByteCounter = 0; //byte counter from scratch match
            int localAccessCounter = 1; //counter for the section in histogram

            for (int i = 0; i < numberOfValues; i++) {
                //the data points are given as absolute value
                double currentData = totalBytesList.get(i);
                double currentTime = (timeList.get(i) - startTime);

                // The current bin ends width * localAccessCounter bytes above the first sample; a
                // sample exactly on that point takes the else branch and closes the bin without a
                // revisit.
                if (currentData != widthTimeMethod * localAccessCounter + startByteMethod && i != numberOfValues + 1) {
                    if (currentData > widthTimeMethod * localAccessCounter + startByteMethod) {
                        //Data bends over one segment
                        currentData -= startData;
                        if (scratchFlag) {
                            localByteCounter += widthTimeMethod * currentTime / currentData;
                            scratch = widthTimeMethod + scratchData;
                        } else {
                            // begin of scratch window
                            scratch = widthTimeMethod * localAccessCounter + startByteMethod - startData;
                            localByteCounter += scratch * currentTime / currentData;
                        }
                        scratchData = scratch;
                        localAccessCounter++;
                        //push this to the histogram and process the same point again for the next segment
                        histogramValues.add(toMegabits(1000000000 * widthTimeMethod / localByteCounter));
                        scratchFlag = true;
                        localByteCounter = 0;
                        i--;
                    } else {
                        //Data packet is still in the segment
                        if (scratchFlag) {
                            // After a crossing, the rest of the interval's bytes (100,000 - 50,000
                            // in the example) carry their share of its time, 20 units, into the
                            // next bin.
                            scratch = currentData - startData;
                            localByteCounter += (scratch - scratchData) * currentTime / scratch;
                            scratchFlag = false;
                        } else {
                            localByteCounter += currentTime;
                        }
                        startTime = timeList.get(i);
                        startData = totalBytesList.get(i);
                    }
                } else {
                    //The last data point is in the segment
                    if (scratchFlag) {
                        localByteCounter += widthTimeMethod * currentTime / (currentData - startData);
                        scratchFlag = false;
                    } else {
                        localByteCounter += currentTime;
                    }
                    localAccessCounter++;
                    histogramValues.add(toMegabits(1000000000 * widthTimeMethod / localByteCounter));
                    startTime = timeList.get(i);
                    startData = totalBytesList.get(i);
                    localByteCounter = 0;
                }
            }
            int currentNumberOfBins = histogramValues.size();
            for (int i = 0; i < numberOfHistogramBins - currentNumberOfBins; i++) {
                histogramValues.add(0.0);
            }

            if (histogramValues.size() > numberOfHistogramBins) {
                //Remove entries from histogram if too many
                while (histogramValues.size() > numberOfHistogramBins) {
                    histogramValues.remove(histogramValues.size() - 1);
                }
            }
        }
        return histogramValues;
    }

    /**
     * Multiplies by 8 and divides by 1024 twice: 1,048,576 gives 8.0.
     */
    private double toMegabits(double byteVal) {
        return (byteVal * 8.0 / 1024.0 / 1024.0);
    }
}
