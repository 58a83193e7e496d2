/*
 * Opens a paid "alternative tax" wizard behind a login. `buildAlternativeWizard` stores the
 * vehicle, tab and language and wires the button. A click reuses the static `loginData`, logs in
 * again with the credentials kept by `AuthenticationTax`, or asks for them in a dialog. A
 * successful login sets `loginData` and continues to `buildAlternativeWizardAfterLogin`. That
 * method either fetches the wizard steps for an upgraded account and starts `AlternativeWizard`
 * with them as extras, or offers an upgrade page. A failed login clears the stored credentials and
 * shows the dialog again, so the user loops until login succeeds or they cancel.
 */
package no.ixvivel.ui.component.tax;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.caltaVio.data.DataConsumer;
import com.caltaVio.data.DataProvider;
import com.caltaVio.data.env.Environment;
import com.caltaVio.util.AppController;

import java.util.List;

import no.ixvivel.R;
import no.ixvivel.data.Requests;
import no.ixvivel.ui.layout.AlternativeWizard;

import org.json.JSONException;
import org.json.JSONObject;

public class Alternative extends AbstractTax {

	private JSONObject auto;
	private String activeDetailsTab;
	private String active_lang;
	public final static String STEP1 = "step1";
	public final static String STEP2 = "step2";
	public final static String TAB = "tab";
	public final static String LANG = "lang";
	public final static String AUTO_ID = "autoId";
	public final static String PRICE_TAX = "priceTax";
	public final static String WEIGHT_TAX = "weightTax";
	public final static String TAXES = "taxes";
	public final static String TAX_LESS = "taxLess";
	public final static String PRICE_DIFF = "price_diff";
	public final static String DISPLAY_DIFF = "display_diff";
	public static final String USER_NAME = "userName";
	public static final String PASSWORD = "password";
	/**
	 * Static, so one successful login is shared by every instance for the life of the process; it
	 * is cleared only when a later login returns an error.
	 */
	public static JSONObject loginData = null;

	/**
	 * Holds the most recent sign-in dialog so that its Cancel button can dismiss it.
	 */
	private AlertDialog alertDialog;

	/**
	 * Must run before any login completes, because the after-login step reads `auto`, the tab and
	 * the language from the fields set here. Price and weight are captured by the click handler
	 * instead.
	 */
	public void buildAlternativeWizard(final int currentPrice, final int currentWeight, final View mainView, String activeDetailsTab, String active_lang, JSONObject auto) {
		try {
			this.auto = auto;
			this.activeDetailsTab = activeDetailsTab;
			this.active_lang = active_lang;
			Button alternative = (Button) mainView.findViewById(R.id.alternative_tax_btn);
			alternative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					AuthenticationTax authenticationTax = AuthenticationTax.getInstnace(mainView.getContext());
					if(loginData != null) {
						buildAlternativeWizardAfterLogin(currentPrice, currentWeight, mainView.getContext());
					} else {
						if(authenticationTax.getUserName() != null && authenticationTax.getPassword() != null) {
							// The stored password is passed as is; it was already digested in the
							// dialog before being stored.
							getAlternativeDetailsData(currentPrice, currentWeight, mainView.getContext(), authenticationTax.getUserName(), authenticationTax.getPassword(), true);
						} else {
							showAuthenticationDialog(currentPrice, currentWeight, mainView.getContext());
						}
					}
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void buildAlternativeWizardAfterLogin( final int currentPrice, final int currentWeight, final Context context) {
		try {
			// Requires the `alternativeStatus` value "upgraded"; if the key is missing,
			// `getString` throws, the catch handles it and nothing is shown.
			if(loginData != null && loginData.getString("alternativeStatus").equals("upgraded")) {
				final String autoId = auto.getString("id");
				Object[] urlParams = new Object[] {
						this.activeDetailsTab,
						this.active_lang,
						autoId
				};
				// The credentials go in the POST body, while the tab, language and vehicle id fill
				// the step URL.
				String credentials = AppController.buildEncodedURL(Requests.CREDENTIALS,
						AuthenticationTax.getInstnace(context).getUserName(),
						AuthenticationTax.getInstnace(context).getPassword());
				new DataProvider(context, DataProvider.CacheType.TEMPORARY, new DataConsumer() {
					@Override
					public void setData(List<JSONObject> obj) {
						// A response with at most one key counts as "cannot calculate" and only
						// shows a toast.
						if(obj.size()>0 && obj.get(0).length() > 1) {
							Intent i = new Intent(context.getApplicationContext(), AlternativeWizard.class);
							// If a step cannot be read, the wizard is still started with the
							// extras added before the failure.
							try {
								i.putExtra(STEP1, obj.get(0).getJSONObject(STEP1).toString());
								i.putExtra(STEP2, obj.get(0).getJSONArray(STEP2).toString());
								i.putExtra(TAB, Alternative.this.activeDetailsTab);
								i.putExtra(LANG, Alternative.this.active_lang);
								i.putExtra(AUTO_ID, autoId);
								i.putExtra(PRICE_TAX, currentPrice);
								i.putExtra(WEIGHT_TAX, currentWeight);
								AuthenticationTax authenticationTax = AuthenticationTax.getInstnace(context);
								i.putExtra(USER_NAME, authenticationTax.getUserName());
								i.putExtra(PASSWORD, authenticationTax.getPassword());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							context.startActivity(i);
						} else {
							Toast.makeText(context, context.getResources().getString(R.string.Alternative_Cant_Calc), Toast.LENGTH_LONG).show();
						}
					}

					// A failed request gives no feedback to the user.
					@Override
					public void fail(String message) {
					}
				}).post(credentials).execute(AppController.buildEncodedURL(Requests.TAX_ALTERNATIVE_STEPS, urlParams));
			} else {
				showUpgradeDialog(context, Environment.getServerDomain()+Requests.UPGRADE);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call builds a new dialog and replaces `alertDialog`. The "remember me" box decides
	 * whether `AuthenticationTax` keeps the credentials.
	 */
	public void showAuthenticationDialog(final int currentPrice, final int currentWeight, final Context context) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View v = factory.inflate(R.layout.http_authentication, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				TextView uName = (TextView) v.findViewById(R.id.username_edit);
				TextView passwd = (TextView) v.findViewById(R.id.password_edit);
				CheckBox remmber = (CheckBox) v.findViewById(R.id.remmber_me_check);
				// Empty fields simply reopen the dialog; otherwise the password is digested before
				// it is sent and stored.
				if(!uName.getText().toString().isEmpty() && !passwd.getText().toString().isEmpty()) {
					AuthenticationTax authenticationTax = AuthenticationTax.getInstnace(context);
					getAlternativeDetailsData(currentPrice, currentWeight, context, uName.getText().toString(), authenticationTax.digestPassword(passwd.getText().toString()), remmber.isChecked());
				} else {
					showAuthenticationDialog(currentPrice, currentWeight, context);
				}
			}
		});
		builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				alertDialog.dismiss();
			}
		});
		alertDialog = builder.create();
		alertDialog.setTitle(context.getResources().getString(R.string.sign_in));
		alertDialog.setView(v);
		if(!alertDialog.isShowing()) {
			alertDialog.show();
		}
	}

	/**
	 * Uses no cache, so each attempt reaches the login endpoint. Success is the `error` field
	 * equal to "0".
	 */
	private void getAlternativeDetailsData(final int currentPrice, final int currentWeight, final Context context, final String userName, final String password, final boolean remmber) {
		Object[] urlParams = new Object[] {
				userName,
				password
		};
		final AuthenticationTax authenticationTax = AuthenticationTax.getInstnace(context); 
		new DataProvider(context, DataProvider.CacheType.NONE, new DataConsumer() {
			@Override
			public void setData(List<JSONObject> obj) {
				if(obj.size() > 0) {
					try {
						JSONObject signInObj = obj.get(0);
						if(signInObj.getString(ERROR).equals(String.valueOf(0))) {
							authenticationTax.setUserName(userName, remmber);
							authenticationTax.setPassword(password, remmber);
							loginData = signInObj;
							// `auto` is null if no wizard was set up, in which case the login is
							// stored but no wizard is opened.
							if(auto != null) {
								buildAlternativeWizardAfterLogin(currentPrice, currentWeight, context);
							}
						} else {
							// Any other error code discards both the shared login and the stored
							// credentials before asking again.
							loginData = null;
							authenticationTax.removeUserName();
							authenticationTax.removePassword();
							showAuthenticationDialog(currentPrice, currentWeight, context);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}			
				}
			}

			@Override
			public void fail(String message) {
				showAuthenticationDialog(currentPrice, currentWeight, context);
			}
		}).post(AppController.buildEncodedURL(Requests.CREDENTIALS, urlParams)).execute(Requests.USER_LOGIN);
	}

	/**
	 * Opens `url` in a viewer only when it is non-empty; Cancel only closes the dialog.
	 */
	public void showUpgradeDialog(final Context context, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(!url.isEmpty()) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}
		});
		builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.setMessage(context.getResources().getString(R.string.upgrade_message));
		if(!alertDialog.isShowing()) {
			alertDialog.show();
		}
	}

}
