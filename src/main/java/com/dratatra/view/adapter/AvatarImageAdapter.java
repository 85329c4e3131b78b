package com.dratatra.view.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dratatra.Constants;
import com.dratatra.R;

/**
 * The avatars a note can take, for the avatar gallery of NoteEdit. Each position pairs an avatar
 * key, as stored in the notes table, with its image.
 */
public class AvatarImageAdapter extends BaseAdapter {

	private static final String[] AVATAR_KEYS = {
		Constants.AvatarNames.BEE, Constants.AvatarNames.DANCER, Constants.AvatarNames.BEETLE };
	private static final int[] AVATAR_IMAGES = {
		R.drawable.bee, R.drawable.dancer, R.drawable.beetle };

	private int mGalleryItemBackground;
	private Context context;

	public AvatarImageAdapter(Context c) {
		context = c;
		// Same item background as the face gallery: the first attribute of HelloGallery, 0 when
		// it is not set.
		TypedArray a = c.obtainStyledAttributes(R.styleable.HelloGallery);
		mGalleryItemBackground = a.getResourceId(R.styleable.HelloGallery_android_galleryItemBackground, 0);
		a.recycle();
	}

	/**
	 * The image of an avatar key, e.g. R.drawable.bee for "bee", or -1 for an unknown key.
	 */
	public static int getImageResource(String avatarKey) {
		for (int i = 0; i < AVATAR_KEYS.length; i++) {
			if (AVATAR_KEYS[i].equals(avatarKey)) {
				return AVATAR_IMAGES[i];
			}
		}
		return -1;
	}

	public int getImageResource(int position) {
		return AVATAR_IMAGES[position];
	}

	public String getAvatarKey(int position) {
		return AVATAR_KEYS[position];
	}

	public int getCount() {
		return AVATAR_KEYS.length;
	}

	public Object getItem(int position) {
		return AVATAR_KEYS[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView i = new ImageView(context);
		i.setImageResource(AVATAR_IMAGES[position]);

		i.setScaleType(ImageView.ScaleType.FIT_XY);
		// Laid out like the face thumbnails, at 150 by 120 pixels.
		i.setLayoutParams(new Gallery.LayoutParams(150, 120));
		i.setBackgroundResource(mGalleryItemBackground);

		return i;
	}
}
