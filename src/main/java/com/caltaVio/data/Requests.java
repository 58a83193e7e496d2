/*
 * Format strings for service requests, to be filled in with String.format. Every path embeds the
 * vehicle type segment from MainActivity.App_type, and most take two %s arguments, one before and
 * one after that segment. Search-style queries are assembled from the shared fragments
 * SEARCH_FIELDS and DETAILS_SEARCH_PART. As a result, adding or removing a placeholder in a
 * fragment shifts the argument order of every template that uses it. TRANSLATE is a full URL,
 * while all the others are paths beginning with "/".
 */
package com.caltaVio.data;

import com.caltaVio.MainActivity;

/**
 * The qualified name Requests.DETAILS_SEARCH_PART lets SEARCH and COUNT use a field declared below
 * them. That field is built only from literals, so it is a compile-time constant and its value is
 * already fixed when they use it.
 */
public interface Requests {

	/**
	 * Takes four arguments: the query text, then three adjacent values that together form the
	 * single langpair value.
	 */
	String TRANSLATE = "http://mymemory.translated.net/api/get?q=%s&langpair=%s%s%s";

	/*
	 * vehicle type segment of the request paths
	 */
	String TYPE = MainActivity.App_type;

	/*
	 * get the available makes.
	 */
	String MAKES = "/master/%s/" + TYPE + "/%s/makes?i18n=true";

	/*
	 * get the available models for a make.
	 */
	String MODELS = "/master/%s/" + TYPE + "/%s/models?i18n=true&make=%s";

	/**
	 * Has 21 placeholders, from search_type to fuel. Adding the two leading path slots and the 17
	 * of DETAILS_SEARCH_PART, SEARCH takes 41 arguments, the last being page, and COUNT takes 40.
	 */
	String SEARCH_FIELDS = "search_type=%s&sort_field=%s&sort_order=%s"
			+ "&make=%s&model=%s&modelDescription=%s"
			+ "&price_from=%s&price_to=%s" + "&year_from=%s&year_to=%s"
			+ "&kw_from=%s&kw_to=%s" + "&km_from=%s&km_to=%s"
			+ "&ambitCountry=%s&zipcode=%s&zipcodeRadius=%s"
			+ "&cubic_from=%s&cubic_to=%s"
			+ "&id=%s&fuel=%s";

	/*
	 * 
	 * search vehicles
	 */
	String SEARCH = "/search/%s/"
			+ TYPE
			+ "/%s/autos?i18n=true&" + SEARCH_FIELDS
			+ Requests.DETAILS_SEARCH_PART + "&page=%s";

	/*
	 * number of vehicles
	 */
	String COUNT = "/search/%s/"
			+ TYPE
			+ "/%s/count?i18n=true&" + SEARCH_FIELDS
			+ Requests.DETAILS_SEARCH_PART;

	/**
	 * 17 placeholders. drivingMode is always sent empty because it has no %s.
	 */
	String DETAILS_SEARCH_PART = "&numberOfPreviousOwners=%s&exportField=%s&vatable=%s&damageUnrepaired=%s"
			+ "&doorCount=%s&emissionClass=%s&emissionsSticker=%s&sellerType=%s"
			+ "&creationTime_from=%s&gearbox=%s&climatisation=%s&exteriorColor=%s"
			+ "&usageType=%s&feature=%s&numSeats_from=%s&numSeats_to=%s"
			+ "&condition=%s&drivingMode=";

	/*
	 * Vehicle Details
	 */
	String DETAILS = "/search/%s/" + TYPE + "/%s/auto?i18n=true&id=%s"; // id = vehicle id

	/*
	 * Vehicle Details
	 */
	String DETAILS_PDF = "/search/%s/" + TYPE + "/%s/pdf/auto?i18n=true&id=%s"; // id = vehicle id

	/*
	 * price range
	 */
	String price = "/master/%s/" + TYPE + "/%s/price_range?i18n=true&currency=EUR";

	/*
	 * registration range
	 */
	String registration = "/master/%s/" + TYPE + "/%s/registred_range?i18n=true";

	/*
	 * available power
	 */
	String power = "/master/%s/" + TYPE + "/%s/power_range?i18n=true&";

	/*
	 * available mileage
	 */
	String mileage = "/master/%s/" + TYPE + "/%s/kilometer_range?i18n=true&";

	/*
	 * available fuel types
	 */
	String autos_fuel = "/master/%s/" + TYPE + "/%s/fuel_type?i18n=true&";

	/*
	 * available countries
	 */
	String countries = "/master/%s/" + TYPE + "/%s/countries?i18n=true&";

	/*
	 * available radiuses
	 */
	String radius = "/master/%s/" + TYPE + "/%s/radius?i18n=true&zip=%s";

	/*
	 * motorcycle_cubic
	 */
	String motorcycle_cubic = "/master/%s/" + TYPE + "/%s/cubic_capacity_mobile?i18n=true";

	/* seller list */
	String SELLER_LIST = "/search/%s/" + TYPE + "/%s/autos?i18n=true&"
			+ "customerId=%s&company=%s&page=%s";

	/*
	 * seller info
	 */
	String info = "/info/all/" + TYPE + "/%s/company?i18n=true";

	/*
	 * seller customerSupport
	 */
	String customer_support = "/info/all/" + TYPE + "/%s/customerSupport?i18n=true";

	/*
	 * seller imprint
	 */
	String imprint = "/info/all/" + TYPE + "/%s/imprint?i18n=true";

	/**
	 * The first path segment is fixed, so this template takes only one argument.
	 */
	String SORT = "/master/autos/" + TYPE + "/%s/sortFields?i18n=true";

	/**
	 * Takes six arguments, ending with page_size.
	 */
	String list = "/search/%s/" + TYPE + "/%s/list?i18n=true&"
			+ "search_type=%s&sort_field=%s&sort_order=%s&"
			+ "page_size=%s";

	/**
	 * Repeats SEARCH_FIELDS without its three sort parameters, giving 2 + 19 + 17 = 38 arguments.
	 */
	String digest = "/search/%s/" + TYPE + "/%s/digest?i18n=true&"
			+ "search_type=%s&make=%s&model=%s&modelDescription=%s"
			+ "&price_from=%s&price_to=%s" + "&year_from=%s&year_to=%s"
			+ "&kw_from=%s&kw_to=%s" + "&km_from=%s&km_to=%s"
			+ "&ambitCountry=%s&zipcode=%s&zipcodeRadius=%s"
			+ "&cubic_from=%s&cubic_to=%s" + "&id=%s&fuel=%s" + DETAILS_SEARCH_PART;

	/**
	 * 2 + 21 + 17 + 2 = 42 arguments, ending with page and offset.
	 */
	String AUTO_SELECT = "/search/%s/" + TYPE + "/%s/auto_select?i18n=true&"
			+ SEARCH_FIELDS
			+ DETAILS_SEARCH_PART + "&page=%s&offset=%s";

	/**
	 * Takes six arguments: the two path slots, then customerId, company, page and offset.
	 */
	String AUTO_SELECT_SELLER = "/search/%s/" + TYPE + "/%s/auto_select?i18n=true&"
			+ "customerId=%s&company=%s&page=%s&offset=%s";

	/**
	 * Like the other master lookups, each of these takes only the two path arguments.
	 */
	String NO_OWNERS = "/master/%s/" + TYPE + "/%s/no_owners?i18n=true";
	String VAT = "/master/%s/" + TYPE + "/%s/vat?i18n=true";
	String GEARBOX = "/master/%s/" + TYPE + "/%s/gearbox?i18n=true";
	String DAMAGED_OPTIONS = "/master/%s/" + TYPE + "/%s/damaged_options?i18n=true";
	String CLIMATE_CONTROL = "/master/%s/" + TYPE + "/%s/climate_control?i18n=true";
	String NUMBER_SEATS = "/master/%s/" + TYPE + "/%s/no_of_seats?i18n=true";
	String DOOR_COUNT = "/master/%s/" + TYPE + "/%s/door_count?i18n=true";
	String FEATURES = "/master/%s/" + TYPE + "/%s/features?i18n=true";
	String EXTERIOR_COLOUR = "/master/%s/" + TYPE + "/%s/exterior_colour?i18n=true";
	String EMISSION_CLASS = "/master/%s/" + TYPE + "/%s/emission_class?i18n=true";
	String EMISSION_STICKER = "/master/%s/" + TYPE + "/%s/emission_sticker?i18n=true";
	String VENDORS = "/master/%s/" + TYPE + "/%s/vendors?i18n=true";
	String ADD_ONLINE = "/master/%s/" + TYPE + "/%s/add_online_since?i18n=true";
	String SUBCATEGORY = "/master/%s/" + TYPE + "/%s/subcategory?i18n=true";
	String EXTERIOR_FEATURES = "/master/%s/" + TYPE + "/%s/exterior_features?i18n=true";
	String SECURITY_TYPE = "/master/%s/" + TYPE + "/%s/security_type?i18n=true";
	String SPECIAL_VEHICLES = "/master/%s/" + TYPE + "/%s/special_vehicles?i18n=true";
	String SPORTS = "/master/%s/" + TYPE + "/%s/sport_features?i18n=true";

}
