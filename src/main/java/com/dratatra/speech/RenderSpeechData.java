/*
 * One queued speech job: a note id; negative ids stop rendering.
 */
package com.dratatra.speech;

public class RenderSpeechData  {

	long id;
	
	public RenderSpeechData(long id) {
		this.id = id;
	}

}
