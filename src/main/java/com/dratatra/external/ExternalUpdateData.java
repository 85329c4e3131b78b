/*
 * Base job type for the update queue; it carries the id of the note it applies to.
 */
package com.dratatra.external;

public class ExternalUpdateData {
	
	private long noteId;
	public ExternalUpdateData() {
		
	}
	
	public ExternalUpdateData(long noteId) {
		this.noteId = noteId;
	}

	public long getNoteId() {
		return noteId;
	}

}
