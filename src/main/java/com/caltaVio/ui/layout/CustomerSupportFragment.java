/*
 * Builds a customer-support screen: it fetches support items and inflates a row, with call and
 * email buttons, for each item whose title is not empty. The email button opens a chooser for an
 * ACTION_SEND message whose subject is made from the device model, app name and version. When the
 * log folder exists, the message gets a zip of the listed logs plus a device-info file, or the
 * device-info file alone if no logs are listed. Otherwise the device info goes in the body. The
 * device info holds the device name, product and brand, free external storage in MB and every
 * system property.
 */
package com.caltaVio.ui.layout;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltaVio.MainActivity;
import com.caltaVio.R;
import com.caltaVio.data.DataConsumer;
import com.caltaVio.data.DataProvider;
import com.caltaVio.data.Requests;
import com.caltaVio.util.AppController;
import com.caltaVio.util.FilesZipper;
import com.caltaVio.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerSupportFragment extends AbstractLayoutFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View layoutView = inflater.inflate( R.layout.info_layout, container, false );
		// Recorded so the listing fragment can tell which screen opened the details.
		MainActivity.fragmentClassName = getClass().getName();
		loadInfoData( layoutView );

		return layoutView;
	}

	private void loadInfoData(final View view)
	{
		hideAllInfoLayouts( view );

		new DataProvider( context, DataProvider.CacheType.TEMPORARY, new DataConsumer() {
			@Override
			public void setData(List<JSONObject> dataList)
			{
				if (dataList != null && !dataList.isEmpty())
				{
					try
					{
						JSONObject data = dataList.get( 0 );
						JSONArray infosArray = data.getJSONArray( "supportItems" );

						LinearLayout infoLinearlayout = (LinearLayout) view.findViewById( R.id.customer_layout );
						// The support layout is shown only once data has arrived.
						infoLinearlayout.setVisibility( View.VISIBLE );

						for (int i = 0; i < infosArray.length(); i++)
						{
							JSONObject obj = infosArray.getJSONObject( i );

							String title = obj.optString( "title" );
							// optString gives an empty title for a missing key, so such items are
							// skipped; a missing phone or email makes getString throw, which is
							// caught below and stops the remaining rows.
							if (title != null && !title.isEmpty())
							{
								View row = getLayoutInflater( getArguments() ).inflate(
										R.drawable.customer_support_row, null );
								((TextView) row.findViewById( R.id.customer_title )).setText( title );

								setCallingButton( (Button) row.findViewById( R.id.customer_phone ),
										obj.getString( "phone" ) );
								setMailButton( (Button) row.findViewById( R.id.customer_email ),
										obj.getString( "email" ) );

								infoLinearlayout.addView( row );
							}
						}
					} catch (Throwable e)
					{
						e.printStackTrace();
					}
				} else
				{
					message( getResources().getString( R.string.no_data_retrieved ) );
				}
			}

			@Override
			public void fail(String errorMessage)
			{
				showDisconnectInternetDialog();
			}
		} ).execute( AppController.buildEncodedURL( Requests.customer_support, active_lang ) );
	}

	private void setCallingButton(Button btn, final String phoneNumber)
	{
		btn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// An empty number shows a message instead of starting the call.
				if (phoneNumber != null && !phoneNumber.isEmpty())
				{
					Intent intent = new Intent( Intent.ACTION_CALL, Uri.parse( "tel:" + phoneNumber ) );
					startActivity( intent );
				} else
				{
					message( getResources().getString( R.string.no_mobile ) );
				}
			}
		} );
	}

	private void setMailButton(Button btn, final String em)
	{
		btn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				emailSupport( em );
			}

		} );
	}

	private String getDeviceInfo(){
		StringBuffer sb = new StringBuffer();
		try{
			sb.append("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			sb.append("Device Name:" + getDeviceName()).append("\r\n");
			sb.append("Model:" + android.os.Build.PRODUCT + " " + android.os.Build.BRAND).append("\r\n");
			if(stat != null){
				// The cast to long before multiplying keeps the product from overflowing int, e.g.
				// 4096 × 500000 = 2,048,000,000 bytes, which divided by 1048576 gives 1953 MB.
				final long total = (long)stat.getBlockSize() * stat.getAvailableBlocks();
				long megAvailable = total / 1048576;
				sb.append("Available MB:" + megAvailable).append("\r\n");
			}
			final Properties prop = System.getProperties();
			// Every system property is appended as one key:value line.
			for(Object p : prop.keySet()){
				sb.append(p + ":" + prop.get(p)).append("\r\n");
			}
			sb.append("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
		}catch(Exception e){e.printStackTrace(); }

		return sb.toString();
	}
	private void emailSupport(final String em)
	{
		try
		{
			if (em != null && !em.isEmpty())
			{
				// Create the intent
				Intent emailIntent = new Intent( Intent.ACTION_SEND );
				emailIntent.setType( "message/rfc822" );
				// Set the address(es)
				emailIntent.putExtra( Intent.EXTRA_EMAIL, new String[] { em } );
				// E.g. model, "-", app name, "_", app version.
				emailIntent.putExtra( Intent.EXTRA_SUBJECT,
						  new StringBuilder().append(android.os.Build.MODEL).append("-").append(context.getResources().getString( R.string.app_name )).append("_").
						  append(context.getResources().getString( R.string.app_ver )).toString());

				// Attach the log files and device info, zipped when logs exist
				String appName = context.getResources().getString( R.string.app_name );
				File logFolder = Logger.getLogDir( appName ); 
				if(logFolder.exists()){
					File zippedFile = new File(logFolder, "logs.zip");
					zippedFile.deleteOnExit();
					// Any old zip is removed, and the logs are listed, before the device info is
					// written, so neither is zipped among the logs.
					if(zippedFile.exists()) {
						zippedFile.delete();
					}
					File[] _files = logFolder.listFiles();
					// Only the files in the list this call returns are zipped.
					LinkedList<File> filesList = Logger.handleTotalSize(_files);
					File deviceFile = new File(logFolder, "device.inf");
					PrintWriter pw = null;
					try{
						pw = new PrintWriter(new FileOutputStream(deviceFile));
						pw.write(getDeviceInfo());
					}catch(Exception e){ 
					} finally{
						try{					
							pw.close();
						}catch(Exception e){}
					}
					
					if(filesList != null && filesList.size() > 0){
						FilesZipper filesZipper = null;
						try{
							filesZipper = new FilesZipper(new FileOutputStream(zippedFile));
							for(File log : filesList){
								filesZipper.addFileToZippedFile("/", log);
							}

							// The device file is zipped and then deleted, so only the copy in the
							// zip remains.
							if(deviceFile.exists()){
								filesZipper.addFileToZippedFile("/", deviceFile);
								deviceFile.delete();
							}

							// The zip is attached only if zipping reached this point without an
							// exception.
							emailIntent.putExtra( Intent.EXTRA_STREAM, Uri.parse( "file:" +zippedFile.getAbsolutePath())); 
						}catch(Exception e){
						} finally{
							if(filesZipper != null){
								filesZipper.closeStreams();
							}
						}
						
					}else if(deviceFile.exists()) {
						// With no logs listed, the device-info file is attached on its own.
						emailIntent.putExtra( Intent.EXTRA_STREAM, Uri.parse( "file:" +deviceFile.getAbsolutePath()));
					}else{
						// Neither logs nor a device file: the device info is sent as the message
						// body.
						emailIntent.putExtra( Intent.EXTRA_TEXT, getDeviceInfo());
					}
				}else{
					emailIntent.putExtra( Intent.EXTRA_TEXT, getDeviceInfo());
				}
				startActivity( Intent.createChooser( emailIntent, getResources()
						.getString( R.string.choose_email_client ) ) );
			} else
			{
				message( getResources().getString( R.string.no_email ) );
			}
		} catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// E.g. manufacturer "abc" with model "abc 5" gives "Abc 5"; otherwise the manufacturer is
		// capitalized and the model is appended after a space.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}


	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		// Only the first character is upper-cased; the rest is left as it is.
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	} 
	
	
}
