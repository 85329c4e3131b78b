package com.dratatra.facebook;

import com.dratatra.external.ExternalUpdateData;

/**
 * External update data for a note, carrying the Facebook friend id fid.
 */
public class FacebookUpdateData extends ExternalUpdateData {

	long fid;

	public FacebookUpdateData(long noteId, long fid) {
		super(noteId);
		this.fid = fid;
	}
	
	public long getFid()
	{
		return fid;
	}

}
