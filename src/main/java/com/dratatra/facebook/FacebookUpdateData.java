package com.dratatra.facebook;

import com.dratatra.external.ExternalUpdateData;

/**
 * External update data for a server note, carrying the Facebook friend id fid.
 */
public class FacebookUpdateData extends ExternalUpdateData {

	long fid;

	public FacebookUpdateData(long serverNoteId, long fid) {
		super(serverNoteId);
		this.fid = fid;
	}
	
	public long getFid()
	{
		return fid;
	}

}
