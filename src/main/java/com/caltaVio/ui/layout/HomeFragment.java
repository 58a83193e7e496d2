/*
 * Drives the two-tab home search screen, where each criterion row either opens its own search
 * fragment or reveals an inline edit field. Every selected value lives in the shared key store
 * under a key ending in activeTab, so switching tabs redraws the same views with the other tab's
 * values. onViewCreated attaches listeners first and then calls refreshContentLayout, which
 * restyles the tabs, fills in the selected values and starts a count request. Variant and search
 * id text is stored on every keystroke, but the count is only requested when a field loses focus,
 * and the count result relabels or disables the result button.
 */
package com.caltaVio.ui.layout;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.caltaVio.MainActivity;
import com.caltaVio.R;
import com.caltaVio.data.DataConsumer;
import com.caltaVio.data.DataProvider;
import com.caltaVio.data.Requests;
import com.caltaVio.ui.layout.search.CubicCapacityFragment;
import com.caltaVio.ui.layout.search.DetailsSearchFragment;
import com.caltaVio.ui.layout.search.FuelAutosFragment;
import com.caltaVio.ui.layout.search.LocationFragment;
import com.caltaVio.ui.layout.search.MakeFragment;
import com.caltaVio.ui.layout.search.MileageFragment;
import com.caltaVio.ui.layout.search.PowerFragment;
import com.caltaVio.ui.layout.search.PriceFragment;
import com.caltaVio.ui.layout.search.RegistrationFragment;
import com.caltaVio.util.AppController;

import java.util.List;

import org.json.JSONObject;

/**
 * Represent the home layout
 * it consists of two tabs :
 * 1 - AutoTab.
 * 2 - BikeTab
 * <p>In each tab we show EditTexts to insert variant and search id, we display already selected criteria 
 * and we display Searchresult button to do search and get autos / bike count it call count web service</p>  
 */
public class HomeFragment extends AbstractLayoutFragment {

	public static final String SAVE_SEARCH_SUFFIX = "_saved";

    /**
     * Create home fragment view
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return view represent dashboad which contains all searching criteria
     */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only inflates here; listeners and values are set in onViewCreated, once the view exists.
		View view = inflater.inflate(R.layout.home_layout, container, false);
		return view;
	}


    /**
     * Init layout of home fragment.
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners must be attached before refreshContentLayout, because that step sets text on
        // the edit fields and starts the count request.
        initLayout(view);
        refreshContentLayout(view);
        // The drawer touch listener in initTabs checks this name, so the keyboard is closed only
        // while this fragment is the current one.
        MainActivity.fragmentClassName = this.getClass().getName();
        // The count request started by refreshContentLayout is asynchronous, so its response sets
        // count again after this reset.
        count = 0;
    }

    /**
     * Add on click listener for each search criterion.
     * In each onClick we switch to the relative search layout
     * @param view
     */
    protected void initLayout(final View view) {
        // Registers the tab switches, the drawer touch handler and the listeners for both inline
        // edit fields.
        initTabs(view);

        View makeAndModel = view.findViewById(R.id.Search_Make);
        makeAndModel.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                switchLayout(MakeFragment.class.getName());
            }
        });


        View variant = view.findViewById(R.id.Search_Variant);
        variant.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // closeKeyboard hides both edit fields and clears focus, so it must run before the
                // variant field is shown again below.
                closeKeyboard();
                view.findViewById(R.id.editable_Variant).setVisibility(View.VISIBLE);
                view.findViewById(R.id.Selected_variant).setVisibility(View.GONE);
            }
        });



        View searchID = view.findViewById(R.id.Search_ID);
        searchID.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // The same order as the variant row: collapse any open field first, then show the
                // search id editor.
                closeKeyboard();
                view.findViewById(R.id.editable_search_Id).setVisibility(View.VISIBLE);
                view.findViewById(R.id.Selected_search_Id).setVisibility(View.GONE);
            }
        });

        View searchPrice = view.findViewById(R.id.Search_Price);
        searchPrice.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                switchLayout(PriceFragment.class.getName());
            }
        });

        View searchReg = view.findViewById(R.id.Search_registration);
        searchReg.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                switchLayout(RegistrationFragment.class.getName());
            }
        });

        View searchPower = view.findViewById(R.id.Search_power);
        searchPower.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                switchLayout(PowerFragment.class.getName());
            }
        });

        View searchMileage = view.findViewById(R.id.Search_mileage);
        searchMileage.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                switchLayout(MileageFragment.class.getName());
            }
        });


        View searchFuel = view.findViewById(R.id.Search_fuel);
        searchFuel.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // The autos tab selects fuel types, while the other tab selects cubic capacity;
                // initSelectedValues shows the matching value in the same row.
                if (activeTab.equals("autos")) {
                    switchLayout(FuelAutosFragment.class.getName());
                }
                else {
                    switchLayout(CubicCapacityFragment.class.getName());
                }
            }
        });

        View searchLocation = view.findViewById(R.id.Search_location);
        searchLocation.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                switchLayout(LocationFragment.class.getName());
            }
        });

        Button searchResultBtn = (Button) view.findViewById(R.id.SearchResultBtn);
        searchResultBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                search();
            }
        });

        View searchDetails = view.findViewById(R.id.Search_details);
        searchDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchLayout(DetailsSearchFragment.class.getName());
            }
        });
    }
	/**
	 * Starts a fresh listing: it clears the stored page and resets the shared list position to -1
	 * before switching, so the results open from the start.
	 */
	public void search() {
        set("selected_page", null);
        AbstractListingFragment.listPosition = -1;
        switchLayout(ListingFragment.class.getName());
	}


	/**
	 * Create Auto and Motor tabs
	 * @param view
	 */
	private void initTabs(final View view){
		
		View content_AutoTab = view.findViewById(R.id.AutoTab);
		content_AutoTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the already active tab does nothing, which avoids a redraw and a second
                // count request.
                if (!activeTab.equals("autos")) {
                    activeTab = "autos";
                    refreshContentLayout(view);
                }
            }
        });

		View content_BikeTab = view.findViewById(R.id.BikeTab);
		content_BikeTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tab key becomes "motorcycle", which every selected_* key uses as its suffix
                // from now on.
                if (!activeTab.equals("motorcycle")) {
                    activeTab = "motorcycle";
                    refreshContentLayout(view);
                }
            }
        });
		
		// The listener is set on the activity's drawer, so it outlives this fragment; the name
		// check below limits its effect to the home screen.
		final DrawerLayout drawer = (DrawerLayout) context.findViewById(R.id.drawer_layout);
		drawer.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    	if(MainActivity.fragmentClassName.equals(HomeFragment.class.getName()))
		         closeKeyboard();
		        // Returning false leaves the touch to the drawer's normal handling.
		        return false;
		    }
		});

		
		final EditText variantEditText = (EditText) view.findViewById(R.id.editable_Variant);	
		final EditText searchIdEditText = (EditText) view.findViewById(R.id.editable_search_Id);
		variantEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus loss the final text is stored again, then the count is refreshed with
                // it.
                if (!hasFocus) {
                    set("selected_Variant_" + activeTab, ((EditText) v).getText().toString());
			        getCount();
                }
            }
        });

		// Each keystroke updates the stored variant, but no count request is made until focus
		// leaves the field.
		variantEditText.addTextChangedListener(new TextWatcher() {	      
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				set("selected_Variant_"+activeTab, s.toString());
			}		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {		
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});


		variantEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // closeKeyboard clears focus, which fires the focus listener above, so Done or
		        // Next also commits the text and refreshes the count.
		        if (actionId == EditorInfo.IME_ACTION_DONE || actionId==EditorInfo.IME_ACTION_NEXT) {
				    closeKeyboard();
				} 
		        // Returning false lets the keyboard action continue with its default handling.
		        return false;
		    }

		});
		// Uses the same rules as the variant field: store the text on each keystroke, request the
		// count on focus loss.
		searchIdEditText.addTextChangedListener(new TextWatcher() {
			@Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	    		set("selected_search_id_" + activeTab, s.toString());
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		searchIdEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
    				set("selected_search_id_"+activeTab, ((EditText)v).getText().toString());
    		        getCount();
                }
            }
        });
		searchIdEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
					closeKeyboard();
				}
				return false;
			}

		});
	}

	/**
	 * Refresh all selected values from search criteria and display them, then update Searchresult button which will show an available autos count
	 */
	public void initSelectedValues(){
		// Views are looked up through the activity rather than the fragment view, so this works
		// from any caller while the home layout is shown.
		TextView selected_MakeModel = (TextView) context.findViewById(R.id.Selected_MakeModel);
		String model = get("selected_model_displayed_" + activeTab);
		// The model is appended only when it is not empty: make "A" with model "B" gives "A, B",
		// and with an empty model just "A". The model value must not be null, since equals is
		// called on it.
		String make_model = get("selected_make_displayed_" + activeTab) + (!(model.equals("")) ? (", "+ model) : "");
		selected_MakeModel.setText(make_model);

		TextView selected_Variant = (TextView) context.findViewById(R.id.Selected_variant);
		selected_Variant.setText(get("selected_Variant_"+activeTab));

		TextView selected_SearchId = (TextView) context.findViewById(R.id.Selected_search_Id);
		selected_SearchId.setText(get("selected_search_id_"+activeTab));
		
		// Each range row goes through getDisplayedRange, which calls equals on both values, so
		// both stored bounds must be non-null.
		String priceRange = getDisplayedRange(get("selected_from_displayed_price_"+activeTab), get("selected_to_displayed_price_"+activeTab));
		TextView selected_Price = (TextView) context.findViewById(R.id.Selected_Price);
		selected_Price.setText(priceRange);

		String regsRange = getDisplayedRange(get("selected_from_displayed_reg_"+activeTab), get("selected_to_displayed_reg_"+activeTab));
		TextView selected_Reg = (TextView) context.findViewById(R.id.Selected_reg);
		selected_Reg.setText(regsRange);

		String powerRange = getDisplayedRange(get("selected_from_displayed_power_"+activeTab), get("selected_to_displayed_power_"+activeTab));
		TextView selected_Power = (TextView) context.findViewById(R.id.Selected_power);
		selected_Power.setText(powerRange);

		String mileageRange = getDisplayedRange(get("selected_from_displayed_mileage_"+activeTab), get("selected_to_displayed_mileage_"+activeTab));
		TextView selected_Mileage = (TextView) context.findViewById(R.id.Selected_mileage);
		selected_Mileage.setText(mileageRange);

		String selectedFuel ="";
		// On the autos tab this row shows the chosen fuel types, and on the other tab a cubic
		// capacity range.
		if (activeTab.equals("autos"))
			selectedFuel=get("selected_search_fuel_displayed_"+activeTab);
		else {
			selectedFuel = getDisplayedRange(get("selected_from_displayed_cubic_"+activeTab), get("selected_to_displayed_cubic_"+activeTab));
		}
		TextView selected_fuel =(TextView) context.findViewById(R.id.Selected_fuel); 
		// Text of 50 or more characters becomes its first 45 characters plus "...": a 60-character
		// value shows as 48 characters, while a 49-character value stays whole.
		if(selectedFuel.length()>=50){
			selectedFuel = ""+selectedFuel.substring(0,45)+"...";
		}	
		selected_fuel.setText(selectedFuel);

		// The location text combines country, zip and radius: zip "123" with radius "5" and
		// country "C" gives "C,123,5"; with no country it gives "123,5"; with no zip only the
		// country; with neither, it is empty.
		String zip = get("selected_zip_"+activeTab);
		String country = get("selected_country_displayed_"+activeTab);
		
		if(zip == null || zip.isEmpty()){ // if no zip search country
			zip ="";
		}else // if zip display zip , radius
		{
			zip += ","+get("selected_radius_displayed_"+activeTab);	
		}
		
		if (country == null || country.isEmpty()) {
			country=zip;
		}else{
			// zip holds the literal empty string only when no zip was stored, so the zip and
			// radius part is appended only when it was built above.
			if(zip != "")
			country += "," + zip;
		}
			
		
		TextView location = (TextView) context.findViewById(R.id.Selected_location);
		location.setText(country);

		TextView selected_detailsSearch = (TextView) context.findViewById(R.id.Selected_details_search);
		selected_detailsSearch.setText(get("selected_details_search_"+activeTab));
		// Every redraw of the selected values also refreshes the result count for the current
		// criteria.
		getCount();
	}
	/**
	 * Get count of searched autos and update View's value
	 */
	private void getCount() {
		// The button is enabled again before each request, so an earlier zero-result state does
		// not stick; a null or empty response leaves its label unchanged.
		final Button searchResultBtn = (Button) context.findViewById(R.id.SearchResultBtn);
        searchResultBtn.setEnabled(true);
		// The count request uses no caching, and its URL is built from the COUNT request and every
		// current search value.
		new DataProvider(context, DataProvider.CacheType.NONE, false, new DataConsumer() {

			@Override
			public void setData(List<JSONObject> response) {
				if (response != null && ! response.isEmpty()) {
					JSONObject jsonResponse = response.get(0);
					try {
						// The count goes into the inherited count field; a positive count shows
						// the server's formatted text, and zero disables the button with the
						// not-found message.
						count = jsonResponse.getInt("count");
						if (count > 0) {
							searchResultBtn.setText(jsonResponse.getString("countFormated"));
						} else {
							searchResultBtn.setEnabled(false);
							searchResultBtn.setText(getResources().getString(R.string.resultNotFound));
						}
					}catch (Throwable e) {
						// A missing field or a parse error is printed and the button keeps its
						// enabled state and earlier label.
						e.printStackTrace();
					}
				}
			}

			@Override
			public void fail(String response) {
				// Any failed request shows the disconnected-internet dialog, whatever the failure
				// text is.
				showDisconnectInternetDialog();
			}
		}
		).execute(AppController.buildEncodedURL(Requests.COUNT,  getAllSearchValues().toArray()));
	}


	/**
	 * Build the displayed text for a range of given values
	 * @param fromRange lower bound, may be empty
	 * @param toRange upper bound, may be empty
	 * @return displayed range, empty if both bounds are empty
	 */
	private String getDisplayedRange(String fromRange, String toRange) {
		// Examples: from "" and to "50" gives the toText string + " 50"; from "10" and to "" gives
		// the fromText string + " 10"; from "10" and to "50" gives "10 - 50"; both empty stays "".
		String range = "";		
		if(fromRange.equals("") && !toRange.equals("")){
			range = getResources().getString(R.string.toText)+" "+ toRange;
		}else if (!fromRange.equals("") && toRange.equals("")){
			range = getResources().getString(R.string.fromText)+" "+ fromRange;
		}else if(!fromRange.equals("") && !toRange.equals("")){
			range = fromRange+" - "+toRange ;
		}
		
		return range;
	}
    /**
     * Update the content of layout when tab is changed
     * @param view
     */
    private void refreshContentLayout(View view){

		// Only the values "autos" and "motorcycle" restyle the tabs; any other value skips the
		// styling, but the fields are still reset and refilled below.
		if(activeTab.equals("autos"))
		{
			view.findViewById(R.id.AutoTab).setBackgroundResource(R.drawable.auto_active);
			view.findViewById(R.id.BikeTab).setBackgroundResource(R.drawable.motorbike);

			view.findViewById(R.id.AutoTab_background).setBackgroundResource(R.drawable.background_tab_active);
			view.findViewById(R.id.BikeTab_background).setBackgroundResource(R.drawable.background_tab);
			TextView ts =(TextView) view.findViewById(R.id.Search_MakeModel);
			// On the autos tab the first row is labelled make and model, and on the motorcycle tab
			// only make.
			ts.setText(R.string.make_model);
			TextView fuelText =(TextView) view.findViewById(R.id.Search_fuel_Text); 
			fuelText.setText(R.string.home_fuel_autos);

		}
		else if(activeTab.equals("motorcycle")){			
			view.findViewById(R.id.BikeTab).setBackgroundResource(R.drawable.motorbike_active);
			view.findViewById(R.id.AutoTab).setBackgroundResource(R.drawable.auto);
			
			view.findViewById(R.id.BikeTab_background).setBackgroundResource(R.drawable.background_tab_active);
			view.findViewById(R.id.AutoTab_background).setBackgroundResource(R.drawable.background_tab);
			TextView ts =(TextView) view.findViewById(R.id.Search_MakeModel);
			ts.setText(R.string.make);
			TextView fuelText =(TextView) view.findViewById(R.id.Search_fuel_Text); 
			fuelText.setText(R.string.home_fuel_motor);

		}
		
		// Collapses both inline editors back to their read-only text whenever the tab changes or
		// the screen is built.
		view.findViewById(R.id.editable_Variant).setVisibility(View.GONE);
		view.findViewById(R.id.Selected_variant).setVisibility(View.VISIBLE);
		
		view.findViewById(R.id.editable_search_Id).setVisibility(View.GONE);
		view.findViewById(R.id.Selected_search_Id).setVisibility(View.VISIBLE);

		// The edit fields are refilled after the read-only values; their text watchers are already
		// registered, so this writes the same values back under the same keys.
		initSelectedValues();
		
		((EditText)view.findViewById(R.id.editable_Variant)).setText(get("selected_Variant_"+activeTab));
		((EditText)view.findViewById(R.id.editable_search_Id)).setText(get("selected_search_id_"+activeTab));
	}
    /**
     * Close keyborad and replace edittext value with TextView
     */
    private void closeKeyboard(){
		// Hides both editors at once, whichever one is open, and then copies the stored values
		// into the read-only rows.
		context.findViewById(R.id.editable_Variant).setVisibility(View.GONE);
		context.findViewById(R.id.Selected_variant).setVisibility(View.VISIBLE);
		context.findViewById(R.id.editable_search_Id).setVisibility(View.GONE);
		context.findViewById(R.id.Selected_search_Id).setVisibility(View.VISIBLE);

		((TextView)context.findViewById(R.id.Selected_variant)).setText(get("selected_Variant_"+activeTab));
		((TextView)context.findViewById(R.id.Selected_search_Id)).setText(get("selected_search_id_"+activeTab));
		// Clearing focus fires the edit field's focus listener, which stores its text and requests
		// the count before the soft keyboard is hidden.
		View focused = context.getCurrentFocus();
		if(focused!=null)
		{
			focused.clearFocus();
			InputMethodManager imm =(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden through the window token of the view that had focus, with no
			// extra flags.
			imm.hideSoftInputFromWindow(focused.getWindowToken(),0);
		}
    }
}
