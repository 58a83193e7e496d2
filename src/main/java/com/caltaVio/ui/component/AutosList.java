/*
 * Adapts a list of car JSON objects into list rows showing title, price, an optional old price, a
 * two-column block of details and a thumbnail, and runs a park workflow on top of them. Each
 * getView inflates a fresh row, fills it from the car at that position and, through
 * showParkCheckBok, shows either an editable park checkbox or a parked mark depending on parkCase.
 * Checkbox changes go into crtChekedState keyed by car id. Calling setParkCase(SAVE) writes those
 * pending choices to AutosPark, and refreshParkedIds rereads the parked ids afterwards.
 */
package com.caltaVio.ui.component;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltaVio.MainActivity;
import com.caltaVio.R;
import com.caltaVio.data.AutosPark;
import com.caltaVio.ui.layout.AbstractListingFragment;
import com.caltaVio.util.ImageProvider;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutosList extends ArrayAdapter<JSONObject> {

	private final Activity context;
	
	private final List<JSONObject> autos;
	
	/**
	 * Pending park choices of the current edit, as car id to checked state; an id is absent until
	 * its box fires the listener, and absent ids fall back to parkedIds.
	 */
	private Map<String, Boolean> crtChekedState;
	
	/**
	 * Mode read by showParkCheckBok on every row draw; starts as NONE and changes only through
	 * setParkCase.
	 */
	private PARKTYPE parkCase;
	
	/**
	 * Ids parked in AutosPark when the adapter was built or last refreshed; the park and unpark
	 * calls in setParkCase do not update it.
	 */
	private Set<String> parkedIds;
	
	/**
	 * Placeholder shown while the first listing image loads; like noImage it is decoded from a
	 * drawable and scaled to MainActivity.scaleX by scaleY once per adapter.
	 */
	Bitmap downloadImage;
	
	/**
	 * Shown when a car has no images or when filling its row throws.
	 */
	Bitmap noImage;
	
	public AutosList(Activity context,  List<JSONObject> autosJson) {
		super(context, R.layout.list_layout, autosJson);
		this.context = context;
		this.autos = autosJson;	
		crtChekedState = new HashMap<String, Boolean>();
		parkCase = PARKTYPE.NONE;
		parkedIds = AutosPark.getInstnace(context).getParkedAutosIds();
		
		if(downloadImage == null)
			downloadImage = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.download_car), MainActivity.scaleX, MainActivity.scaleY, false );
		
		if(noImage == null)
			noImage = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.no_car), MainActivity.scaleX, MainActivity.scaleY, false);
	}

	/**
	 * Ignores the recycled view and inflates a new row on every call, so per-row state such as old
	 * price visibility or the parked mark never carries over from another car.
	 */
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.autos_list_item, null, true);

		TextView txtTitle = (TextView) rowView.findViewById(R.id.Listing_Title);

		TextView txtPrice = (TextView) rowView.findViewById(R.id.Listing_Price);
		
		TextView txtDataLeft = (TextView)rowView.findViewById(R.id.Listing_data_left);
		
		TextView txtDataRight = (TextView)rowView.findViewById(R.id.Listing_data_right);
		
		ImageView imageView = (ImageView) rowView.findViewById(R.id.Listing_img);
		
		CheckBox checkView = (CheckBox)rowView.findViewById(R.id.park_check_list);
		// The listener is attached before showParkCheckBok calls setChecked, so a change that
		// setChecked makes to the box in EDIT mode is recorded too, not only a user tap.
		checkView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				try {
					// Reads the id from autos at click time by the captured position; a car
					// without an id only logs the JSONException.
					crtChekedState.put(AutosList.this.autos.get(position).getString("id"), isChecked);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}});

		JSONObject auto = autos.get(position);
		// Stays true if any step below throws, so the row falls back to noImage even though the
		// download placeholder was already set; texts filled before the failure remain.
		boolean exceptionExist = true;
		try {
			imageView.setImageBitmap(downloadImage);
			showParkCheckBok(checkView, auto, position);
			txtTitle.setText(auto.getString("makeDisplay") + " "
					+ auto.getString("modelDisplay") + " "
					+ auto.getString("typeA"));

			// Example: price "12.500" with vatable "true" becomes "12.500 " followed by a line
			// break and the vat string; any other vatable value leaves only the trailing space.
			txtPrice.setText(auto.getString("price")+" "+(auto.getString("vatable").equals("true")?("\n" + context.getResources().getString(R.string.vat)):""));
			// The old price view is revealed only when the key holds a non-null, non-empty value;
			// otherwise the layout's own visibility stays.
			if(!auto.isNull("oldPrice") && !auto.getString("oldPrice").isEmpty()){
				TextView oldprice = (TextView) rowView.findViewById(R.id.Listing_old_Price);
				oldprice.setVisibility(View.VISIBLE);
				oldprice.setText(auto.getString("oldPrice"));
			}
			
			generateDetailsData(auto, txtDataLeft, txtDataRight);
			// Only the first image's "s" URL is loaded, at the same size as the placeholders; the
			// download placeholder set above stays until ImageProvider replaces it.
			if(auto.has("images") && auto.getJSONArray("images").length() > 0){
				JSONArray images = auto.getJSONArray("images");
				JSONObject firstImage = (JSONObject)images.get(0);
							
				new ImageProvider().load(imageView, firstImage.getString("s"), MainActivity.scaleX, MainActivity.scaleY);
	
	
			} else 
				imageView.setImageBitmap(noImage);
			
			exceptionExist = false;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if(exceptionExist )
			imageView.setImageBitmap(noImage);
		// Highlights the row whose position equals the shared
		// AbstractListingFragment.listPosition; -1 highlights none.
		if(AbstractListingFragment.listPosition == position){
			rowView.setBackgroundColor(context.getResources().getColor(R.color.count_text));
		}
		return rowView;
	}
	
	/**
	 * Runs on every getView; in SAVE mode the choices are already applied by setParkCase, so a
	 * drawn row only shows its parked mark.
	 */
	private void showParkCheckBok(CheckBox parkView, JSONObject auto, int position) throws JSONException{
		String id = auto.getString("id");
		switch(parkCase){
			case EDIT : 
				parkView.setVisibility(View.VISIBLE);
				// A pending choice wins over the stored parked state; with neither, a null
				// parkedIds counts as not parked.
				parkView.setChecked(crtChekedState.get(id) != null ? crtChekedState.get(id) : (parkedIds != null && parkedIds.contains(id)));
				break;
			case SAVE :
				if(crtChekedState.get(id) != null ? crtChekedState.get(id) : parkedIds.contains(id)){
					// The parked mark is found through the checkbox's parent row, since it sits
					// beside the box.
					ViewGroup view = (ViewGroup)parkView.getParent();
					ImageView parkedMarkImg = (ImageView)view.findViewById(R.id.parked_img_list);
					parkedMarkImg.setVisibility(View.VISIBLE);
				}
				break;
			case NONE :
			default:
				if(parkedIds != null && parkedIds.contains(id)){
					ViewGroup view = (ViewGroup)parkView.getParent();
					ImageView parkedMarkImg = (ImageView)view.findViewById(R.id.parked_img_list);
					parkedMarkImg.setVisibility(View.VISIBLE);
				}
				// Pending choices are dropped as soon as any row is drawn in NONE, so a later EDIT
				// starts from the stored parked state.
				crtChekedState.clear();
				break;
		}
	}
	
	/**
	 * Collects up to eleven optional fields in fixed order, skipping missing or empty ones, and
	 * splits them into two columns: first half left, second half right, and for an odd count the
	 * last item appended to the left. Example with five items A to E: left shows A, B, E and right
	 * shows C, D; with one item the right column stays empty.
	 */
	private void generateDetailsData(JSONObject auto, TextView txtDataLeft, TextView txtDataRight){
		LinkedList<String> datailsSortedData = new LinkedList<String>();
		try{
			if(auto.has("construction") && !auto.getString("construction").isEmpty()){
				datailsSortedData.add(auto.getString("construction"));
			}
			// The city comes from the nested seller.address object.
			if(auto.has("seller") && auto.getJSONObject("seller") != null){
				JSONObject seller = auto.getJSONObject("seller");
				if(seller.has("address") && seller.getJSONObject("address") != null){
					JSONObject sellerAddress = seller.getJSONObject("address");
					if(sellerAddress.has("city") &&  !sellerAddress.getString("city").isEmpty()){
						datailsSortedData.add(sellerAddress.getString("city"));
					}
				}
			}
			if(auto.has("kw") && !auto.getString("kw").isEmpty()){
				datailsSortedData.add(auto.getString("kw"));
			}
			
			if(auto.has("gearbox") && !auto.getString("gearbox").isEmpty()){
				datailsSortedData.add(auto.getString("gearbox"));
			}
			if(auto.has("firstRegDate") && !auto.getString("firstRegDate").isEmpty()){
				datailsSortedData.add(context.getResources().getString(R.string.f_reg) + " "+auto.getString("firstRegDate"));
			}
			
			if(auto.has("km") && !auto.getString("km").isEmpty()){
				datailsSortedData.add(auto.getString("km") + " km");
			}
			if(auto.has("color") && !auto.getString("color").isEmpty()){
				datailsSortedData.add(auto.getString("color"));
			}
			
			if(auto.has("fuel") && !auto.getString("fuel").isEmpty()){
				datailsSortedData.add(auto.getString("fuel"));
			}
			if(auto.has("fuelConsumptionCombined") && !auto.getString("fuelConsumptionCombined").isEmpty()){
				datailsSortedData.add(context.getResources().getString(R.string.fuel_consumption) + " "+auto.getString("fuelConsumptionCombined")+" l/100 km");
			}
			if(auto.has("co2") && !auto.getString("co2").isEmpty()){
				datailsSortedData.add(context.getResources().getString(R.string.co2) + " "+auto.getString("co2")+" g/km");
			}
			if(auto.has("energyEfficiencyClass") && !auto.getString("energyEfficiencyClass").isEmpty()){
				datailsSortedData.add(context.getResources().getString(R.string.emission_class) + " "+auto.getString("energyEfficiencyClass"));
			}
			
			StringBuilder detailsLeft = new StringBuilder();
			StringBuilder detailsRight = new StringBuilder();
			for (int i = 0; i < (datailsSortedData.size()/2); i++) {
				detailsLeft.append(datailsSortedData.get(i)).append("\n");
				detailsRight.append(datailsSortedData.get((datailsSortedData.size()/2)+ i)).append("\n");
			}
			if(datailsSortedData.size()% 2 != 0){
				detailsLeft.append(datailsSortedData.get(datailsSortedData.size()-1)).append("\n");
			}
			// Both texts are set only after every field was read, so a failure anywhere above
			// leaves the two views as inflated.
			txtDataLeft.setText(detailsLeft);
			txtDataRight.setText(detailsRight);
		}catch (Throwable e){
			e.printStackTrace();
		}
	}

	
	public static enum PARKTYPE{
		NONE, EDIT, SAVE
	}
	
	
	/**
	 * Returns the adapter's own set reference; refreshParkedIds replaces the field rather than
	 * updating this set.
	 */
	public Set<String> getParkedIds(){
		return parkedIds;
	}
	
	public PARKTYPE getParkCase() {
		return parkCase;
	}
	
	/**
	 * SAVE parks or unparks every car of the list whose box was checked or unchecked in this
	 * edit, drawn or not; the others keep their parked state.
	 */
	public void setParkCase(PARKTYPE parkCase) {
		this.parkCase = parkCase;
		if(parkCase != PARKTYPE.SAVE){
			return;
		}
		for(JSONObject auto : autos){
			// optString yields an empty string for a car without an id, which is then looked up
			// like any other key.
			String id = auto.optString("id");
			// Worked cases: pending true parks the car with its full JSON; pending false unparks
			// it only if parkedIds holds it; no pending entry leaves it alone. parkedIds itself is
			// not reread here.
			if(crtChekedState.get(id) != null && crtChekedState.get(id)){
				AutosPark.getInstnace(context).park(id, auto.toString());
			}else if(crtChekedState.get(id) != null && parkedIds.contains(id)){
				AutosPark.getInstnace(context).unpark(id);
			}
		}
	}
	
	public void refreshParkedIds(){
		// Rereads the parked ids from AutosPark; needed after setParkCase(SAVE) so later NONE and
		// EDIT draws reflect the saved changes.
		this.parkedIds = AutosPark.getInstnace(context).getParkedAutosIds();
	}
	
}
