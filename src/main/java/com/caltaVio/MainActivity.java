/*
 * Runs the app's main activity: onCreate sets up logging, cache cleaners, the display language and
 * a navigation drawer, then builds the layout fragments and shows the home layout through a
 * HomeFragment held in mainHandler. Every later screen change goes through switchLayout, which
 * hands off to that same mainHandler. The static fragmentClassName is set by switchHeaderIcons,
 * and onPrepareOptionsMenu reads it to decide which header buttons to show and wire. Drawer taps
 * lead to a layout, to the saved-search dialog or to the language dialog. Subclasses supply the
 * login state shown in the drawer and the DetailsFragment.
 */
package com.caltaVio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.caltaVio.data.AutosPark;
import com.caltaVio.data.DataProvider;
import com.caltaVio.data.DataStore;
import com.caltaVio.data.SavedSearch;
import com.caltaVio.ui.component.NavDrawerItem;
import com.caltaVio.ui.component.NavDrawerListAdapter;
import com.caltaVio.ui.component.SaveSearchAdapter;
import com.caltaVio.ui.component.SaveSearchComponent;
import com.caltaVio.ui.layout.AbstractLayoutFragment;
import com.caltaVio.ui.layout.AbstractListingFragment;
import com.caltaVio.ui.layout.CustomerSupportFragment;
import com.caltaVio.ui.layout.DetailsFragment;
import com.caltaVio.ui.layout.HistoryFragment;
import com.caltaVio.ui.layout.HomeFragment;
import com.caltaVio.ui.layout.ImprintFragment;
import com.caltaVio.ui.layout.InfoFragment;
import com.caltaVio.ui.layout.ListingFragment;
import com.caltaVio.ui.layout.ParkFragment;
import com.caltaVio.ui.layout.SaveSearchListFragment;
import com.caltaVio.ui.layout.SellerListFragment;
import com.caltaVio.ui.layout.SellerMapFragment;
import com.caltaVio.ui.layout.search.CubicCapacityFragment;
import com.caltaVio.ui.layout.search.DetailsSearchFragment;
import com.caltaVio.ui.layout.search.FuelAutosFragment;
import com.caltaVio.ui.layout.search.LocationFragment;
import com.caltaVio.ui.layout.search.MakeFragment;
import com.caltaVio.ui.layout.search.MileageFragment;
import com.caltaVio.ui.layout.search.ModelFragment;
import com.caltaVio.ui.layout.search.PowerFragment;
import com.caltaVio.ui.layout.search.PriceFragment;
import com.caltaVio.ui.layout.search.RegistrationFragment;
import com.caltaVio.util.FileProvider;
import com.caltaVio.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

/**
 * Abstract: a concrete subclass must implement setLoginState, which runs on each drawer open, and
 * getDetailsFragment, which onCreate calls once.
 */
public abstract class MainActivity extends FragmentActivity {
	
	/**
	 * Set to the newest instance in onCreate; dialog callbacks in changeLanguage and
	 * loadMySearches reach the activity through it.
	 */
	public static MainActivity mainActivity;
	/**
	 * Assigned in onCreateOptionsMenu; stays null until the menu has first been created.
	 */
	public static Menu optionsMenu;
	/**
	 * Created in displayNavDrawer and notified each time the drawer opens, after the counters and
	 * login state have been refreshed.
	 */
	private NavDrawerListAdapter menuAdapter;

	//---slide menu items ---//
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Static, so it keeps pointing at the view of the latest onCreate even when another instance
	 * reads it.
	 */
	private static DrawerLayout mDrawerLayout;
	
	//to track layout
	public static String fragmentClassName = HomeFragment.class.getName();
	
	//---instance to handle working of all views----//
	private HomeFragment mainHandler;
	
	/**
	 * Filled from the app_ver string in onCreate and empty before that.
	 */
	public  static String App_type = "";
	/**
	 * Lowered to 100 in onCreate when the display is at most 320 pixels wide; nothing here raises
	 * it back.
	 */
	public  static int scaleX = 180;
	/**
	 * Lowered to 90 in onCreate when the display is at most 320 pixels high; width and height are
	 * checked on their own, so a 320x480 display lowers only scaleX.
	 */
	public  static int scaleY = 140;
	
	/**
	 * DataStore key under which changeLanguage saves the chosen entry of device_language_keys,
	 * which onCreate reads back.
	 */
	public static final String LANGUAGE = "language";
	/**
	 * Index into the parallel language arrays; changeLanguage preselects it and compares it with
	 * the tapped index to decide whether to restart.
	 */
	private int langPosition = 0;		//to hold checked item of language
	/**
	 * Index into the date-sorted list shown by loadMySearches; it carries over between openings of
	 * the dialog and is reset to 0 after a delete.
	 */
	protected int saveSearchPosition; 	//to track clicked item 
	
	/**
	 * All setup is inside a catch of Throwable, so any failure only prints a stack trace and
	 * leaves the activity partly initialised.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		try
		{
			super.onCreate(savedInstanceState);
			
			// Configured before anything else in onCreate runs.
			Logger.initAndConfigure(getResources().getString(R.string.app_name));

			setContentView(R.layout.main_layout);

			// Must be assigned before changeLanguage can run below, because its click handler
			// passes mainActivity to DataStore.
			mainActivity = this;

			App_type = getResources().getString(R.string.app_ver);

			//start cache cleaner
			DataProvider.startCacheCleaner( 5 * 60 * 1000);
			// Both cleaners are started again on every onCreate, including the restart that
			// changeLanguage triggers.
			FileProvider.startCacheCleaner( 2 * 60 * 1000, 50);

			//--- smaller scaling factor for small screens-----//
			if(getWindowManager().getDefaultDisplay().getWidth() <= 320 )
				scaleX = 100;

			if(getWindowManager().getDefaultDisplay().getHeight() <= 320 )
				scaleY = 90;


			//get saved language and device language
			String lang = DataStore.getInstnace(this).getData(LANGUAGE);
			// Device language code, such as "en", which is compared with device_language_keys.
			String dLang = Locale.getDefault().getLanguage();

			// The three arrays are read as parallel: entry i of device_language_keys maps to
			// languageKeys[i] and countryKeys[i], so the last two must be at least as long as the
			// first.
			String[] deviceLanguageKeys = getResources().getStringArray(R.array.device_language_keys);
			String[] languageKeys = getResources().getStringArray(R.array.language_keys);
			String[] countryKeys = getResources().getStringArray(R.array.device_country_keys);

			//if no language is saved then use the device language
			if(lang == null || lang.isEmpty() ){

				//match device language with supported languages
				for (int i = 0; i < deviceLanguageKeys.length; i++) {
					// The first match wins; if the device language is not listed, active_lang
					// keeps whatever value it already had, and the chooser opens if that is empty.
					if(dLang.equals(deviceLanguageKeys[i])){ 
						AbstractLayoutFragment.active_lang = languageKeys[i];			// get respective key for language
						break;
					}
				}

				//---if no language matched then let the user choose one---//
				if(AbstractLayoutFragment.active_lang == null || AbstractLayoutFragment.active_lang.isEmpty())
					changeLanguage();
			}else {
				
				// apply the saved language
				
				for (int i = 0; i < deviceLanguageKeys.length; i++) {
					// The saved value is a device-language code, the same kind changeLanguage
					// stores, so it is matched against device_language_keys.
					if(lang.equals(deviceLanguageKeys[i])){ 

						// The locale is overridden only when the saved language differs from the
						// device's; otherwise the device locale, with its own country, is left as
						// it is.
						if(!dLang.equals(lang)){
							Locale locale = new Locale(lang, countryKeys[i]);
							Locale.setDefault(locale);
							Configuration config = new Configuration();
							config.locale = locale;
							// Updates the base context resources, so later resource lookups use
							// the chosen language with the country from the same index.
							getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
						}
						// If the saved code matches no entry, active_lang is not set here and no
						// chooser is opened.
						AbstractLayoutFragment.active_lang = languageKeys[i];
						break;
					}
				}
			}

			//---display navigation drawer---//
			displayNavDrawer();

			// A new HomeFragment is made on every onCreate, and all switchLayout overloads hand
			// off to this instance, so it has to exist before any of them is called.
			mainHandler = new HomeFragment();

			// When the activity is recreated with a restored back stack, the fragments are not
			// built again and home is not reloaded.
			FragmentManager fm = getSupportFragmentManager();
			
			//only initialize when the back stack is empty
			if(fm.getBackStackEntryCount() == 0)
			{
				//---instantiate all layout classes at start ---//
				new ListingFragment();
				new SellerListFragment();
				new SaveSearchListFragment();
				// The subclass hook runs here for its side effects; its return value is discarded.
				getDetailsFragment();
				new SellerMapFragment();
				
				new MakeFragment();
				new ModelFragment();
				new PriceFragment();
				new RegistrationFragment();
				new PowerFragment();
				new MileageFragment();
				new FuelAutosFragment();
				new CubicCapacityFragment();
				new LocationFragment();
				new ParkFragment();
				new HistoryFragment();
				new InfoFragment();
				new ImprintFragment();
				new CustomerSupportFragment();
				new DetailsSearchFragment();

				//---load page initially---//
				switchLayout(HomeFragment.class.getName(), false, false );
			}
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}

	//-----method to display slide navigation menu-----//
	private void displayNavDrawer() {

		// Titles and icons are paired by index; getResourceId returns -1 for a position that has
		// no icon.
		String[] navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

		TypedArray navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		final ListView mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// Item order follows nav_drawer_items, and setMenuCount and selectItemAtPosition rely on
		// fixed positions, so reordering that array changes what each tap does.
		final LinkedList<NavDrawerItem> navDrawerItems = new LinkedList<NavDrawerItem>();

		for(int i = 0; i < navMenuTitles.length; i++)
			navDrawerItems.add( new NavDrawerItem( navMenuTitles[i], navMenuIcons.getResourceId(i, -1)) );

		// Needs at least four items, because get(3) is read for the saved-search counter.
		setMenuCount(navDrawerItems);

		// Recycle the typed array
		navMenuIcons.recycle();

		//-----setting the nav drawer list adapter-------//
		menuAdapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
		mDrawerList.setAdapter(menuAdapter);

		// app_name serves as both the open and the close accessibility text.
		mDrawerToggle = new ActionBarDrawerToggle( this,                  /* host Activity */
				mDrawerLayout,         /* DrawerLayout object */
				R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
				R.string.app_name,     /* "open drawer" description for accessibility */
				R.string.app_name      /* "close drawer" description for accessibility */ ){
			@Override
			public void onDrawerClosed(View view) {
			}

			// Counters are recomputed on each open because parking, viewing and saving can change
			// them while the drawer is closed; the login state goes next and the adapter is
			// notified last so the list redraws once.
			@Override
			public void onDrawerOpened(View drawerView) {

				//------update menu counters-----//
				setMenuCount(navDrawerItems);
				setLoginState(navDrawerItems);
				menuAdapter.notifyDataSetChanged();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The action runs before the drawer closes, so the language and saved-search
				// dialogs appear while the drawer is still sliding shut.
				selectItemAtPosition( position);
				mDrawerList.setItemChecked(position, true);
				mDrawerList.setSelection(position);
				mDrawerLayout.closeDrawer(mDrawerList);

			}
		});
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// getActionBar returns null when the theme has no action bar, and these calls would then
		// throw inside the onCreate catch.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowTitleEnabled(false);

	}


	/**
	 * Diplays the Total saved search count,park count and seen autos count 
	 * @param navDrawerItems
	 */
	private void setMenuCount(	LinkedList<NavDrawerItem> navDrawerItems){
		// Positions 1, 2 and 3 are the park, history and saved-search rows, matching the cases in
		// selectItemAtPosition.
		NavDrawerItem parkItem = navDrawerItems.get(1);
		parkItem.setCounterVisibility(true);
		parkItem.setCount( AutosPark.getInstnace(this).getCount());

		NavDrawerItem historyItem = navDrawerItems.get(2);
		historyItem.setCounterVisibility(true);
		historyItem.setCount( HistoryFragment.getCount());

		NavDrawerItem savedSearchItem = navDrawerItems.get(3);
		savedSearchItem.setCounterVisibility(true);
		savedSearchItem.setCount( SavedSearch.getInstnace(this).getCount());
	}

	/**
	 * Called on each drawer open after setMenuCount and before the adapter is notified.
	 */
	protected abstract void setLoginState(LinkedList<NavDrawerItem> navDrawerItems);

	/* Called when a particular item from the navigation drawer	is selected.*/
	protected void selectItemAtPosition(int position) {

		// Home is the default, so position 0, position 3 and any unlisted position all end in
		// switchLayout to home; for position 3 the saved-search dialog is shown over home.
		String fragmentName = HomeFragment.class.getName();

		//handling click on left menu items
		switch (position) {
		case 0:
			break;
		case 1: //my park
			fragmentName = ParkFragment.class.getName();
			break;
		case 2: //history
			fragmentName = HistoryFragment.class.getName();

			break;
		case 3: //my searches
			loadMySearches();
			break;
			
		case 4: //customer support
			fragmentName = CustomerSupportFragment.class.getName();
			break;
			
		case 5: //imprint
			fragmentName = ImprintFragment.class.getName();
			break;
		case 6: //info
			fragmentName = InfoFragment.class.getName();
			break;
		case 7: //language
			// Returning skips switchLayout; the dialog itself may restart the activity.
			changeLanguage();
			//return to avoid reloadimg layout
			return;
			
		case 8:
			// System.exit ends the process at once, so the activity is not finished and onDestroy
			// does not run.
			System.exit(0);
			
			//return to avoid reloadimg layout
			return;
			


		default:
			break;
		}

		switchLayout(fragmentName);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The drawer toggle is synced only after the base class has restored state.
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwarded so the drawer icon follows the new configuration.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Closes the DataStore and AutosPark instances got through getInstnace with this activity;
		// a restart by changeLanguage passes through here for the old instance.
		DataStore.getInstnace(this).close();
		AutosPark.getInstnace(this).close();
	}

	/**
	 * To initialize menu items listeners on activity creation
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu ){
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.home, menu);
		// Kept in a static field so code outside the activity can reach the menu.
		optionsMenu = menu;
		return true;
	}

	/** 
	 * This method used to display icons in layout depending on which layout is seen currently.
	 **/
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		//---get layout to show header icons---//
		final View view = menu.findItem(R.id.Header_item1).getActionView();

		// Every preparation hides all header buttons and shows only the ones for the current
		// layout, so buttons from the previous layout never linger, and their click listeners are
		// bound again each time.
		hideAllIcons(view);

		// fragmentClassName holds a full class name set by switchHeaderIcons; each branch compares
		// against getName of one fragment class.
		if(fragmentClassName.equals( HomeFragment.class.getName() ))
		{
			view.findViewById(R.id.Header_ClearBtn).setVisibility(View.VISIBLE);

			//*************************  Clear button to clear all selected values  *************************//

			ImageButton header_ClearButton = (ImageButton) view.findViewById(R.id.Header_ClearBtn);
			header_ClearButton.setVisibility(View.VISIBLE);

			header_ClearButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					//---clear all selected values---//
					AbstractLayoutFragment.clearAllSelectedData();

					//---reinitialize selected values---//
					mainHandler.initSelectedValues();

				}
			});


			//*************************  save button to save current search   *************************//

			ImageButton header_SaveButton = (ImageButton) view.findViewById(R.id.Header_SaveBtn);
			header_SaveButton.setVisibility(View.VISIBLE);
			header_SaveButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					//---invoke method to display save search dialog----//
					mainHandler.showSaveDialog();
				}
			});
		}
		else
		{
			// This check is not part of the else-if chain below, so the listing layout also passes
			// through those checks, none of which match it.
			if(fragmentClassName.equals(ListingFragment.class.getName()))
			{

				//*************************  sort button to sort the listing   *************************//

				ImageButton header_SortButton = (ImageButton) view.findViewById(R.id.Header_SortBtn);
				header_SortButton.setVisibility(View.VISIBLE);
				header_SortButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						//---invoke method to display sort dialog----//
						((ListingFragment)mainHandler.getLayout(ListingFragment.class.getName())).displaySortList(view);
					}
				});

				//*************************  save button to save current search   *************************//

				ImageButton header_SaveButton = (ImageButton) view.findViewById(R.id.Header_SaveBtn);
				header_SaveButton.setVisibility(View.VISIBLE);
				header_SaveButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						//---invoke method to display save search dialog----//
						mainHandler.showSaveDialog();
					}
				});
				
				//*************************  button to park multiple autos  *************************//
				
				ImageButton header_MultiplePark =(ImageButton) view.findViewById(R.id.Header_MultipleParkBtn);
				header_MultiplePark.setVisibility(View.VISIBLE);
				header_MultiplePark.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					//---invoke method to park multiple autos----//
						((ListingFragment)mainHandler.getLayout(fragmentClassName)).parkMultipleAutos(v);
						
					}
				});
			}
			
			if(fragmentClassName.equals(ParkFragment.class.getName()))
			{

				//*************************  Clear list of parked autos  *************************//
				ImageButton header_ClearButton = (ImageButton) view.findViewById(R.id.Header_ClearBtn);
				header_ClearButton.setVisibility(View.VISIBLE);
				header_ClearButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ParkFragment.clearList();
					}
				});
			}
			else
			{
				if(fragmentClassName.equals(HistoryFragment.class.getName()))
				{
					//*************************  button to clear all list seen autos  *************************//
					ImageButton header_ClearButton = (ImageButton) view.findViewById(R.id.Header_ClearBtn);
					header_ClearButton.setVisibility(View.VISIBLE);
					header_ClearButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							HistoryFragment.clearAutosSeen();
						}
					});
				}
				else
				{
					
					if(fragmentClassName.equals(DetailsFragment.class.getName()))
					{
						// The static isParked flag decides which button appears, and it is only
						// read while the menu is being prepared, so a change shows after
						// switchHeaderIcons or invalidateOptionsMenu runs again.
						if(!DetailsFragment.isParked)
						{
							//*************************  Button to park an auto  *************************//
							ImageButton header_ParkButton =(ImageButton) view.findViewById(R.id.Header_ParkBtn);
							header_ParkButton.setVisibility(View.VISIBLE);
							header_ParkButton.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									//---invoke method to add auto to parklist----//
									((DetailsFragment)mainHandler.getLayout(DetailsFragment.class.getName())).addpark();
								}
							});
						}
						else
						{
							//*************************  Button to unpark an auto  *************************//
							ImageButton header_unparkButton =(ImageButton) view.findViewById(R.id.Header_UnparkBtn);
							header_unparkButton.setVisibility(View.VISIBLE);
							header_unparkButton.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									//---invoke method to remove auto from parklist----//
									((DetailsFragment)mainHandler.getLayout(DetailsFragment.class.getName())).unpark();
								}
							});
						}
						
						// The PDF button shows in both the parked and the unparked state.
						final ImageButton download_pdf =(ImageButton) view.findViewById(R.id.Header_downloadPdf);
						download_pdf.setVisibility(View.VISIBLE);
						download_pdf.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								//---invoke to download the pdf file---//
								((DetailsFragment)mainHandler.getLayout(DetailsFragment.class.getName())).downLoadPdfFile(download_pdf);
							}
						});
					}
					else
					{
						//*************************  Button to display map type list  *************************//

						if(fragmentClassName.equals(SellerMapFragment.class.getName()))
						{
							ImageButton header_MapButton = (ImageButton) view.findViewById(R.id.Header_mapBtn);
							// The map-type button appears only if SellerMapFragment.map is already
							// set when the menu is prepared; otherwise it stays hidden until the
							// next preparation.
							if(SellerMapFragment.map != null){
								header_MapButton.setVisibility(View.VISIBLE);
								header_MapButton.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// The layout is checked again on tap, since the header may
										// be stale by then.
										if(fragmentClassName.equals(SellerMapFragment.class.getName()))
											mainHandler.displayMapTypeList();
									}
								});
							}
							else
								header_MapButton.setVisibility(View.GONE);
						}
					}
				}
			}
		}

		// The base class result decides whether the menu is shown.
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each header button must exist in the action view layout, or the call fails on null.
	 */
	private void hideAllIcons(View view) {

		view.findViewById(R.id.Header_ClearBtn).setVisibility(View.GONE);

		view.findViewById(R.id.Header_SaveBtn).setVisibility(View.GONE);

		view.findViewById(R.id.Header_SortBtn).setVisibility(View.GONE);

		view.findViewById(R.id.Header_ParkBtn).setVisibility(View.GONE);

		view.findViewById(R.id.Header_UnparkBtn).setVisibility(View.GONE);

		view.findViewById(R.id.Header_mapBtn).setVisibility(View.GONE);
		
		view.findViewById(R.id.Header_downloadPdf).setVisibility(View.GONE);
		
		view.findViewById(R.id.Header_MultipleParkBtn).setVisibility(View.GONE);

	}

	/**
	 * Handles selection of action bar items
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		//---activate the navigation drawer toggle---//
		if (mDrawerToggle.onOptionsItemSelected(item)) 
			return true;

		// Items the drawer toggle does not handle go to the default handling.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Keeps the back-stack default of true while letting the caller choose whether to clear the
	 * selected values.
	 */
	public void switchLayout( String fragmentClassName, boolean clear)
	{
		switchLayout( fragmentClassName, clear, true);
	}
	/**
	 * **********************  Invoke this method to present the specified layout *************************
	 * @param fragmentClassName - Fragment class name which want to present
	 * @param clear - Pass T/F to remove all previous valies or not
	 * @param addToBack - Pass T/F to add the layout to the back stack or not
	 **/
	public void switchLayout( String fragmentClassName, boolean clear, boolean addToBack)
	{
		// Everything is passed to mainHandler, so calling this before onCreate has set mainHandler
		// fails on null.
		mainHandler.switchLayout( fragmentClassName, clear, addToBack);
	}

	/**
	 * The most common form: it keeps the selected values and adds the layout to the back stack.
	 */
	public void switchLayout( String fragmentClassName)
	{
		switchLayout( fragmentClassName, false, true);
	}

	/**
	 * Exposed as the base type; callers need a cast to use HomeFragment methods.
	 */
	public AbstractLayoutFragment getMainHandler() {
		return mainHandler;
	}

	/**
	 * *********  Change headers according to the current layout ******************
	 * @param fragmentClassName
	 */
	public void switchHeaderIcons(String fragmentClassName)
	{
		// The static name is written first, so the onPrepareOptionsMenu call caused by
		// invalidateOptionsMenu already sees the new layout.
		MainActivity.fragmentClassName = fragmentClassName;

		//---update header---//
		invalidateOptionsMenu();
	}

	@Override
	public void onBackPressed() {

		// overriding back button to handle back navigation
		FragmentManager fm    = getSupportFragmentManager();

		//----already at home screen---//
		if(fm.getBackStackEntryCount() == 1){
			// With exactly one entry, default back handling is skipped and home is shown through
			// the back-stack-adding overload, so back never pops that last entry here.
			switchLayout( HomeFragment.class.getName() );
		}
		else
		{	
			super.onBackPressed();
			// Invalidated so the header is prepared again for the layout now showing.
			invalidateOptionsMenu();
		}
	}
	
	/**
	 * Called once in onCreate before the first layout loads; mainHandler and the header code get
	 * the details layout through getLayout, not through this method.
	 */
	public abstract DetailsFragment getDetailsFragment();
	
	/**********************  Loads all saved searches saved searches *************************/
	protected void loadMySearches( ) {

		// The list comes from mainHandler and is sorted in place before it is shown.
		final LinkedList<SaveSearchComponent> savedSearches = mainHandler.getSavedSearchesWithDigest();

			//----Sort the searches according to the inserted date---//
			Collections.sort(savedSearches, new Comparator<SaveSearchComponent>() {

				@Override
				public int compare(SaveSearchComponent item1, SaveSearchComponent item2) {

					int i = 0;
					try {
						// Dates are parsed with the pattern and then compared, so the oldest
						// search comes first: "12/31/2019 23:59:59" sorts before "01/01/2020
						// 00:00:00", although a plain string comparison would put it after; a date
						// that fails to parse compares as equal.
						i = (new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",Locale.ENGLISH)).parse(item1.getInsertedDate()).compareTo( 
								new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",Locale.ENGLISH).parse(item2.getInsertedDate()) );
					} catch (ParseException e) {
					}
					return i;
				}
			});
		
		if (savedSearches != null && savedSearches.size() > 0) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.my_searches));

			final SaveSearchAdapter saveSearchAdapter = new SaveSearchAdapter(this, savedSearches);
			// The previous selection is checked in advance, using the index kept on the activity.
			saveSearchAdapter.checkedItem(saveSearchPosition);
			saveSearchAdapter.notifyDataSetChanged();

			builder.setSingleChoiceItems(saveSearchAdapter,
					saveSearchPosition, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int pos) {

							// Stored on the activity so the View and Delete buttons act on the row
							// last tapped.
							saveSearchPosition = pos;
							saveSearchAdapter.checkedItem(pos);
							saveSearchAdapter.notifyDataSetChanged();
						}
					});
			builder.setPositiveButton(getResources().getString(R.string.view), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

					// A null result from loadSearch does nothing, and the dialog simply closes.
					Map<String, String> savedObject = mainHandler.loadSearch(savedSearches.get(saveSearchPosition).getValue()); 

					if (savedObject != null)
					{

						// The selected values are cleared before the cache is replaced, then the
						// tab and language come from the saved map, the page selection is reset
						// and listPosition is set to -1 before the listing opens.
						AbstractLayoutFragment.clearAllSelectedData();

						AbstractLayoutFragment.cache =  savedObject;
						AbstractLayoutFragment.activeTab = savedObject.get("active_tab");
						AbstractLayoutFragment.active_lang = savedObject.get("active_lang");
						mainHandler.set("selected_page", null);
						AbstractListingFragment.listPosition = -1;
						// After switching, a search flagged with new results is stored again
						// through updateSearch under its key, with its original inserted date
						// passed along.
						switchLayout( ListingFragment.class.getName() );

						//---updating new autos count if any---//
						if(savedSearches.get(saveSearchPosition).hasNew())
							mainHandler.updateSearch(savedSearches.get(saveSearchPosition).getKey(), savedObject, savedSearches.get(saveSearchPosition).getInsertedDate() );
					}

				
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					// After the delete, home is shown with its values cleared and the selection
					// returns to the first row.
					mainHandler.deleteSearch(savedSearches.get(saveSearchPosition).getKey());
					mainActivity.switchLayout(HomeFragment.class.getName(), true);
					saveSearchPosition = 0;
				}
			});
			final AlertDialog dialog = builder.create();
			// The adapter gets the dialog before the digests are requested below.
			saveSearchAdapter.setLoadDialog(dialog);
			dialog.show();
			// A digest is requested for each row with its index after the dialog is shown; each
			// call is in its own try, so one failing row does not stop the rest.
			for(int i=0; i < savedSearches.size(); i++)
				try {
					saveSearchAdapter.getSearchDigest(savedSearches.get(i), i);
				} catch (Throwable e1) {
					e1.printStackTrace();
				}

		} else {
			// A null or empty list sends the user home with a notice instead of a dialog.
			switchLayout(HomeFragment.class.getName() );
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_searches),Toast.LENGTH_LONG).show();
		}
	}

	/* display the language items */
	protected void changeLanguage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String[] langItems = getResources().getStringArray(R.array.language_items);
		final String[] deviceLanguageKeys = getResources().getStringArray(R.array.device_language_keys);
		final String[] languageKeys = getResources().getStringArray(R.array.language_keys);
		final String[] countryKeys = getResources().getStringArray(R.array.device_country_keys);

		//---initially check the active language or the last one---//

		if(AbstractLayoutFragment.active_lang == null || AbstractLayoutFragment.active_lang.isEmpty()){
			// With no active language, the last entry is chosen and preselected; with three
			// languages that is index 2, and tapping index 2 then only saves the choice without
			// changing the locale or restarting.
			AbstractLayoutFragment.active_lang = languageKeys[languageKeys.length-1];
			langPosition = languageKeys.length-1;
		}
		else {

			// If active_lang matches no key, langPosition keeps its earlier value, which starts at
			// 0.
			for (int i = 0; i < languageKeys.length; i++) {
				if(AbstractLayoutFragment.active_lang.equals( languageKeys[i] )){
					langPosition = i;
					break;
					
				}
			}
		}

		builder.setTitle(getResources().getString(R.string.Language));
		builder.setSingleChoiceItems(langItems, langPosition, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int position) {

				// Any tap both selects and closes, because the dialog has no confirm button.
				dialog.dismiss();

				// The device-language code is saved, which is the form onCreate later matches
				// against device_language_keys.
				DataStore.getInstnace(mainActivity).saveData(LANGUAGE, deviceLanguageKeys[position]);

				/*refresh screen if language is changed*/
				if(langPosition != position){
					Locale locale = new Locale(
							deviceLanguageKeys[position], countryKeys[position]);
					Locale.setDefault(locale);
					Configuration config = new Configuration();
					config.locale = locale;
					getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
					AbstractLayoutFragment.active_lang = languageKeys[position];

					// finish followed by starting the same intent makes onCreate run again under
					// the new locale; static fields such as scaleX and fragmentClassName keep
					// their values across the restart.
					finish();
					startActivity(getIntent());
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();

	}

}
