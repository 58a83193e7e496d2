package no.ixvivel.ui.component.tax;

import android.content.Context;

import com.caltaVio.data.DataProvider;
import com.caltaVio.data.DataStore;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AuthenticationTax {
	
	
	public static final String USER_NAME = "user_name";
	public static final String PASSWORD = "password";
	
	private String userName;
	private String password;
	private Context context;
	private static AuthenticationTax authentication;
	
	public AuthenticationTax(Context context) {
		this.context = context;
	}

	/**
	 * The first call's context is kept for the life of the instance; contexts passed on later
	 * calls are ignored.
	 */
	public static AuthenticationTax getInstnace(Context context){
		if(authentication == null){
			authentication = new AuthenticationTax(context);
		}
		return authentication; 
	}

	/**
	 * Sets the user name, persisting it when it should be remembered.
	 * @param userName
	 * @param isRemmbered
	 */
	public void setUserName(String userName, boolean isRemmbered) {
		this.userName = userName;
		if(isRemmbered){
			DataStore.getInstnace(context).saveData(USER_NAME, userName);
		}
	}

	/**
	 * Returns the MD5 digest of the password as a lowercase hex string.
	 * @param pass
	 * @return the hex digest, or null if MD5 is unavailable
	 */
	public String digestPassword(String pass){
		byte[] thedigest = null;
		try{
			byte[] bytesOfMessage = pass.getBytes();

			MessageDigest md = MessageDigest.getInstance("MD5");
			thedigest = md.digest(bytesOfMessage);
			
			StringBuffer sb = new StringBuffer();
			for(int i=0; i < thedigest.length; i++){
			    // OR-ing in 0x100 forces three hex digits so that substring(1,3) always yields
			    // two, keeping leading zeros, e.g. byte 0x0a gives "10a" and then "0a".
			    sb.append(Integer.toHexString( (thedigest[ i ] & 0xff) | 0x100 ).substring( 1,3 ));
			}
			
			return sb.toString();
			
		}catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Sets the password, persisting it when it should be remembered.
	 * @param password
	 * @param isRemmbered
	 */
	public void setPassword(String password, boolean isRemmbered) {
		this.password = password;
		if(isRemmbered){
			DataStore.getInstnace(context).saveData(PASSWORD, password);
		}
	}

	public String getUserName() {
		// The in-memory value wins, so a name set without remembering still applies for this
		// instance; otherwise the stored one is used.
		return userName != null ? userName : DataStore.getInstnace(context).getData(USER_NAME);
	}

	public String getPassword() {
		return password != null ? password : DataStore.getInstnace(context).getData(PASSWORD);
	}

	public void removeUserName() {
        // Only removing the user name also clears the DataProvider messages; removing the password
        // does not.
        DataProvider.clearMessages();
		userName = null;
		DataStore.getInstnace(context).removeData(USER_NAME);
	}

	public void removePassword() {
		password = null;
		DataStore.getInstnace(context).removeData(PASSWORD);
	}

}
