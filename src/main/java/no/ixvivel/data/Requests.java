/*
 * Holds the server paths and format templates that the app's requests are built from.
 */
package no.ixvivel.data;

public class Requests {
	private static final String TRANSLATION_PARAMETER = "i18n=true";

	public static final String UPGRADE = "/login.htm?source=upgrade";

	public static final String USER_LOGIN = "/general/user_login";

	/** The body that USER_LOGIN and the alternative tax requests post, with DataProvider.post. */
	public static final String CREDENTIALS = "username=%s&password=%s";

	/**
	 * Each tax template takes two path values around the shared TYPE segment, then its query
	 * values, all after i18n=true; TAX_NORMAL needs four format arguments: two path values, id and
	 * kw.
	 */
	public static final String TAX_NORMAL = "/tax/%s/" + com.caltaVio.data.Requests.TYPE + "/%s/normal_details?" + TRANSLATION_PARAMETER + "&id=%s&kw=%s";

	public static final String TAX_MANUAL_LIST = "/tax/%s/" + com.caltaVio.data.Requests.TYPE + "/%s/manual_list?" + TRANSLATION_PARAMETER + "&id=%s";
	public static final String TAX_MANUAL_CALCULATION = "/tax/%s/" + com.caltaVio.data.Requests.TYPE + "/%s/manual?" + TRANSLATION_PARAMETER + "&auto_id=%s&selected_id=%s";
	public static final String TAX_ALTERNATIVE_STEPS = "/tax/%s/" + com.caltaVio.data.Requests.TYPE + "/%s/alternative_steps?" + TRANSLATION_PARAMETER + "&id=%s";
	/**
	 * Takes eight arguments in order: the two path values, then id, currentSecHPrice, averageKm,
	 * histPrice, priceTax and weight_taxes_num.
	 */
	public static final String TAX_ALTERNATIVE_CALCULATION = "/tax/%s/" + com.caltaVio.data.Requests.TYPE + "/%s/alternative?" + TRANSLATION_PARAMETER + "&id=%s&currentSecHPrice=%s&averageKm=%s&histPrice=%s&priceTax=%s&weight_taxes_num=%s";
}
