package com.caltaVio.ui.component;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.caltaVio.MainActivity;
import com.caltaVio.R;
import com.caltaVio.util.ImageProvider;

import java.util.List;

/**
 * Adapter of the details page's picture strip: one ImageView per URL, at the list thumbnail size.
 */
public class ImageGalleryAdapter extends BaseAdapter {

	/**
	 * Used to create each ImageView, so the views belong to this activity.
	 */
	private final Activity context;
	
	/**
	 * The caller's list itself; it is emptied and refilled for every auto loaded.
	 */
	private final List<String> urls;

	public ImageGalleryAdapter(Activity context, List<String> urls) {
		this.context = context;
		this.urls = urls;
	}

	@Override
	public int getCount() {
		// The list is read live, so after it is refilled the gallery shows the new count only once
		// notifyDataSetChanged is called.
		return urls.size();
	}

	@Override
	public Object getItem(int position) {
		return urls.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list is refilled.
		return position;
	}

	/**
	 * The view is the ImageView itself, which the gallery's click listener checks for. A new one is
	 * made on every call, because a recycled view could still receive an earlier, slower load.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = new ImageView(context);
		imageView.setLayoutParams(new Gallery.LayoutParams(MainActivity.scaleX, MainActivity.scaleY));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Placeholder shown until the load puts the fetched picture in.
		imageView.setImageResource(R.drawable.download_car);

		// Loaded at full size, as the pager loads the same URLs, so both share one cached bitmap;
		// the view's size does the scaling.
		new ImageProvider().load(imageView, urls.get(position));

		return imageView;
	}
}
