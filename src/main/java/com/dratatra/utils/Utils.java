package com.dratatra.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * General stream helpers
 */
public class Utils {

	/**
	 * Copies everything left in is to os. Neither stream is closed; a read or write failure
	 * is passed on to the caller.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[4096];
		int count;
		while ((count = is.read(buffer)) != -1) {
			os.write(buffer, 0, count);
		}
	}
}
