/*
 * Lists saved searches as single-choice rows and keeps them current against the server. getView
 * shows each search's name, its vehicle count with counts of new and sold vehicles, the radio mark
 * for checkedPosition and a styled look when hasNew is set; tapping the new icon opens that
 * search's listing and closes the dialog given through setLoadDialog. getSearchDigest sends the
 * search's stored parameters to the digest request and, when the answer shows a change, updates
 * the SaveSearchComponent and calls notifyDataSetChanged so the rows redraw.
 */
package com.caltaVio.ui.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltaVio.MainActivity;
import com.caltaVio.R;
import com.caltaVio.data.DataConsumer;
import com.caltaVio.data.DataProvider;
import com.caltaVio.data.Requests;
import com.caltaVio.ui.layout.AbstractLayoutFragment;
import com.caltaVio.ui.layout.AbstractListingFragment;
import com.caltaVio.ui.layout.SaveSearchListFragment;
import com.caltaVio.util.AppController;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SaveSearchAdapter extends ArrayAdapter<SaveSearchComponent>{

	private Activity context;
	private List<SaveSearchComponent> searchList;
	private AlertDialog dialog;
	/**
	 * Row drawn with its radio checked; as an int field it starts at 0, so the first row is
	 * checked until checkedItem is called, and a negative value checks none.
	 */
	private int checkedPosition;
	private AbstractLayoutFragment mainHandler;
	
	public SaveSearchAdapter(Activity context,
			List<SaveSearchComponent> searchList ) {
		super(context, android.R.layout.simple_list_item_single_choice, searchList);
		this.context = context;
		this.searchList = searchList;
		// The context must be a MainActivity, or this cast fails.
		this.mainHandler = ((MainActivity)context).getMainHandler();
	}
	
	public void checkedItem(int position){
		checkedPosition = position;
	}
	
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		
		
		View rowView = inflater.inflate(R.layout.save_search_item,
				null, true);

		
		TextView txtTitle = ((TextView) rowView.findViewById(R.id.title));
		
		txtTitle.setText(searchList.get(position).getKey());
		
		// Built as count, space, vehicles label, then an optional bracket. Example: counter 42
		// with three new ids and one sold id gives "42 <vehicles> ( 3 <new_count>, 1 <sold> )";
		// with no new or sold ids the bracket is left out.
		StringBuilder counter = new StringBuilder();
		
		counter.append(searchList.get(position).getCounter());
		
		counter.append(" " + context.getResources().getString(R.string.vehicles));
		
		if(checkedPosition >= 0 && checkedPosition == position){
			CheckedTextView checkBox =  ((CheckedTextView)rowView.findViewById(R.id.radioSaveSearch));
			checkBox.setChecked(true);
		}
		
		if(searchList.get(position).hasNew()){
			((TextView)rowView.findViewById(R.id.title)).setTextAppearance(context, R.style.FontStyle);
			((TextView)rowView.findViewById(R.id.search_counter)).setTextAppearance(context, R.style.FontStyle);
			((ImageView)rowView.findViewById(R.id.new_search_icon)).setImageResource(R.drawable.new_search_active);
			
		}
		String newVehicles = "";
		if(searchList.get(position).getNewIds() != null && searchList.get(position).getNewIds().size() > 0){
			newVehicles = String.valueOf(searchList.get(position).getNewIds().size());
			ImageView newIcon = ((ImageView)rowView.findViewById(R.id.new_icon));
			newIcon.setVisibility(View.VISIBLE);
			// The icon is the first drawable of the icon_new_lang array; the TypedArray is
			// recycled right after reading it.
			TypedArray newIconDrawable = context.getResources().obtainTypedArray(R.array.icon_new_lang);
			newIcon.setImageResource(newIconDrawable.getResourceId(0, -1));
			newIconDrawable.recycle();
			newIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SaveSearchListFragment saveList = (SaveSearchListFragment)mainHandler.getLayout(SaveSearchListFragment.class.getName());
					saveList.setSaveSearchComponent(searchList.get(position));
					// Resets the shared listing highlight so the opened list marks no row, then
					// loads the saved parameters and switches to SaveSearchListFragment, which was
					// given this component first.
					AbstractListingFragment.listPosition = -1;
					mainHandler.updateSearch(searchList.get(position).getKey(), mainHandler.loadSearch(searchList.get(position).getValue()), searchList.get(position).getInsertedDate());
					mainHandler.switchLayout(SaveSearchListFragment.class.getName());
					// The dialog is only known if setLoadDialog was called.
					if(dialog != null){
						dialog.cancel();
					}
				}
			});
		}
		
		String soldVehicles = "";
		if(searchList.get(position).getSoldIds() != null && searchList.get(position).getSoldIds().size() > 0){
			soldVehicles = String.valueOf(searchList.get(position).getSoldIds().size());
			
		}
		
		if(!newVehicles.isEmpty() || !soldVehicles.isEmpty()){
			counter.append(" ( ");
			
			if(!newVehicles.isEmpty()){
				counter.append(newVehicles);
				counter.append(" ");
				counter.append(context.getResources().getString(R.string.new_count));
				if(!soldVehicles.isEmpty())
					counter.append(", ");
			}
			
			if(!soldVehicles.isEmpty()){
				counter.append(soldVehicles);
				counter.append(" ");
				counter.append(context.getResources().getString(R.string.sold));
			}
			
			
			
			counter.append(" )");
		}
		
		((TextView) rowView.findViewById(R.id.search_counter)).setText(counter.toString());
		return rowView;
		
	}
	
	public void getSearchDigest(final SaveSearchComponent saveSearchComponent, int positionCount){
		Map<String, String> savedMap = mainHandler.loadSearch(saveSearchComponent.getValue());
		String activeTab = savedMap.get("active_tab");
		String activeLang = savedMap.get("active_lang");

		// Request values are positional: active tab, active language, the tab's type, then one
		// value per search key read as key plus active tab, with an empty string for any the saved
		// search lacks.
		List<Object> requestValues = new LinkedList<Object>();
        requestValues.add(activeTab);
        requestValues.add(activeLang);
        requestValues.add(mainHandler.getTabType(activeTab));
        
        
        List<String> searchKeys = mainHandler.getSearchKeys();
        for (String searchKey : searchKeys) {
			String value = savedMap.get(searchKey+activeTab);
			if(value == null)
				value = "";
			requestValues.add(value);
		}
        
        DataConsumer dataConsumer = new DataConsumer() {
			
			@Override
			public void setData(List<JSONObject> list) {
				// Only the first object of the answer is read; an empty or null answer, or a
				// failure (fail does nothing), changes nothing.
				if(list != null && !list.isEmpty()){
					JSONObject jsonResponse = list.get(0);
					
					try{
						int count = jsonResponse.getInt("count");
						String digest = jsonResponse.getString("digest");
						String newids = jsonResponse.getString("ids");
						// A count of zero never updates the component, even if the stored count
						// was higher.
						if(count > 0){
                            //alternative system based on ids comparrison:
                            if(!jsonResponse.isNull("ids") && !digest.equals(saveSearchComponent.getDigest())) {
                                // Only the counter is replaced; the stored digest and ids stay, so
                                // each later check compares against the same saved state.
                                saveSearchComponent.setCounter(count);
                                Set<String> newListIds = formatSetIDS(newids);
                                Set<String> oldListIds = formatSetIDS(saveSearchComponent.getIds());
                                Set<String> tmp = new HashSet<String>(newListIds);
                                tmp.retainAll(oldListIds);
                                newListIds.removeAll(tmp);
                                oldListIds.removeAll(tmp);
                                if(newListIds.size() > 0) {
                                    saveSearchComponent.setHasNew(true);
                                    saveSearchComponent.setNewIds(newListIds);
                                    notifyDataSetChanged();
                                }
                                if(oldListIds.size() > 0) {
                                    saveSearchComponent.setHasNew(true);
                                    saveSearchComponent.setSoldIds(oldListIds);
                                    notifyDataSetChanged();
                                }
                            } else if((!jsonResponse.isNull("digest") && !digest.equals(saveSearchComponent.getDigest()) )
                                    || count != saveSearchComponent.getCounter()) {
                                saveSearchComponent.setCounter(count);
                                saveSearchComponent.setHasNew(true);
                                notifyDataSetChanged();
                            }
						}
					} catch(Throwable e){
						e.printStackTrace();
					}
				}
            }
			@Override
			public void fail(String error) {
				
			}
		};
		
		 new DataProvider(context,
                 DataProvider.CacheType.TEMPORARY,
                 false, dataConsumer)
                 .execute(AppController.buildEncodedURL(Requests.digest, requestValues.toArray()));
	}


    /**
     * Parses an array string by dropping its first and last characters, removing double quotes,
     * splitting on commas and trimming each item. Example: ["12", "34"] gives {12, 34}; null or
     * empty input gives an empty set.
     */
    private Set<String> formatSetIDS(String value) {
        Set<String> ids = new HashSet<String>();

        if (value == null || value.isEmpty()) return ids;

        String[] list = value.substring(1, value.length() - 1).replace("\"", "").split(",");

        for (String item: list) {
            // "[]" leaves one empty item, which is no id
            if (!item.trim().isEmpty())
                ids.add(item.trim());
        }

        return ids;
    }
	
	/**
	 * Lets the new icon's click close this dialog after switching layouts.
	 */
	public void setLoadDialog(AlertDialog dialog){
		this.dialog = dialog;
	}
}
