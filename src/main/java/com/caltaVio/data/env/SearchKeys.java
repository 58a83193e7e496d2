/*
 * Holds string constants naming selected search settings. Most filters have a key name and a
 * displayed name, and range filters have four, a key and displayed pair for each of from and to.
 * Every name ending in PERFIX, PREFIX or PREFRIX has a value ending in an underscore. Four arrays
 * group the single-choice and multiple-choice detail names, with key and displayed entries lined
 * up by index.
 */
package com.caltaVio.data.env;

public final class SearchKeys {
    /**
     * Company and customer id each have a single name with no key or displayed split.
     */
    public static final String SELECTED_COMPANY_PERFIX = "selected_company_";
    public static final String SELECTED_CUSTOMERID_PERFIX = "selected_customerId_";

    public static final String SELECTED_SEARCH_ID_PERFIX = "selected_search_id_";

    /**
     * Price range: the from side has a key and a displayed name, and the to side mirrors it. The
     * same four-name layout repeats for reg, mileage, power and cubic.
     */
    public static final String SELECTED_FROM_KEY_PRICE_PERFIX = "selected_from_key_price_";
    public static final String SELECTED_FROM_DISPLAYED_PRICE_PERFIX = "selected_from_displayed_price_";

    public static final String SELECTED_TO_KEY_PRICE_PERFIX = "selected_to_key_price_";
    public static final String SELECTED_TO_DISPLAYED_PRICE_PERFIX = "selected_to_displayed_price_";

    public static final String SELECTED_FROM_KEY_REG_PERFIX = "selected_from_key_reg_";
    public static final String SELECTED_FROM_DISPLAYED_REG_PERFIX = "selected_from_displayed_reg_";

    public static final String SELECTED_TO_KEY_REG_PERFIX = "selected_to_key_reg_";
    public static final String SELECTED_TO_DISPLAYED_REG_PERFIX = "selected_to_displayed_reg_";

    public static final String SELECTED_FROM_KEY_MILEAGE_PERFIX = "selected_from_key_mileage_";
    public static final String SELECTED_FROM_DISPLAYED_MILEAGE_PERFIX = "selected_from_displayed_mileage_";

    public static final String SELECTED_TO_KEY_MILEAGE_PERFIX = "selected_to_key_mileage_";
    public static final String SELECTED_TO_DISPLAYED_MILEAGE_PERFIX = "selected_to_displayed_mileage_";

    public static final String SELECTED_FROM_KEY_POWER_PERFIX = "selected_from_key_power_";
    public static final String SELECTED_FROM_DISPLAYED_POWER_PERFIX = "selected_from_displayed_power_";

    public static final String SELECTED_TO_KEY_POWER_PERFIX = "selected_to_key_power_";
    public static final String SELECTED_TO_DISPLAYED_POWER_PERFIX = "selected_to_displayed_power_";

    /**
     * These constant names use PREFIX rather than PERFIX, so they must be written exactly as
     * declared.
     */
    public static final String SELECTED_FROM_KEY_CUBIC_PREFIX = "selected_from_key_cubic_";
    public static final String SELECTED_FROM_DISPLAYED_CUBIC_PREFIX = "selected_from_displayed_cubic_";

    public static final String SELECTED_TO_KEY_CUBIC_PREFIX = "selected_to_key_cubic_";
    public static final String SELECTED_TO_DISPLAYED_CUBIC_PREFIX = "selected_to_displayed_cubic_";

    /**
     * Single-choice details start here, each a key and displayed pair; no owners is index 0 in
     * both single_details arrays.
     */
    public static final String SELECTED_NO_OWNERS_KEY_PREFRIX = "selected_no_owners_key_";
    public static final String SELECTED_NO_OWNERS_DISPLAYED_PERFIX = "selected_no_owners_displayed_";

    public static final String SELECTED_CONDITION_KEY_PREFRIX = "selected_condition_key_";
    public static final String SELECTED_CONDITION_DISPLAYED_PERFIX = "selected_condition_displayed_";

    /**
     * Index 1 in both single_details arrays; the value keeps a capital F.
     */
    public static final String SELECTED_EXPORTFIELD_KEY_PREFRIX = "selected_exportField_key_";
    public static final String SELECTED_EXPORTFIELD_DISPLAYED_PERFIX = "selected_exportField_displayed_";

    public static final String SELECTED_VAT_KEY_PREFRIX = "selected_vat_key_";
    public static final String SELECTED_VAT_DISPLAYED_PERFIX = "selected_vat_displayed_";

    /**
     * Radius has a key and displayed pair but is in none of the arrays.
     */
    public static final String SELECTED_RADIUS_KEY_PREFRIX = "selected_radius_key_";
    public static final String SELECTED_RADIUS_DISPLAYED_PERFIX = "selected_radius_displayed_";

    public static final String SELECTED_ZIP_PREFRIX = "selected_zip_";

    /**
     * Coordinates use two separate names rather than a key and displayed pair.
     */
    public static final String SELECTED_LATITUDE_PERFIX = "selected_latitude_";
    public static final String SELECTED_LONGITUDE_PERFIX = "selected_longitude_";

    /**
     * City has a single name, while country has a key and a displayed name.
     */
    public static final String SELECTED_CITY_PERFIX          = "selected_city_";
    public static final String SELECTED_COUNTRY_KEY_PREFRIX  = "selected_country_key_";
    public static final String SELECTED_COUNTRY_DISPLAYED_PERFIX  = "selected_country_displayed_";

    /**
     * Gearbox, climate control, exterior colour and subcategory pairs appear in that order in the
     * multiple_details arrays.
     */
    public static final String SELECTED_GEARBOX_KEY_PREFRIX = "selected_gearbox_key_";
    public static final String SELECTED_GEARBOX_DISPLAYED_PERFIX = "selected_gearbox_displayed_";

    public static final String SELECTED_CLIMATE_CONTROL_KEY_PREFRIX = "selected_climate_control_key_";
    public static final String SELECTED_CLIMATE_CONTROL_DISPLAYED_PERFIX = "selected_climate_control_displayed_";

    public static final String SELECTED_EXTERIOR_COLOUR_KEY_PREFRIX = "selected_exterior_colour_key_";
    public static final String SELECTED_EXTERIOR_COLOUR_DISPLAYED_PERFIX = "selected_exterior_colour_displayed_";

    public static final String SELECTED_SUBCATEGORY_KEY_PREFRIX = "selected_subcategory_key_";
    public static final String SELECTED_SUBCATEGORY_DISPLAYED_PERFIX = "selected_subcategory_displayed_";

    /**
     * Sort uses three names, for order, field and position, none split into key and displayed.
     */
    public static final String SELECTED_SORT_ORDER_PERFIX = "selected_sort_order_";
    public static final String SELECTED_SORT_FIELD_PERFIX = "selected_sort_field_";
    public static final String SELECTED_SORT_POSITION_PERFIX = "selected_sort_position_";

    /**
     * Fuel adds an ids name beside its key and displayed names.
     */
    public static final String SELECTED_SEARCH_FUEL_KEY_PERFIX = "selected_search_fuel_key_";
    public static final String SELECTED_SEARCH_FUEL_IDS_PERFIX = "selected_search_fuel_ids_";
    public static final String SELECTED_SEARCH_FUEL_DISPLAYED_PERFIX = "selected_search_fuel_displayed_";

    /**
     * The displayed value spells doorCount with a capital C while the key value is lower case.
     * These key and displayed names fill indexes 3 to 8 of the single_details arrays, with door
     * count after damaged options there.
     */
    public static final String SELECTED_DOORCOUNT_KEY_PREFRIX          = "selected_doorcount_key_";
    public static final String SELECTED_DOORCOUNT_DISPLAYED_PERFIX     = "selected_doorCount_displayed_";
    public static final String SELECTED_DAMAGED_OPTIONS_KEY_PREFRIX    = "selected_damaged_options_key_";
    public static final String SELECTED_DAMAGED_OPTIONS_DISPLAYED_PERFIX= "selected_damaged_options_displayed_";
    public static final String SELECTED_EMISSION_CLASS_KEY_PREFRIX     = "selected_emission_class_key_";
    public static final String SELECTED_EMISSION_CLASS_DISPLAYED_PERFIX= "selected_emission_class_displayed_";
    public static final String SELECTED_EMISSION_STICKER_KEY_PREFRIX   = "selected_emission_sticker_key_";
    public static final String SELECTED_EMISSION_STICKER_DISPLAYED_PERFIX= "selected_emission_sticker_displayed_";
    public static final String SELECTED_VENDORS_KEY_PREFRIX            = "selected_vendors_key_";
    public static final String SELECTED_VENDORS_DISPLAYED_PERFIX       = "selected_vendors_displayed_";
    public static final String SELECTED_ADD_ONLINE_KEY_PREFRIX         = "selected_add_online_key_";
    public static final String SELECTED_ADD_ONLINE_DISPLAYED_PERFIX    = "selected_add_online_displayed_";

    /**
     * Nine key names whose order matches single_details_displayed entry for entry, so index i
     * names the same detail in both; a new detail must go into both at the same position.
     */
    public static final String[] single_details_keys = {SELECTED_NO_OWNERS_KEY_PREFRIX, SELECTED_EXPORTFIELD_KEY_PREFRIX, SELECTED_VAT_KEY_PREFRIX,
            SELECTED_DAMAGED_OPTIONS_KEY_PREFRIX, SELECTED_DOORCOUNT_KEY_PREFRIX, SELECTED_EMISSION_CLASS_KEY_PREFRIX,
            SELECTED_EMISSION_STICKER_KEY_PREFRIX, SELECTED_VENDORS_KEY_PREFRIX, SELECTED_ADD_ONLINE_KEY_PREFRIX};

    /**
     * Aligned with single_details_keys; for example index 4 is door count in both.
     */
    public static final String[] single_details_displayed = {SELECTED_NO_OWNERS_DISPLAYED_PERFIX, SELECTED_EXPORTFIELD_DISPLAYED_PERFIX,
            SELECTED_VAT_DISPLAYED_PERFIX, SELECTED_DAMAGED_OPTIONS_DISPLAYED_PERFIX, SELECTED_DOORCOUNT_DISPLAYED_PERFIX,
            SELECTED_EMISSION_CLASS_DISPLAYED_PERFIX, SELECTED_EMISSION_STICKER_DISPLAYED_PERFIX, SELECTED_VENDORS_DISPLAYED_PERFIX,
            SELECTED_ADD_ONLINE_DISPLAYED_PERFIX};

    /**
     * Four key names: gearbox, climate control, exterior colour, subcategory.
     */
    public static final String[] multiple_details_keys = {SELECTED_GEARBOX_KEY_PREFRIX, SELECTED_CLIMATE_CONTROL_KEY_PREFRIX,
            SELECTED_EXTERIOR_COLOUR_KEY_PREFRIX, SELECTED_SUBCATEGORY_KEY_PREFRIX};

    /**
     * Aligned with multiple_details_keys, so index 2 gives the exterior colour displayed name.
     */
    public static final String[] multiple_details_displayed = {SELECTED_GEARBOX_DISPLAYED_PERFIX, SELECTED_CLIMATE_CONTROL_DISPLAYED_PERFIX,
            SELECTED_EXTERIOR_COLOUR_DISPLAYED_PERFIX, SELECTED_SUBCATEGORY_DISPLAYED_PERFIX};
    /**
     * Seat count is a from and to range like price but is in none of the arrays; values keep the
     * capital S.
     */
    public static final String SELECTED_NUMSEATS_FROM_KEY_PREFRIX = "selected_numSeats_from_key_";
    public static final String SELECTED_NUMSEATS_FROM_DISPLAYED_PERFIX = "selected_numSeats_from_displayed_";
    public static final String SELECTED_NUMSEATS_TO_KEY_PREFRIX = "selected_numSeats_to_key_";
    public static final String SELECTED_NUMSEATS_TO_DISPLAYED_PERFIX = "selected_numSeats_to_displayed_";


    /*
      current tab selection
     */
    public static final String SELECTED_ACTIVE_TAB  = "active_tab";
    /**
     * Unlike the prefixes, this value and the active tab value have no selected word and no
     * trailing underscore.
     */
    public static final String SELECTED_ACTIVE_LANG = "active_lang";

    /**
     * Make has three names: an index, a key and a displayed value; model below follows the same
     * layout.
     */
    public static final String SELECTED_MAKE_INDEX_PERFIX   = "selected_make_index_";
    public static final String SELECTED_MAKE_KEY_PERFIX     = "selected_make_key_";
    public static final String SELECTED_MAKE_DISPLAYED_PERFIX = "selected_make_displayed_";

    public static final String SELECTED_MODEL_INDEX_PREFIX  = "selected_model_index_";
    public static final String SELECTED_MODEL_KEY_PREFRIX  = "selected_model_key_";
    public static final String SELECTED_MODEL_DISPLAYED_PERFIX  = "selected_model_displayed_";

    /**
     * Variant has one name, and its value keeps a capital V.
     */
    public static final String SELECTED_VARIANT_PERFIX  = "selected_Variant_";
}
