package com.dratatra.utils;

// Averages a vector of sensor readings over a rolling history
public class DigitalSensorAverage {
	
	int size;
	/**
	 * One ring buffer per component, indexed [component][slot]; mLocPos is the next slot to write.
	 */
	float [][]mLocHistory;
	int mLocPos = 0;
	boolean full = false;

	// the number of points to average over
	int history_len;
	
	public DigitalSensorAverage(int sizeIn, int historyLenIn) {
		size = sizeIn;
		history_len = historyLenIn;
		mLocHistory = new float[size][history_len];
	}
	
	// Get how "full" this sensor is (such that we might return the last value where the average is undefined)
	public int getFullness() {
		// Number of samples held, from 0 up to history_len.
		return full ? history_len : mLocPos;
	}
	
	
	// TODO: For this to be really useful, we might need to filter tuples of x, y and z ,because we're moving arbitarily
	public float []average(float []input) {
	
		float[] ret = new float[size];
		
		for(int i = 0; i < size; i++) {
			mLocHistory[i][mLocPos] = input[i];
			ret[i] = 0;
		}
		
		mLocPos++;
		// After history_len writes the index wraps and full stays true, so every slot is averaged
		// from then on.
		if (mLocPos > history_len-1) {
			full = true;
			mLocPos = 0;
		}
		
		// now sum the history for this axis
		for(int i = 0; i < size; i++) {

			if (full) {
				for(int t = 0; t < history_len; t++) {
					ret[i] += mLocHistory[i][t];
				}
			} else {
				for(int t = 0; t < mLocPos; t++) {
					ret[i] += mLocHistory[i][t];
				}
			}
			
		}
		
		// Before the first wrap, only the samples written so far count. With history 4, inputs 2
		// and 4 average to 3. mLocPos is at least 1 here, because a wrap to 0 also sets full.
		for(int i = 0; i < size; i++) {
			if (full)
				ret[i] = ret[i] / history_len;
			else
				ret[i] = ret[i] / mLocPos;
		}

		return ret;
	}

	/**
	 * history_len must not exceed the length given to the constructor, since the buffer is not
	 * reallocated.
	 */
	public void setHistory(int history_len) {
		this.history_len = history_len;		
	}
}
