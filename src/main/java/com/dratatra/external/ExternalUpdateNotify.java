/*
 * Control message for the update worker. msg selects STOP or GEO_UPDATE, and noteId stays zero.
 */
package com.dratatra.external;

public class ExternalUpdateNotify  extends ExternalUpdateData {
	public static final int STOP = 0;
	public static final int GEO_UPDATE = 1;
	private int msg;
	public ExternalUpdateNotify(int msg) {
		this.msg = msg;
	}
	public int getMsg() {
		return msg;
	}
	
}
