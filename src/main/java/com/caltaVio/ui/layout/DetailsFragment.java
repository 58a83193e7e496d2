/*
 * Shows the full details of one vehicle, loaded by the id stored under LAST_AUTO_ID. onCreateView
 * restores list-navigation state, sizes the main image from the display and wires the tabs, then
 * loadAuto requests the vehicle JSON through a DataProvider. The setData callback fills the price,
 * seller, gallery, technical, finance, feature and description sections and the prev/next footer.
 * The static auto, autoId and isParked fields hold the vehicle shown last and are shared by every
 * instance, including the NavigationDetailsFragment pages pushed by the footer. The call and email
 * actions read contact lists that the callback builds.
 */
package com.caltaVio.ui.layout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.caltaVio.MainActivity;
import com.caltaVio.R;
import com.caltaVio.data.AutosPark;
import com.caltaVio.data.DataConsumer;
import com.caltaVio.data.DataProvider;
import com.caltaVio.data.DataProvider.CacheType;
import com.caltaVio.data.Requests;
import com.caltaVio.ui.component.ImageGalleryAdapter;
import com.caltaVio.ui.component.SwipeAdapter;
import com.caltaVio.util.AppController;
import com.caltaVio.util.FileProvider;
import com.caltaVio.util.ImageProvider;
import com.caltaVio.viewBuilder.AbstractDetailsPrice;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailsFragment extends AbstractLayoutFragment{

	/**
	 * Keys inside each element of the vehicle's "images" array: "xl" holds the large image for the
	 * pager and for saving, "m" the smaller one for the gallery and main image.
	 */
	private static final String GALLERY_IMAGE_BIG_SIZE = "xl";
	private static final String GALLERY_IMAGE_SIZE = "m";
	/**
	 * Tab ids used by refreshContentLayout's switch; activeDetailsTab always holds one of these
	 * three.
	 */
	private final int DDETAIL_TAB=0;
	private final int IMAGES_TAB=1;
	private final int SELLER_TAB=2;
	private int activeDetailsTab= DDETAIL_TAB; 
	/**
	 * Key under which the id of the vehicle to show is read with get(); loadAuto sends it as the
	 * last value of the details request.
	 */
	public static final String LAST_AUTO_ID="lastAutoId";
	/**
	 * Static, so the loaded vehicle, its id and its parked flag outlive this instance and are seen
	 * by every DetailsFragment. onResume, addpark, unpark and the PDF download act on whatever id
	 * was loaded last.
	 */
	private static JSONObject auto= null;
	private static String autoId="";
	/**
	 * Medium image URLs, created in initLayout and emptied by clearData. configGalleryTab hands
	 * this same list object to both the SwipeAdapter and the ImageGalleryAdapter.
	 */
	private List<String> imgs;
	/**
	 * Describe the list this vehicle was opened from. An empty listType hides the prev/next
	 * footer; offset is the zero-based position and listAutosCount is the list's count text.
	 */
	private String listType="";
	private String listAutosCount;
	private int offset;
	public AbstractDetailsPrice detailsPrice=null;
	String[] labelItems=null;
	/**
	 * Target size for the main image, set by setScaleImageDimention and passed to
	 * ImageProvider.load.
	 */
	private int imageWidth;
	private int imageHeight;
	private SwipeAdapter pagerAdpter;
	private ImageGalleryAdapter imageGalleryAdapter;
	/**
	 * Kept as parallel pairs: contactNames[i] labels phoneNambers[i] and emailNames[i] labels
	 * emails[i]. The callActivity and emailToDealearList dialogs index one list by the position
	 * chosen in the other. They are null until the data callback runs.
	 */
	private ArrayList<String> contactNames;
	private ArrayList<String> emailNames;
	private ArrayList<String> phoneNambers;
	private ArrayList<String> emails;
	/**
	 * Mirrors whether autoId is in AutosPark; loadAuto, addpark, unpark and clearData update it
	 * before the header icons are refreshed.
	 */
	public static boolean isParked=false;
	
	/**
	 * May stay null; loadAuto then skips building the price section and onResume skips resume.
	 */
	public void setPriceDetails(AbstractDetailsPrice detailsPrice){
		
		this.detailsPrice=detailsPrice;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.details_layout, container, false);
		
		// restore saved state
		if(savedInstanceState != null) {
			// Puts back the list state written by onSaveInstanceState so the footer still shows
			// the right position after the fragment is recreated.
			setOffset( savedInstanceState.getInt("offset"));
			setListAutosCount(savedInstanceState.getString("listAutosCount"));
			setListType(savedInstanceState.getString("listType"));
			setPriceDetails((AbstractDetailsPrice)savedInstanceState.getSerializable("detailsPrice"));
			
		}
		// initLayout must run before loadAuto: it creates imgs, which clearData empties at the
		// start of loadAuto.
		setScaleImageDimention(view);
		initLayout(view);
		
		 // Publishes this class name through MainActivity.fragmentClassName before loading begins.
		 MainActivity.fragmentClassName=getClass().getName();
    	loadAuto(view);
		
		return view;
	}




	/**
	 * In landscape both sides are halved, e.g. 1920x1080 gives 960x540. In portrait the full width
	 * is kept and the height is divided by 2.25, e.g. 1080x1920 gives 1080x853.
	 */
	private void setScaleImageDimention(View view) {
		
		int displayWidth = context.getWindowManager().getDefaultDisplay().getWidth();
		int displayHeight = context.getWindowManager().getDefaultDisplay().getHeight();
		this.imageWidth=displayWidth;
		this.imageHeight=displayHeight;
		if (imageHeight < imageWidth){
		
			imageWidth= imageWidth/2;
			imageHeight= imageHeight/2;
		}else{
			imageHeight= (int)(imageHeight/2.25);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	  super.onSaveInstanceState(outState);
	  // Each value written here is read back under the same key in onCreateView.
	  outState.putInt("offset", getOffset());
	  outState.putString("listAutosCount", getListAutosCount());
	 
	  outState.putString("listType", getListType());
	  outState.putSerializable("detailsPrice", detailsPrice);
	 
	}

	
	/**
	 * Each tab click only redraws when it changes the active tab, so repeated taps on the current
	 * tab do nothing.
	 */
	private void initTabs(final View view) {
		final View detailTab = view.findViewById(R.id.Details_DetailTab);
		
		detailTab.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (activeDetailsTab != DDETAIL_TAB){
					activeDetailsTab = DDETAIL_TAB;
					refreshContentLayout(view);
				}
				
			}
		});
		
		View imagesTab = view.findViewById(R.id.Details_ImgTab);
		imagesTab.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (activeDetailsTab != IMAGES_TAB){
					activeDetailsTab = IMAGES_TAB;
					refreshContentLayout(view);
				}
				
			}
		});
		
		View sellerTab = view.findViewById(R.id.Details_SellerTab);
		sellerTab.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (activeDetailsTab != SELLER_TAB){
					activeDetailsTab = SELLER_TAB;
					refreshContentLayout(view);
				}
				
			}
		});
		
	}
	
	
	/**
	 * A tap on the main image jumps to the images tab, even when it is already active, which also
	 * resets the pager to its first page.
	 */
	protected void initLayout(final View view) {
		imgs = new LinkedList<String>();
		initTabs(view);
		view.findViewById(R.id.Details_AutoMainImage).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activeDetailsTab = IMAGES_TAB;
				refreshContentLayout(view);
			}
		});
		
	}

	/**
	 * Hides the details content and shows the placeholder image first, then fills everything
	 * asynchronously in setData. Without a stored id it switches to HomeFragment instead.
	 */
	protected  void loadAuto(final View view) {
		detailsVisibility(view, false);
		clearData(view);
		
		
		
		if (get(LAST_AUTO_ID) == ""){
			
			switchLayout(HomeFragment.class.getName());
			
		}else{
			
			
			// The URL is built from getDetailsRequest and getDetailsRequestValues, so subclasses
			// can change which request is sent. A failed request shows a message and returns to
			// HomeFragment.
			new DataProvider(view.getContext(), CacheType.TEMPORARY, new DataConsumer() {
	         
	            @SuppressWarnings("deprecation")
				@Override
				public void setData(List<JSONObject> list) {
	            	
					try {
						// A null or empty list shows the no-data message. A first object with an
						// empty id is treated as a sold vehicle. Only a non-empty id fills the
						// page.
						if (list != null && !list.isEmpty()){
							
							if (list.get(0).getString("id") != null && !list.get(0).getString("id").isEmpty()){
								
								auto = list.get(0);
								detailsVisibility(view, true);
								if (detailsPrice!= null)
									detailsPrice.buildPriceDetails(view, auto, activeTab, active_lang);
								// autoId has to be set before the recommendation, email,
								// save-image and PDF actions run, because they all append it.
								autoId = auto.getString("id");
								// Reads the parked state before the header icons are switched, so
								// the park icon matches this vehicle.
								isParked = AutosPark.getInstnace(context).isParked(autoId);
								
								// refresh header icons
								context.switchHeaderIcons(DetailsFragment.class.getName());
					            
								HistoryFragment.addToAutosSeen(auto);
								
								//configure seller tab
								JSONObject seller= auto.getJSONObject("seller");
								
								if (seller != null){
									JSONObject address = seller.getJSONObject("address");
									// Builds the address text as optional company line, then
									// "street, zip city". With companyName C, street S, zipcode Z
									// and city Y it gives "C\nS, Z Y". With an empty street it
									// gives "Z Y".
									StringBuilder sellerData = new StringBuilder();
									
									if (!seller.isNull("companyName") && !seller.getString("companyName").isEmpty())
										sellerData.append(seller.getString("companyName")+"\n");
									
									if (address != null && address.length()>0){
									
										if (!address.getString("street").isEmpty()){
											
											sellerData.append(address.getString("street"));
											
											if (!address.getString("zipcode").isEmpty())
												sellerData.append(", ");
										}
										
										sellerData.append(address.getString("zipcode") +" "+address.getString("city"));
									}
									
									((TextView)view.findViewById(R.id.seller_address)).setText(sellerData.toString());
									
									//add city name to memory
									set("selected_city_"+activeTab, address.getString("city"));
									
									
									// A non-empty homepage is shown in blue and opened with
									// ACTION_VIEW through Uri.parse when tapped.
									if (seller.getString("homepage")!= null && !seller.getString("homepage").isEmpty()){
										final TextView homePage = ((TextView)view.findViewById(R.id.seller_link));
										homePage.setText(seller.getString("homepage"));
										homePage.setTextColor(getResources().getColor(android.R.color.holo_blue_bright));
										homePage.setOnClickListener(new OnClickListener() {
											
											@Override
											public void onClick(View v) {
												
												if (!homePage.getText().toString().isEmpty())
													startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(homePage.getText().toString())));
												
											}
										});
									}
									String phone = seller.getString("phone");
									String mobile = seller.getString("mobile");
									String email = seller.getString("email");
									
									// Recreated on every load, so contacts from a vehicle shown
									// earlier are dropped.
									phoneNambers= new ArrayList<String>();
									contactNames = new ArrayList<String>();
									emails = new ArrayList<String>();
									emailNames = new ArrayList<String>();
									
									// Phone and mobile values are taken without their first and
									// last character and with double quotes removed. A quoted
									// "\"0791234567\"" becomes 0791234567. Values of four
									// characters or fewer are ignored.
									if (mobile != null && !mobile.isEmpty() && mobile.length()> 4){
										phoneNambers.add(mobile.substring(1, mobile.length() -1 ).replace("\"", ""));
										contactNames.add(context.getResources().getString(R.string.mobile));
									}
									
									if (phone != null && !phone.isEmpty() && phone.length() > 4){
										phoneNambers.add(phone.substring(1, phone.length() -1 ).replace("\"", ""));
										contactNames.add(context.getResources().getString(R.string.telephone_company));
									}
									
									if (email != null && !email.isEmpty()){
										emailNames.add(context.getResources().getString(R.string.company));
										emails.add(email);
									}
									// Each contact person adds a phone pair and an email pair only
									// when both the value and the name are non-empty. Both lists
									// of a pair are always extended together, so their indexes
									// stay aligned.
									if (!seller.isNull("contactPersons")){
										JSONArray contactPersons = seller.getJSONArray("contactPersons");
										for (int i=0; i< contactPersons.length(); i++){
											JSONObject person = contactPersons.getJSONObject(i);
											if (!person.getString("phone").isEmpty() && !person.getString("name").isEmpty()){
												phoneNambers.add(person.getString("phone"));
												contactNames.add(person.getString("name"));
											}
											if (!person.getString("email").isEmpty() && !person.getString("name").isEmpty()){
												emails.add(person.getString("email"));
												emailNames.add(person.getString("name"));
											}
										}
										
									}
									
									//Add recommended button for each dealer
									View  recommendeSection= context.findViewById(R.id.recommended_auto_section);
									// The recommendation email has no recipient. Its subject is
									// make, model and typeA joined by spaces, and its body is
									// recommended_message, a blank line, then auto_link followed
									// by autoId.
									recommendeSection.setVisibility(View.VISIBLE);
									recommendeSection.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											try {
												
												String emailBody = context.getResources().getString(R.string.recommended_message)+ "\n\n"+ context.getResources().getString(R.string.auto_link)+autoId;
												
												sendEmail("",auto.getString("makeDisplay")+" "+ auto.getString("modelDisplay")+ " "+
										                auto.getString("typeA"), emailBody);
												
											} catch (Throwable e) {
												e.printStackTrace();
											}
										}
									});
									
									
								}
								
								
								// The first image's "m" URL is loaded at the computed size. When
								// "images" is missing or empty, the no_car drawable is shown
								// instead. The gallery tab is still configured whenever the key
								// exists, even for an empty array.
								ImageView mainImage = (ImageView)context.findViewById(R.id.Details_AutoMainImage);
								
								boolean noCar=false;
								
								if (auto.has("images")){
									
									JSONArray images= auto.getJSONArray("images");
									
									if (images != null && images.length() > 0){
										JSONObject firstImage = (JSONObject) images.get(0);
										new ImageProvider().load(mainImage, firstImage.getString(GALLERY_IMAGE_SIZE),imageWidth, imageHeight);
									}else{
										noCar=true;
									}
									
									configGalleryTab(auto);
								
									
								}else{
									
									noCar=true;
									
								}
								
								if (noCar){

									Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_car);
									mainImage.setImageBitmap(bm);
									
								}
								
								//configure seller tab
								configSellerTab();
								
								
								// Runs after the seller section so that addTechnicalData,
								// addFinanceData and addfeatues all read the static auto set
								// above.
								addFinanceData(view);
								addTechnicalData(view);
								if (auto.has("features_types") && !auto.isNull("features_types")){
									addfeatues(view);
								}
								// The description section is only made visible when the translated
								// text is non-empty.
								String description = auto.getString("description_translate");
								
								if (description != null && !description.isEmpty()){
									view.findViewById(R.id.description_section).setVisibility(View.VISIBLE);
									TextView descriptionView = (TextView) view.findViewById(R.id.description_text);
									descriptionView.setText(description);
									
								}
								
							}else{
								// For a sold vehicle the header icons are cleared, the whole
								// details container is hidden and the sold text is shown.
								context.switchHeaderIcons("");
				                message(context.getResources().getString(R.string.auto_sold_message));
								
				                view.findViewById(R.id.details_container).setVisibility(View.GONE);
				                view.findViewById(R.id.sold_auto_text).setVisibility(View.VISIBLE);
							}
						}else {
							message(getResources().getString(R.string.no_data_retrieved));
						}	
						// Runs after both the sold and the filled branch, and after the no-data
						// branch too, so the footer is configured whenever setData finishes
						// without an exception.
						configNavigationSection();
						
					} catch (Throwable e) {
						e.printStackTrace();
					}
					
	            }
	 
	            @Override
	            public void fail(String message) {
	                
                    // context is checked because the failure may arrive when the fragment is no
                    // longer attached; the switch to HomeFragment happens in either case.
                    if (context != null)
                    	message(context.getResources().getString(R.string.no_data_retrieved));
                    switchLayout(HomeFragment.class.getName());
	            }
		    }).execute(AppController.buildEncodedURL(getDetailsRequest(), getDetailsRequestValues()));
			
			// Wired at once, before the data arrives. The handlers read the contact lists only
			// when tapped.
			contactButtons(view);
				
			}
		
	}


	/**
	 * The title is typeA, or makeDisplay when typeA is empty. key_technical_items and
	 * label_technical_items are read as parallel arrays, and only values that are non-empty and
	 * not the text "null" become rows.
	 */
	private void addTechnicalData(View view) {
		TableLayout table = (TableLayout) view.findViewById(R.id.tech_table);
		try {
			String title = auto.getString("typeA");
			
			if (!title.isEmpty())
				((TextView)view.findViewById(R.id.title_detailes)).setText(title);
			else
				((TextView)view.findViewById(R.id.title_detailes)).setText(auto.getString("makeDisplay"));
			
			String [] keyItems = getResources().getStringArray(R.array.key_technical_items);
			labelItems = getResources().getStringArray(R.array.label_technical_items);
			int k=0;
			for (int i = 0; i< keyItems.length; i++){
				
				String value = auto.getString(keyItems[i]) ;
				if ( !value.isEmpty() && !value.equalsIgnoreCase("null")){

					// The unit depends on the array position: indexes 6 to 8 get " l/100 km" and
					// index 9 gets " g/km". Reordering the technical_items arrays moves these
					// units to other rows.
					if (i>5 && i<9 ){ // add l/100 km
						// k counts only the rows actually added, so the gray shading alternates on
						// visible rows: the first row (k=1) is plain, the second (k=2) gray, and
						// so on.
						k++;
						table.addView(addNewRow(labelItems[i], value+" l/100 km",k%2==0));
					}else if (i==9){// add g/km
						k++;
						table.addView(addNewRow(labelItems[i],  value + " g/km",k%2==0));
					}else{
						k++;
						table.addView(addNewRow(labelItems[i], value,k%2==0));
					}
						
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each priceDetails element supplies a label ("key") and a text ("displayed"). Empty and
	 * "null" texts are skipped, and the same k parity shades every second added row.
	 */
	private void addFinanceData(View view) {
		TableLayout table = (TableLayout) view.findViewById(R.id.finance_table);
		try {
			JSONArray priceDetails = auto.getJSONArray("priceDetails");
			
			if (priceDetails != null && priceDetails.length() > 0){
				int k=0;
				for (int i = 0; i< priceDetails.length(); i++){
					
					String key = priceDetails.getJSONObject(i).getString("key") ;
					String value = priceDetails.getJSONObject(i).getString("displayed") ;
					if ( value != null && !value.isEmpty() && !value.equalsIgnoreCase("null")){
						k++;
						table.addView(addNewRow(key, value,k%2==0));
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	/**
	 * Features whose value is longer than three characters are placed alternately in the left and
	 * right columns, starting on the left. A value such as "[]" has length 2 and is skipped
	 * without switching columns.
	 */
	private void addfeatues(View view) {
		
		try {
			JSONObject featureType = auto.getJSONObject("features_types");
			Iterator<?> iterator = featureType.keys();
			boolean isSecond=false;
		
			while (iterator.hasNext()) {
				String key = iterator.next().toString();
				String value = featureType.getString(key);

				if (value != null && value.length() > 3){
					addfeatureSection(isSecond?R.id.features_right_section:R.id.features_left_section,key, value);
					if (isSecond) isSecond=false;
					else isSecond=true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	private Object[] formatTranslateData(String data, int limitItems) {
		LinkedList<String> formatedData = new LinkedList<String>();
		Object [] resultArr = null;
		if (data.length() > limitItems){
			int spaceIndex = data.substring(limitItems - 20).indexOf(' ') + (limitItems - 20);
			 resultArr = formatTranslateData(data.substring(spaceIndex), limitItems);
			 formatedData.add(data.substring(0,spaceIndex));
			 if (resultArr != null && resultArr.length>0){
				 for (int i=0; i<resultArr.length; i++){
					 formatedData.add(resultArr[i].toString());
				 }
			 }
		}else
			formatedData.add(data);
		
		return formatedData.toArray() ;
	}
	
	/**
	 * The value is treated as a bracketed, comma-separated list. The first and last characters are
	 * dropped, it is split on commas and each item loses its quotes and outer spaces.
	 * ["ABS","ESP"] yields the rows ABS and ESP under a label with the key.
	 */
	private void addfeatureSection(int resourse, String key, String valuesString) {
		valuesString=valuesString.substring(1, valuesString.length()-1);
		String[] values = valuesString.split(",");
		
		LinearLayout section = (LinearLayout)context.findViewById(resourse);
		
		TextView keyView = new TextView(context);
		
		 keyView.setText(key);
		 keyView.setTextAppearance(context, R.style.tableFeatureLabel);
		 section.addView(keyView);
		for(String value : values) {

			// Each item gets its own inflated row inside the column found by the given id.
			View row = getLayoutInflater(getArguments()).inflate(R.drawable.feature_checked_row, null);
			TextView view = (TextView) row.findViewById(R.id.checked_featue);
			
			 value= value.replace("\"", "").trim();
			view.setText(value);
			section.addView(row);
			
		}
		
	}
	
	/**
	 * Returns null for an empty or "null" value. The callers in this class filter those values out
	 * first, so the tables never receive a null row from them.
	 */
	private View addNewRow(String label, String value, boolean isGray) {
		View row = null;
			if (value != null && !value.isEmpty() && !value.equalsIgnoreCase("null")){
			 row = getLayoutInflater(getArguments()).inflate(R.drawable.row_table_details, null);
			
			((TextView) row.findViewById(R.id.feature_label)).setText(label);
			((TextView) row.findViewById(R.id.feature_value)).setText(value);
			
			if (isGray)
				row.setBackgroundColor(getResources().getColor(R.color.gray_details));
			}
		
		return row;
	}




	/**
	 * The header-area call and email buttons share their handlers with the seller tab buttons
	 * wired in configSellerTab.
	 */
	private void contactButtons(final View view) {
		
		Button callBtn= (Button) view.findViewById(R.id.call_btn);
		callBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callActivity();
				
			}

			
		});
		
		Button emailBtn= (Button) view.findViewById(R.id.email_btn);
		emailBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				emailToDealearList();
					
				
			}
		});
		
	}

	/**
	 * With several contacts a single-choice dialog lists contactNames, and the chosen position
	 * indexes phoneNambers, which relies on the two lists being built in pairs. One contact is
	 * called directly with ACTION_CALL and a "tel:" URI. With none, the no_mobile message is
	 * shown.
	 */
	private void callActivity() {
		try {
			if (contactNames.size() > 1){
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			DialogInterface.OnClickListener dialogClickListener = new  DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int pos) {
			       dialog.dismiss();
			       if (phoneNambers.get(pos) != null && !phoneNambers.get(pos).isEmpty())
						startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phoneNambers.get(pos))));
			       else
			    	   message(getResources().getString(R.string.no_mobile));
			    }

			
			};
				// Item 0 is preselected, but a call only starts when the user taps an item, since
				// the listener fires on selection.
				builder.setSingleChoiceItems(contactNames.toArray(new CharSequence[contactNames.size()]), 0, dialogClickListener);
	
				AlertDialog dialog = builder.create();
				dialog.show();
			}else{
					if (contactNames.size() == 1){
						startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phoneNambers.get(0))));
					}else{
						message(getResources().getString(R.string.no_mobile));
					}
					
			}
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
			
	}
	/**
	 * Mirrors callActivity for email: several addresses open a chooser dialog indexed into emails,
	 * one is mailed directly and none shows no_email. The subject is make, model and typeA, and
	 * the body is auto_link plus autoId.
	 */
	private void emailToDealearList() {
		try {
			if (emailNames.size() > 1){
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			DialogInterface.OnClickListener dialogClickListener = new  DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int pos) {
			    		try {
							dialog.dismiss();
							sendEmail(emails.get(pos),auto.getString("makeDisplay")+" "+ auto.getString("modelDisplay")+ " "+
									auto.getString("typeA"), context.getResources().getString(R.string.auto_link)+autoId);
							
						} catch (Throwable e) {
							e.printStackTrace();
						}
			    	
			    }

			
			};
				builder.setSingleChoiceItems(emailNames.toArray(new CharSequence[emailNames.size()]), 0, dialogClickListener);
	
				AlertDialog dialog = builder.create();
				dialog.show();
			}else{
				
					if (emailNames.size() == 1){
						sendEmail(emails.get(0),auto.getString("makeDisplay")+" "+ auto.getString("modelDisplay")+ " "+
				                auto.getString("typeA"), context.getResources().getString(R.string.auto_link)+autoId);
					}else{
						message(getResources().getString(R.string.no_email));
					}
					
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The message/rfc822 type makes the chooser offer apps that handle email. The recipient array
	 * always has exactly one entry, which is empty for recommendations.
	 */
	private void sendEmail(String email, String subjectStr, String bodyStr) {
		 Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		 emailIntent.setType("message/rfc822");

		 emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});

		 emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectStr);
		 emailIntent.putExtra(Intent.EXTRA_TEXT, bodyStr);
		 startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.choose_email_client)));
	}
	
	/**
	 * For every image element the "m" URL is appended to imgs and the "xl" URL to bigImgs at the
	 * same index, so positions match across the pager, the gallery and the save action.
	 */
	private void configGalleryTab(JSONObject auto) {
		final LinkedList<String> bigImgs = new LinkedList<String>();
		try {
			JSONArray images= auto.getJSONArray("images");
			
			for (int i=0; i< images.length(); i++){
				JSONObject imageGroup= images.getJSONObject(i);
				imgs.add(imageGroup.getString(GALLERY_IMAGE_SIZE));
				bigImgs.add(imageGroup.getString(GALLERY_IMAGE_BIG_SIZE));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		final Gallery gallery =  (Gallery) context.findViewById(R.id.Details_ImgTabGallery);
		final ViewPager pager =(ViewPager) context.findViewById(R.id.pagerImageView);
		
		// The pager gets both URL lists and the gallery only the medium ones. Each adapter
		// receives the same imgs object that clearData empties.
		pagerAdpter = new SwipeAdapter(context,imgs,bigImgs);

		pager.setAdapter(pagerAdpter);
		pager.setCurrentItem(0);
		
		imageGalleryAdapter= new ImageGalleryAdapter(context, imgs);
		gallery.setAdapter(imageGalleryAdapter);
		
		// Tapping a gallery thumbnail moves the pager to the same position, and a pager swipe
		// selects the matching thumbnail. Each side checks the other adapter's count first, so an
		// out-of-range position is ignored.
		gallery.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0,View itemView, int position,long arg3){
                if (itemView instanceof ImageView){
                	pagerAdpter.notifyDataSetChanged();
                	if (pagerAdpter.getCount() > position)
                		pager.setCurrentItem(position);
                }
            }
        });
		
		pager.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int pos) {
				pagerAdpter.notifyDataSetChanged();
				if (imageGalleryAdapter.getCount() > pos)
					gallery.setSelection(pos);
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
				
			}
		});
		
		// Saving disables the button and switches it to its active background; nothing shown here
		// enables it again. The xl image of the current page is written to the external Download
		// directory, which is created if missing, as autoId-page.jpg, e.g. page 2 gives
		// "<id>-2.jpg".
		final View saveImg = context.findViewById(R.id.download_imgBtn);
		saveImg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					
					 saveImg.setBackgroundResource(R.drawable.save_img_active);
					 saveImg.setEnabled(false);
					
					 File downloadDir = new File(Environment.getExternalStorageDirectory(), "Download");
					 if (!downloadDir.exists()) {
				            downloadDir.mkdir();
				     }
					
					  new ImageProvider().load(context, bigImgs.get(pager.getCurrentItem()), true, downloadDir.getAbsolutePath(), autoId+"-"+pager.getCurrentItem()+".jpg");
				
					
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});
		
	}

	/**
	 * The seller tab buttons reuse callActivity and emailToDealearList, so they offer the same
	 * contacts as the main call and email buttons.
	 */
	private void configSellerTab() {
		
		
		Button callBtn= (Button) context.findViewById(R.id.seller_call_btn);
		callBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callActivity();
				
			}

			
		});
		
		Button emailBtn= (Button) context.findViewById(R.id.seller_email_btn);
		emailBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				emailToDealearList();
					
				
			}
		});
		
		View sellerList= context.findViewById(R.id.seller_list_layout);
		sellerList.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					JSONObject seller= auto.getJSONObject("seller");
					String customID = seller.getString("id");
					String company = seller.getString("companyName");
					
					// Opens the seller's listing when either the seller id or the company name is
					// non-empty. Both are stored per activeTab, the page is reset to 1 and
					// listPosition to -1 before switching to SellerListFragment.
					if ((customID != null && !customID.isEmpty()) || 
							(company != null && !company.isEmpty())){
						set("selected_customerId_"+activeTab, customID);
						set("selected_company_"+activeTab, company);
						
						set("selected_page", String.valueOf(1));
						AbstractListingFragment.listPosition=-1;
						
						switchLayout(SellerListFragment.class.getName());
					}else{
						message(getResources().getString(R.string.no_vehicle_found));
					}
					
				} catch (Throwable e) {
					e.printStackTrace();
				}
				
				
			}
		});
		
		
		View sellerMap= context.findViewById(R.id.seller_map_layout);
		sellerMap.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// The map opens only when the seller has coordinates. Longitude and latitude
					// are stored per activeTab for SellerMapFragment; otherwise the no_location
					// message is shown.
					if (!auto.getJSONObject("seller").isNull("coordinates")){
						JSONObject location= auto.getJSONObject("seller").getJSONObject("coordinates");
						set("selected_longitude_"+activeTab, location.getString("longitude"));
						set("selected_latitude_"+activeTab, location.getString("latitude"));
						
						switchLayout(SellerMapFragment.class.getName());
					}else{
						message(context.getResources().getString(R.string.no_location));
					}
					
				} catch (Throwable e) {
					e.printStackTrace();
				}
				
				
			}
		});
		
	}

	/**
	 * Hides the content together with the call and email buttons while loading, so they cannot be
	 * used before the vehicle data exists.
	 */
	private void detailsVisibility(View view, boolean visible) {
		view.findViewById(R.id.Details_DetailTabContent).setVisibility(visible ?View.VISIBLE :View.GONE);
		view.findViewById(R.id.call_btn).setVisibility(visible ?View.VISIBLE :View.GONE);
		view.findViewById(R.id.email_btn).setVisibility(visible ?View.VISIBLE :View.GONE);
		
	}

	/**
	 * Resets the page to its loading state before a request: placeholder image, empty image list,
	 * details tab active and isParked cleared.
	 */
	private void clearData(View view) {
		
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.download_car);
		ImageView mainImage = (ImageView)view.findViewById(R.id.Details_AutoMainImage);
		
		mainImage.setImageBitmap(bm);
		imgs.clear();
		activeDetailsTab = DDETAIL_TAB;
		refreshContentLayout(view);
		isParked= false;
	}

	/**
	 * Exactly one tab is highlighted and exactly one content panel is visible in each case.
	 */
	private void refreshContentLayout(View view) {
		switch (activeDetailsTab) {
		case DDETAIL_TAB:
			view.findViewById(R.id.Details_DetailTab).setBackgroundResource(R.drawable.tab_background_active);
			view.findViewById(R.id.Details_DetailTabContent).setVisibility(View.VISIBLE);
			view.findViewById(R.id.Details_ImgTab).setBackgroundResource(R.drawable.tab_background);
			view.findViewById(R.id.Details_ImgTabContent).setVisibility(View.GONE);
			view.findViewById(R.id.Details_SellerTab).setBackgroundResource(R.drawable.tab_background);
			view.findViewById(R.id.Details_SellerTabContent).setVisibility(View.GONE);
			
			break;
		case IMAGES_TAB:
			
			view.findViewById(R.id.Details_DetailTab).setBackgroundResource(R.drawable.tab_background);
			view.findViewById(R.id.Details_DetailTabContent).setVisibility(View.GONE);
			view.findViewById(R.id.Details_ImgTab).setBackgroundResource(R.drawable.tab_background_active);
			view.findViewById(R.id.Details_ImgTabContent).setVisibility(View.VISIBLE);
			view.findViewById(R.id.Details_SellerTab).setBackgroundResource(R.drawable.tab_background);
			view.findViewById(R.id.Details_SellerTabContent).setVisibility(View.GONE);
			
			// On the images tab the pager is refreshed and returned to the first page; pagerAdpter
			// is null until configGalleryTab has run.
			if (pagerAdpter != null){
				pagerAdpter.notifyDataSetChanged();
				final ViewPager pager =(ViewPager) context.findViewById(R.id.pagerImageView);
				pager.setCurrentItem(0);
			}
			break;
		case SELLER_TAB:
			
			view.findViewById(R.id.Details_DetailTab).setBackgroundResource(R.drawable.tab_background);
			view.findViewById(R.id.Details_DetailTabContent).setVisibility(View.GONE);
			view.findViewById(R.id.Details_ImgTab).setBackgroundResource(R.drawable.tab_background);
			view.findViewById(R.id.Details_ImgTabContent).setVisibility(View.GONE);
			view.findViewById(R.id.Details_SellerTab).setBackgroundResource(R.drawable.tab_background_active);
			view.findViewById(R.id.Details_SellerTabContent).setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}





	
	
	/**
	 * Parks only when the vehicle is not already parked, storing autoId and the full JSON text of
	 * auto. It then refreshes the header icons and confirms with a message.
	 */
	public void addpark(){
		if (!AutosPark.getInstnace(context).isParked(autoId)){
			AutosPark.getInstnace(context).park(autoId, auto.toString());
			isParked =true;
			context.switchHeaderIcons(DetailsFragment.class.getName());
			message(context.getResources().getString(R.string.park_auto));
		}
				
	}
	/**
	 * Unparks only if parked and refreshes the header icons; unlike addpark it shows no message.
	 */
	public void unpark(){
		if (AutosPark.getInstnace(context).isParked(autoId)){
			AutosPark.getInstnace(context).unpark(autoId);
			isParked =false;
			context.switchHeaderIcons(DetailsFragment.class.getName());
			
		}
				
	}
	/**
	 * The PDF URL uses Requests.DETAILS_PDF with activeTab, active_lang and autoId, and
	 * FileProvider saves it as autoId.pdf in the external Download directory. The icon passed in
	 * is handed to FileProvider with the request.
	 */
	public void downLoadPdfFile(final ImageView downloadIcon) {
		
		File downloadDir = new File(Environment.getExternalStorageDirectory(), "Download");
		 if (!downloadDir.exists()) {
	            downloadDir.mkdir();
	     }
				 new FileProvider().load(downloadIcon, AppController.buildEncodedURL(Requests.DETAILS_PDF, activeTab, active_lang, autoId), downloadDir.getAbsolutePath(),
						 autoId+".pdf");
		
	}
	

	/**
	 * The order activeTab, language, vehicle id must match what getDetailsRequest expects;
	 * subclasses may override either method.
	 */
	protected Object[] getDetailsRequestValues() {
		return new Object[]{activeTab, active_lang, get(LAST_AUTO_ID)};
	}

	protected String getDetailsRequest() {
		return Requests.DETAILS;
	}
	
	/**
	 * Working copy of offset that the prev/next handlers change before building the next page. It
	 * stays -1 until configNavigationSection runs.
	 */
	private int crtOffset = -1;

	/**
	 * Only active when the vehicle was opened from a list (listType non-empty). A negative offset
	 * is replaced by AbstractListingFragment.listPosition.
	 */
	private void configNavigationSection() {
		

		if (!getListType().isEmpty()){

			context.findViewById(R.id.footer_navigation).setVisibility(View.VISIBLE);
			
			if (this.getOffset() < 0){
				setOffset(AbstractListingFragment.listPosition);
			}
			crtOffset = getOffset();
			
			// The previous button is hidden on the first item, the next button on the last one.
			context.findViewById(R.id.prev_btn).setVisibility( crtOffset == 0 ? View.GONE : View.VISIBLE);

			context.findViewById(R.id.prev_btn).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					crtOffset -= 1;

					navigateDetailsFragment();
					
				}
				
			});
				
			
			// The next button hides when crtOffset+1 equals the count text with every non-digit
			// removed. For count "(12)" and crtOffset 11 the digits "12" match, so next is hidden
			// and the counter reads "12 / (12)".
			context.findViewById(R.id.next_btn).setVisibility(String.valueOf(crtOffset + 1).equals(String.valueOf(getListAutosCount()).replaceAll("\\D", "")) ? View.GONE : View.VISIBLE);
	
			context.findViewById(R.id.next_btn).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					crtOffset +=1;
					
					navigateDetailsFragment();
				}
				
			});

			((TextView)context.findViewById(R.id.footer_counter)).setText((crtOffset+1) + " / "+String.valueOf(getListAutosCount()));

		}
	}
	
	/**
	 * Each step builds a new page carrying the same price builder, list type and count with the
	 * changed offset. It replaces R.id.Content and adds to the back stack, so Back returns through
	 * the visited vehicles.
	 */
	private void navigateDetailsFragment() {
		NavigationDetailsFragment detailsfr = new NavigationDetailsFragment();
		detailsfr.setPriceDetails(detailsPrice);
		detailsfr.setListType(getListType());
		detailsfr.setOffset(crtOffset);
		detailsfr.setListAutosCount(getListAutosCount());
		
		FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.Content,detailsfr);
		transaction.addToBackStack(NavigationDetailsFragment.class.getName());
		transaction.commit();
	}

	public String getListType() {
		return listType;
	}



	public void setListType(String listType) {
		this.listType = listType;
	}



	public String getListAutosCount() {
		return listAutosCount;
	}



	public void setListAutosCount(String listAutosCount) {
		this.listAutosCount = listAutosCount;
	}



	public int getOffset() {
		return offset;
	}



	public void setOffset(int offset) {
		this.offset = offset;
	}
	/**
	 * Lets the price builder refresh against the current view, using the last loaded id, whenever
	 * the fragment resumes.
	 */
	@Override
	public void onResume() {
		
		super.onResume();
		if (detailsPrice != null && autoId != null && !autoId.isEmpty())
			detailsPrice.resume(getView(), autoId);
	}


}
