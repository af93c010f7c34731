/*
 * Grid adapter for chat wallpaper choices: each position shows a thumbnail, and its item id is the
 * matching full background resource. thumbnails, backgrounds and backgroundNames are parallel
 * arrays indexed by the same position, so an entry must be added, removed or moved in all three
 * together. getCount uses the length of thumbnails while getItemId indexes backgrounds.
 */
package com.cysavik.ui.adapter.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cysavik.cnsn.R;
import com.cysavik.ui.view.CustomImageView;

public final class WallpaperAdapter extends BaseAdapter
	{

		/**
		 * The last entry of each array is a color resource rather than a drawable.
		 */
		public static final Integer thumbnails[] = {
			R.drawable.thumb_background_01,
			R.drawable.thumb_background_07,
			R.drawable.thumb_background_08,
			R.drawable.thumb_background_09,
			R.drawable.thumb_background_11,
			R.drawable.thumb_background_13,
			R.drawable.thumb_background_17,
			R.drawable.thumb_background_19,
			R.drawable.thumb_background_21,
			R.drawable.thumb_background_new_9,
			R.drawable.thumb_background_new_4,
			R.drawable.thumb_background_new_5,
			R.drawable.thumb_background_new_2,
			R.color.default_background_chat_color
		};

		public static final Integer backgrounds[] = {
			R.drawable.background_01,
			R.drawable.background_07,
			R.drawable.background_08,
			R.drawable.background_09,
			R.drawable.background_11,
			R.drawable.background_13,
			R.drawable.background_17,
			R.drawable.background_19,
			R.drawable.background_21,
			R.drawable.background_new_9,
			R.drawable.background_new_4,
			R.drawable.background_new_5,
			R.drawable.background_new_2,
			R.color.default_background_chat_color
		};

		/**
		 * Resource names in the same order as backgrounds.
		 */
		public static final String[] backgroundNames = {
			"background_01",
			"background_07",
			"background_08",
			"background_09",
			"background_11",
			"background_13",
			"background_17",
			"background_19",
			"background_21",
			"background_new_9",
			"background_new_4",
			"background_new_5",
			"background_new_2",
			"default_background_chat_color"
		};

		private final LayoutInflater inflater;

		public WallpaperAdapter(Context context)
		{
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return thumbnails.length;
		}

		/**
		 * Always null; callers take the chosen wallpaper from getItemId instead.
		 */
		@Override
		public Object getItem(int position)
		{
			return null;
		}

		/**
		 * Returns the background resource id for the position; e.g. position 0 gives
		 * R.drawable.background_01.
		 */
		@Override
		public long getItemId(int position)
		{
			return backgrounds[position];
		}

		/**
		 * Reuses convertView when one is given and only swaps the thumbnail image.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			if (convertView == null)
			{
				view = inflater.inflate(R.layout.wallpaper_item, parent, false);
			}
			else
			{
				view = convertView;
			}
			CustomImageView imageView = (CustomImageView) view.findViewById(R.id.wallpaper_thumb);
			imageView.setImageResource(thumbnails[position]);
			return view;
		}
	}
