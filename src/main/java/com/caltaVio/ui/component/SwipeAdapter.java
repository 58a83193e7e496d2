/*
 * Shows a swipeable pager of images in which each page loads a small image from the first path
 * list and, when tapped, swaps to a zoomable view loaded from the second list at the same
 * position. instantiateItem inflates the page and adds it to the container, then configTouchImage
 * resets it to the small image and wires the tap. Both lists are indexed by the page position.
 * Because getItemPosition always returns POSITION_NONE, every page is destroyed and rebuilt
 * whenever the data set is reported as changed.
 */
package com.caltaVio.ui.component;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.caltaVio.R;
import com.caltaVio.util.ImageProvider;

import java.util.List;

public class SwipeAdapter extends PagerAdapter {

	private Activity _activity;
	private List<String> _imagePaths;
	private List<String> bigImgs;
	private LayoutInflater inflater;

	// constructor
	public SwipeAdapter(Activity activity, List<String> imgs, List<String> bigImgs) {
		this._activity = activity;
		this._imagePaths = imgs;
		this.bigImgs = bigImgs;
	}

	@Override
	public int getCount() {
		// The page count comes only from the small-image list, so the large-image list is expected
		// to be at least as long.
		return this._imagePaths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key object for each page is the inflated view that instantiateItem returns.
		return view == object;
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		inflater = (LayoutInflater) _activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with attachToRoot false and added by hand on the next line, so
		// the pager owns the view and can remove it in destroyItem.
		View viewLayout = inflater.inflate(R.layout.layout_pager_image, container,
				false);

		container.addView(viewLayout);

		ImageView imgDisplay = (ImageView) viewLayout
				.findViewById(R.id.Details_selectedImgGallery);
		

		new ImageProvider().load(imgDisplay, _imagePaths.get(position));
		
		configTouchImage(viewLayout, position);
		
		
		return viewLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager treat every existing page as gone, so notifyDataSetChanged
		// recreates all of them instead of reusing stale views.
		return PagerAdapter.POSITION_NONE;
	}
	
	public void configTouchImage(View viewLayout, final int position){
		final ImageView imgDisplay = (ImageView) viewLayout
				.findViewById(R.id.Details_selectedImgGallery);
		final TouchImageView touchedImg = (TouchImageView) viewLayout.findViewById(R.id.touched_img);
		viewLayout.setTag(String.valueOf(position));
		
		// Each newly instantiated page starts in small-image mode, even if an earlier page at this
		// position had been switched to zoom mode.
		touchedImg.setVisibility(View.GONE);
		imgDisplay.setVisibility(View.VISIBLE);
		
		imgDisplay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
					// The small drawable is copied first so the zoom view shows something while
					// the large image loads.
					touchedImg.setImageDrawable(imgDisplay.getDrawable());
					touchedImg.setVisibility(View.VISIBLE);
					imgDisplay.setVisibility(View.GONE);

					new ImageProvider().load(touchedImg, bigImgs.get(position), true);
				}catch(Throwable e){
					e.printStackTrace();
				}
			}
		});
	}

}
