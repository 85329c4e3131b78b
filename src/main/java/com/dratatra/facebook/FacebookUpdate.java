/*
 * Copies the latest post from a Facebook friend's feed into the comment of a local note. update
 * works only when a note id was given: it looks up the friend's name in the notes database,
 * fetches and formats the first feed entry through getComment, and then writes to the note.
 * getComment reports failure through the shared error flag rather than by throwing, and update
 * writes nothing when that flag is set. If the text matches the note's stored body, or is null or
 * empty, only the note's time is refreshed; otherwise the comment is replaced.
 */
package com.dratatra.facebook;

import android.database.Cursor;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.dratatra.R;
import com.dratatra.activity.GlobalStore;
import com.dratatra.db.NotesDbAdapter;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUpdate {
	/**
	 * The friend's id keys both the fetchFBFriend lookup and the Graph feed path.
	 */
	long id;
	/**
	 * A value of -1 means no note. update then returns null without a network call.
	 */
	long noteId = -1;
	
	public FacebookUpdate(long id)
	{
		this.id = id;
	}
	
	public FacebookUpdate(long noteId, long id)
	{
		this.noteId = noteId;
		this.id = id;
	}
	
	/**
	 * getComment sets this on any caught failure, and nothing resets it. Once it is set, every
	 * later update on this object skips the database.
	 */
	private boolean error = false;
	
	public String update(Facebook facebook)
	{
		String comment = null;
		if (noteId >= 0)
		{
			String name = getName();
			
			comment = getComment(facebook, name);
			
			// When getComment failed, comment is still null, because it is only assigned after
			// parsing succeeds. So update returns null and writes nothing.
			if (!error)
			{
					NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();
					if (db != null)
					{	
						if (comment != null && !"".equals(comment))
						{
							Cursor note = db.fetchNote(noteId);
							
							String oldcomment = note.getString(note.getColumnIndexOrThrow("body"));
							
							// If the fetched text equals the stored body, only the note's time is
							// refreshed. For example, "Hi" against a stored "Hi" is a time update,
							// and "Hi" against "Hello" replaces the comment.
							if (oldcomment!= null && oldcomment.equals(comment))
							{
								db.updateNoteTime(noteId);
							}
							else
							{
								db.updateNoteComment(noteId, comment, null);

							}
							
							note.close();
							
						}
						
						else
						{
							comment = null; // if it is just an empty string, throw it away, treat it like a null value
							db.updateNoteTime(noteId);
						}
					}
					else
					{
						comment = null;
					}
		
			}
		}
		
		return comment;
	}
	
	public String getName()
	{
		NotesDbAdapter db = GlobalStore.getInstance().getNotesDb();
		String name = null;
		if (db == null)
			return name;
		
		Cursor cursor = db.fetchFBFriend(id);
		
		// A name is returned only when exactly one row matches. With no rows or duplicate rows the
		// name stays null, so getComment then never matches the author and always adds the "from"
		// prefix.
		if (cursor.getCount() == 1)
		{
			cursor.moveToFirst();
			name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		}
		
		cursor.close();
		
		return name;
	}
	
	public String getComment(Facebook facebook, String friendsName)
	{
		String comment = null;
		
		try {
			// For example, an id of 42 requests the path "42/feed".
			String responseString = facebook.request(id + "/feed");
			
		    JSONObject jsonObject = Util.parseJson(responseString);
		    
		    JSONArray data = jsonObject.getJSONArray("data");
		    
	        // Since we only need first message from this friend at the moment we just take the first one
	        if (data.length() > 0)
	        {
	        	JSONObject jobj = data.getJSONObject(0);
	        	
	        	StringBuffer cleanComment = new StringBuffer();
	        	
	        	if (jobj.has("from"))
	        	{
	        		String from = jobj.getJSONObject("from").getString("name");
		        	// For example, friend "Ann" with a post from "Bob" saying "Hi" gives "Bob
		        	// <said> Hi", using the localized verb. A post by Ann herself gives just "Hi".
		        	if (!from.equals(friendsName)) // don't include from if it is the same as the friend
					{
		        		cleanComment.append(from);
		        		cleanComment.append(" ");
		        		cleanComment.append(GlobalStore.getInstance().getString(R.string.said_3rdPerson_singular));
		        		cleanComment.append(" ");
					}
	        	}
	        	
	        	boolean foundComment = false;
	        	
	        	// message is preferred over description. If neither exists, null is returned even
	        	// when a "from" prefix was built.
	        	if (jobj.has("message"))
	        	{	
	        		foundComment = true;
	        		cleanComment.append(jobj.getString("message"));
	        	}
	        	else if (jobj.has("description"))
	        	{
	        		foundComment = true;
	        		cleanComment.append(jobj.getString("description"));
	        	}
	        	
	        	if (foundComment)
	        	{
			        comment = cleanComment.toString();
		        	
	        	}
	        	
	        }
		} catch (MalformedURLException e) {
			// Each failure is logged and flags error, and the method returns null.
			e.printStackTrace();
			error=true;
		} catch (IOException e) {
			e.printStackTrace();
			error=true;
		} catch (JSONException e) {
			e.printStackTrace();
			error=true;
		} catch (FacebookError e) {
			e.printStackTrace();
			error=true;
		}	
	        
		return comment;
	}
}
