/*
 * Stand-in for the app's JSON backend, which isn't here: part of the small local server in
 * package backend (see Backend). Not app code.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The rules of the stand-in backend over its data file (backend/data.json): master lists,
 * search (filter, sort, page, count, digest), the vehicle as the app reads it, the tax
 * computations, the texts and the sign-in. Every answer is a fresh Map built from the data.
 */
@SuppressWarnings("unchecked")
final class Catalog {

	/** Login and alternative-tax answer codes (the app only tells "0" from the rest). */
	static final String LOGIN_OK = "0";
	static final String LOGIN_WRONG = "1";
	static final String LOGIN_MISSING = "2";
	static final String ALTERNATIVE_CANNOT = "3";
	static final String ALTERNATIVE_NOT_UPGRADED = "4";

	private static final String[] TAX_KEYS = { "error", "priceTax", "priceTax_format", "weight_taxes_num", "kw_taxes",
			"weight_taxes", "additional_taxes", "co2_taxes", "ccm_taxes", "nox_taxes_format", "pcs_taxes",
			"year_deduction_rate", "taxi_msg", "re_registration_msg", "no_firstRegDate_msg", "price_from_to" };

	private final Map<String, Object> data;
	private final Map<String, Map<String, Object>> vehicles = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> sellers = new HashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> makes = new LinkedHashMap<String, Map<String, Object>>();
	private final Map<String, Map<String, Object>> postalCodes = new HashMap<String, Map<String, Object>>();
	private final String defaultLang;
	private final Map<String, Object> langAliases;

	Catalog(Map<String, Object> data) {
		this.data = data;
		for (Object o : list(data, "vehicles")) {
			Map<String, Object> v = (Map<String, Object>) o;
			vehicles.put(str(v, "id"), v);
		}
		for (Object o : list(data, "sellers")) {
			Map<String, Object> s = (Map<String, Object>) o;
			sellers.put(str(s, "id"), s);
		}
		for (Object o : list(data, "makes")) {
			Map<String, Object> m = (Map<String, Object>) o;
			makes.put(str(m, "key"), m);
		}
		for (Object o : list(data, "postalCodes")) {
			Map<String, Object> p = (Map<String, Object>) o;
			postalCodes.put(str(p, "zip"), p);
		}
		Map<String, Object> languages = map(data, "languages");
		defaultLang = str(languages, "default");
		langAliases = map(languages, "aliases");
		for (Map<String, Object> v : vehicles.values()) {
			if (!sellers.containsKey(str(v, "seller")))
				throw new IllegalArgumentException("vehicle " + str(v, "id") + ": unknown seller " + str(v, "seller"));
			if (!makes.containsKey(str(v, "make")))
				throw new IllegalArgumentException("vehicle " + str(v, "id") + ": unknown make " + str(v, "make"));
			for (Object colour : list(v, "images"))
				if (!list(data, "imageColours").contains(colour))
					throw new IllegalArgumentException("vehicle " + str(v, "id") + ": no picture img/" + colour + "_small.png");
		}
	}

	// =============================================================== small helpers

	static String str(Map<String, Object> m, String key) {
		Object v = m == null ? null : m.get(key);
		return v == null ? "" : v.toString();
	}

	static Double num(Map<String, Object> m, String key) {
		Object v = m == null ? null : m.get(key);
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		if (v instanceof String)
			return parseNumber((String) v);
		return null;
	}

	static Double parseNumber(String s) {
		if (s == null)
			return null;
		s = s.trim().replace(" ", "").replace("\u00a0", "");
		if (s.isEmpty())
			return null;
		try {
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static boolean bool(Map<String, Object> m, String key) {
		Object v = m == null ? null : m.get(key);
		return v instanceof Boolean ? (Boolean) v : "true".equals(v);
	}

	static List<Object> list(Map<String, Object> m, String key) {
		Object v = m == null ? null : m.get(key);
		return v instanceof List ? (List<Object>) v : new ArrayList<Object>();
	}

	static Map<String, Object> map(Map<String, Object> m, String key) {
		Object v = m == null ? null : m.get(key);
		return v instanceof Map ? (Map<String, Object>) v : null;
	}

	static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	/** Splits a comma list; empty parts (a trailing comma) are dropped. */
	static List<String> commaList(String value) {
		List<String> out = new ArrayList<String>();
		if (value == null)
			return out;
		for (String part : value.split(","))
			if (!part.trim().isEmpty())
				out.add(part.trim());
		return out;
	}

	/** 1234567 gives "1 234 567". */
	static String group(long n) {
		String digits = Long.toString(Math.abs(n));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digits.length(); i++) {
			if (i > 0 && (digits.length() - i) % 3 == 0)
				sb.append(' ');
			sb.append(digits.charAt(i));
		}
		return (n < 0 ? "-" : "") + sb;
	}

	String money(double amount) {
		return str(data, "currencySymbol") + " " + group(Math.round(amount));
	}

	/** 7.0 gives "7", 7.10 gives "7.1". */
	static String plain(double d) {
		if (d == Math.rint(d))
			return Long.toString((long) d);
		return java.math.BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}

	static String kwText(double kw) {
		long k = Math.round(kw);
		return k + " KW (" + Math.round(k * 1.36) + " HK)";
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	String lang(String lang) {
		if (lang == null || lang.isEmpty())
			return defaultLang;
		Object alias = langAliases == null ? null : langAliases.get(lang);
		return alias != null ? alias.toString() : lang;
	}

	/** A text of the data file: a plain string, or an object with one entry per language. */
	String text(Object value, String lang) {
		if (value instanceof Map) {
			Map<String, Object> m = (Map<String, Object>) value;
			Object t = m.get(lang(lang));
			if (t == null)
				t = m.get(defaultLang);
			if (t == null && !m.isEmpty())
				t = m.values().iterator().next();
			return t == null ? "" : t.toString();
		}
		return value == null ? "" : value.toString();
	}

	String texts(String lang, String... path) {
		Object node = map(data, "texts");
		for (String p : path)
			node = node instanceof Map ? ((Map<String, Object>) node).get(p) : null;
		return text(node, lang);
	}

	boolean knownTab(String tab) {
		return map(data, "tabs").containsKey(tab);
	}

	boolean knownType(String type) {
		return list(data, "appTypes").contains(type);
	}

	// =============================================================== master lists

	/** The fields of a master list for a tab, with the texts of lang; null when the tab lacks it. */
	List<Object> fields(String listName, String tab, String lang) {
		Map<String, Object> lists = map(data, "lists");
		if (!lists.containsKey(listName))
			return null;
		Object forTab = ((Map<String, Object>) lists.get(listName)).get(tab);
		if (!(forTab instanceof List))
			return null;
		List<Object> out = new ArrayList<Object>();
		for (Object o : (List<Object>) forTab) {
			Map<String, Object> f = (Map<String, Object>) o;
			out.add(obj("key", str(f, "key"), "displayed", text(f.get("displayed"), lang)));
		}
		return out;
	}

	boolean hasList(String listName) {
		return map(data, "lists").containsKey(listName);
	}

	boolean hasRange(String rangeName) {
		return map(data, "ranges").containsKey(rangeName);
	}

	/** The displayed text of a key of a master list ("" when unknown). */
	String display(String listName, String tab, String key, String lang) {
		if (key == null || key.isEmpty())
			return "";
		List<Object> fields = fields(listName, tab, lang);
		if (fields != null)
			for (Object o : fields)
				if (key.equals(str((Map<String, Object>) o, "key")))
					return str((Map<String, Object>) o, "displayed");
		return "";
	}

	/** Makes of a tab: the popular ones first, then all of them by displayed name. */
	Map<String, Object> makesAnswer(String tab, String lang) {
		List<Object> fields = new ArrayList<Object>();
		for (Object key : list(map(data, "popularMakes"), tab)) {
			Map<String, Object> m = makes.get(key.toString());
			if (m != null && map(m, "models").containsKey(tab))
				fields.add(obj("key", str(m, "key"), "displayed", text(m.get("displayed"), lang)));
		}
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : makes.values())
			if (map(m, "models").containsKey(tab))
				all.add(obj("key", str(m, "key"), "displayed", text(m.get("displayed"), lang)));
		final java.text.Collator collator = java.text.Collator.getInstance(Locale.ENGLISH);
		Collections.sort(all, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return collator.compare(str(a, "displayed"), str(b, "displayed"));
			}
		});
		fields.addAll(all);
		return obj("fields", fields);
	}

	Map<String, Object> modelsAnswer(String tab, String make, String lang) {
		List<Object> fields = new ArrayList<Object>();
		Map<String, Object> m = makes.get(make);
		if (m != null) {
			for (Object o : list(map(m, "models"), tab)) {
				Map<String, Object> model = (Map<String, Object>) o;
				Map<String, Object> field = obj("key", str(model, "key"), "displayed", text(model.get("displayed"), lang));
				if (model.containsKey("subgroups")) {
					List<Object> subs = new ArrayList<Object>();
					for (Object s : list(model, "subgroups"))
						subs.add(obj("key", str((Map<String, Object>) s, "key"), "displayed",
								text(((Map<String, Object>) s).get("displayed"), lang)));
					field.put("subgroups", subs);
				}
				fields.add(field);
			}
		}
		return obj("fields", fields);
	}

	/** {"from":{"fields"},"to":{"fields"}}, both null when the tab lacks the range. */
	Map<String, Object> rangeAnswer(String rangeName, String tab, String lang) {
		Map<String, Object> range = map(map(data, "ranges"), rangeName);
		Object values = range.get(tab);
		if (!(values instanceof List))
			return obj("from", null, "to", null);
		String format = str(range, "format");
		List<Object> fields = new ArrayList<Object>();
		for (Object o : (List<Object>) values) {
			double v = ((Number) o).doubleValue();
			String displayed;
			if ("price".equals(format))
				displayed = money(v);
			else if ("km".equals(format))
				displayed = group(Math.round(v));
			else if ("power".equals(format))
				displayed = Math.round(v) + " (" + Math.round(v * 1.36) + ")";
			else
				displayed = plain(v);
			fields.add(obj("key", plain(v), "displayed", displayed));
		}
		return obj("from", obj("fields", fields), "to", obj("fields", new ArrayList<Object>(fields)));
	}

	Map<String, Object> radiusAnswer(String zip, String lang) {
		List<Object> fields = new ArrayList<Object>();
		Map<String, Object> place = postalCodes.get(zip == null ? "" : zip.trim());
		Map<String, Object> answer = obj("fields", fields);
		if (place != null) {
			for (Object r : list(data, "radii"))
				fields.add(obj("key", plain(((Number) r).doubleValue()), "displayed", plain(((Number) r).doubleValue()) + " km"));
			answer.put("zipcode", str(place, "zip"));
			answer.put("city", str(place, "city"));
			answer.put("latitude", place.get("latitude"));
			answer.put("longitude", place.get("longitude"));
		}
		return answer;
	}

	Map<String, Object> sortAnswer(String lang) {
		Map<String, Object> sort = map(data, "sortFields");
		List<Object> fields = new ArrayList<Object>();
		for (Object o : list(sort, "fields"))
			fields.add(obj("key", str((Map<String, Object>) o, "key"), "displayed", text(((Map<String, Object>) o).get("displayed"), lang)));
		return obj("fields", fields, "defaultSelectedKey", str(sort, "defaultSelectedKey"));
	}

	// =============================================================== vehicles as the app reads them

	Map<String, Object> vehicle(String id) {
		return id == null ? null : vehicles.get(id.trim());
	}

	Map<String, Object> seller(Map<String, Object> v) {
		return sellers.get(str(v, "seller"));
	}

	/** The model entry (or subgroup) of a vehicle, and the key of its group. */
	private Map<String, Object> modelEntry(Map<String, Object> v, String[] groupKey) {
		Map<String, Object> m = makes.get(str(v, "make"));
		String model = str(v, "model");
		for (Object o : list(map(m, "models"), str(v, "tab"))) {
			Map<String, Object> entry = (Map<String, Object>) o;
			if (model.equals(str(entry, "key"))) {
				if (groupKey != null)
					groupKey[0] = model;
				return entry;
			}
			for (Object s : list(entry, "subgroups"))
				if (model.equals(str((Map<String, Object>) s, "key"))) {
					if (groupKey != null)
						groupKey[0] = str(entry, "key");
					return (Map<String, Object>) s;
				}
		}
		if (groupKey != null)
			groupKey[0] = model;
		return null;
	}

	String modelGroup(Map<String, Object> v) {
		String[] g = new String[1];
		modelEntry(v, g);
		return g[0];
	}

	String makeDisplay(Map<String, Object> v, String lang) {
		return text(makes.get(str(v, "make")).get("displayed"), lang);
	}

	String modelDisplay(Map<String, Object> v, String lang) {
		Map<String, Object> entry = modelEntry(v, null);
		return entry == null ? str(v, "model") : text(entry.get("displayed"), lang);
	}

	static String regDate(Map<String, Object> v) {
		String d = str(v, "firstRegDate");
		if (d.length() < 7)
			return "";
		return d.substring(5, 7) + "/" + d.substring(0, 4);
	}

	private static String numText(Map<String, Object> m, String key, boolean zeroIsEmpty) {
		Double d = num(m, key);
		if (d == null || (zeroIsEmpty && d == 0))
			return "";
		return plain(d);
	}

	/** A fuel consumption with one decimal ("9.0"); "" when unknown or 0. */
	private static String consumptionText(Map<String, Object> m, String key) {
		Double d = num(m, key);
		return d == null || d == 0 ? "" : String.format(Locale.ROOT, "%.1f", d);
	}

	String imageUrl(String baseUrl, String colour, boolean large) {
		return baseUrl + "/img/" + colour + (large ? "_large" : "_small") + ".png";
	}

	/** The whole vehicle, with every key that the listing, the details page and the tax read. */
	Map<String, Object> vehicleJson(Map<String, Object> v, String lang, String baseUrl) {
		String tab = str(v, "tab");
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("id", str(v, "id"));
		out.put("tab", tab);
		out.put("searchType", str(map(data, "tabs"), tab));
		out.put("make", str(v, "make"));
		out.put("model", str(v, "model"));
		out.put("makeDisplay", makeDisplay(v, lang));
		out.put("modelDisplay", modelDisplay(v, lang));
		out.put("typeA", str(v, "typeA"));
		Double price = num(v, "price");
		out.put("price", price == null ? texts(lang, "priceOnRequest") : money(price));
		out.put("priceValue", price == null ? null : Math.round(price));
		Double oldPrice = num(v, "oldPrice");
		out.put("oldPrice", oldPrice == null ? "" : money(oldPrice));
		out.put("vatable", bool(v, "vatable"));
		out.put("condition", str(v, "condition"));
		out.put("construction", display("subcategory", tab, str(v, "category"), lang));
		Double kw = num(v, "kw");
		out.put("kw", kw == null ? "" : kwText(kw));
		out.put("gearbox", display("gearbox", tab, str(v, "gearbox"), lang));
		out.put("firstRegDate", regDate(v));
		Double km = num(v, "km");
		out.put("km", km == null ? "" : group(Math.round(km)));
		out.put("color", display("exterior_colour", tab, str(v, "color"), lang));
		out.put("fuel", display("fuel_type", tab, str(v, "fuel"), lang));
		Map<String, Object> consumption = map(v, "consumption");
		out.put("fuelConsumptionCombined", consumptionText(consumption, "combined"));
		out.put("fuelConsumptionInner", consumptionText(consumption, "inner"));
		out.put("fuelConsumptionOuter", consumptionText(consumption, "outer"));
		out.put("co2", numText(v, "co2", false));
		out.put("energyEfficiencyClass", str(v, "energyEfficiencyClass"));
		Double ccm = num(v, "ccm");
		out.put("cubicCapacity", ccm == null ? "" : group(Math.round(ccm)) + " ccm");
		Double weight = num(v, "weight");
		out.put("weight", weight == null ? "" : group(Math.round(weight)) + " kg");
		out.put("numSeats", numText(v, "seats", false));
		out.put("doorCount", display("door_count", tab, str(v, "doorCount"), lang));
		out.put("numberOfPreviousOwners", numText(v, "owners", false));
		out.put("climatisation", display("climate_control", tab, str(v, "climatisation"), lang));
		out.put("emissionClass", display("emission_class", tab, str(v, "emissionClass"), lang));
		out.put("emissionSticker", display("emission_sticker", tab, str(v, "emissionSticker"), lang));
		if (v.containsKey("isAlterTaxi"))
			out.put("isAlterTaxi", bool(v, "isAlterTaxi"));
		out.put("priceDetails", priceDetails(v, lang));
		out.put("features_types", featureTypes(v, lang));
		out.put("description_translate", text(v.get("description"), lang));
		List<Object> images = new ArrayList<Object>();
		for (Object colour : list(v, "images"))
			images.add(obj("s", imageUrl(baseUrl, colour.toString(), false), "m", imageUrl(baseUrl, colour.toString(), false), "xl",
					imageUrl(baseUrl, colour.toString(), true)));
		out.put("images", images);
		out.put("seller", sellerJson(seller(v)));
		return out;
	}

	private List<Object> priceDetails(Map<String, Object> v, String lang) {
		List<Object> details = new ArrayList<Object>();
		Double price = num(v, "price");
		if (price == null)
			return details;
		details.add(obj("key", texts(lang, "priceDetails", "price"), "displayed", money(price)));
		Double oldPrice = num(v, "oldPrice");
		if (oldPrice != null)
			details.add(obj("key", texts(lang, "priceDetails", "oldPrice"), "displayed", money(oldPrice)));
		if (bool(v, "vatable")) {
			double rate = num(map(data, "tax"), "vatRate");
			details.add(obj("key", texts(lang, "priceDetails", "priceExVat"), "displayed", money(price / (1 + rate))));
			details.add(obj("key", texts(lang, "priceDetails", "vatIncluded"), "displayed", money(price - price / (1 + rate))));
		} else {
			details.add(obj("key", texts(lang, "priceDetails", "vatNotDeductible"), "displayed", money(price)));
		}
		return details;
	}

	/** The vehicle's features grouped by the master list they come from; null when it has none. */
	private Map<String, Object> featureTypes(Map<String, Object> v, String lang) {
		List<Object> features = list(v, "features");
		if (features.isEmpty())
			return null;
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		for (Object listName : list(data, "featureLists")) {
			List<Object> fields = fields(listName.toString(), str(v, "tab"), lang);
			if (fields == null)
				continue;
			List<Object> names = new ArrayList<Object>();
			for (Object f : fields)
				if (features.contains(str((Map<String, Object>) f, "key")))
					names.add(str((Map<String, Object>) f, "displayed"));
			if (!names.isEmpty())
				out.put(texts(lang, "featureSections", listName.toString()), names);
		}
		return out;
	}

	private Map<String, Object> sellerJson(Map<String, Object> s) {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		out.put("id", str(s, "id"));
		out.put("companyName", str(s, "companyName"));
		out.put("type", str(s, "type"));
		Map<String, Object> address = map(s, "address");
		out.put("address", obj("street", str(address, "street"), "zipcode", str(address, "zipcode"), "city", str(address, "city")));
		out.put("country", str(s, "country"));
		out.put("homepage", str(s, "homepage"));
		out.put("phone", new ArrayList<Object>(list(s, "phone")));
		out.put("mobile", new ArrayList<Object>(list(s, "mobile")));
		out.put("email", str(s, "email"));
		Object persons = s.get("contactPersons");
		if (persons instanceof List) {
			List<Object> copy = new ArrayList<Object>();
			for (Object p : (List<Object>) persons)
				copy.add(obj("name", str((Map<String, Object>) p, "name"), "phone", str((Map<String, Object>) p, "phone"), "email",
						str((Map<String, Object>) p, "email")));
			out.put("contactPersons", copy);
		} else {
			out.put("contactPersons", null);
		}
		Map<String, Object> c = map(s, "coordinates");
		out.put("coordinates", c == null ? null : obj("latitude", c.get("latitude"), "longitude", c.get("longitude")));
		return out;
	}

	// =============================================================== search

	/** Query parameters: the first value of each name, and all values of repeated names. */
	static final class Query {
		final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

		String get(String name) {
			List<String> v = values.get(name);
			return v == null || v.isEmpty() ? "" : v.get(0).trim();
		}

		boolean has(String name) {
			return values.containsKey(name);
		}

		List<String> all(String name) {
			List<String> v = values.get(name);
			return v == null ? new ArrayList<String>() : v;
		}
	}

	/** The vehicles that match every search parameter present (sold ones never), sorted. */
	List<Map<String, Object>> search(Query q, String pathTab) {
		String tab = pathTab;
		String searchType = q.get("search_type");
		if (!searchType.isEmpty()) {
			tab = null;
			for (Map.Entry<String, Object> e : map(data, "tabs").entrySet())
				if (e.getValue().toString().equalsIgnoreCase(searchType))
					tab = e.getKey();
			if (tab == null)
				return new ArrayList<Map<String, Object>>();
		}
		List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> v : vehicles.values())
			if (!bool(v, "sold") && (tab == null || tab.equals(str(v, "tab"))) && matches(v, q))
				out.add(v);
		sort(out, q.get("sort_field"), q.get("sort_order"));
		return out;
	}

	private boolean matches(Map<String, Object> v, Query q) {
		Map<String, Object> s = seller(v);
		String tab = str(v, "tab");
		String make = q.get("make");
		if (!make.isEmpty() && !make.equalsIgnoreCase(str(v, "make")))
			return false;
		String model = q.get("model");
		if (!model.isEmpty() && !model.equalsIgnoreCase(str(v, "model")) && !model.equalsIgnoreCase(modelGroup(v)))
			return false;
		String description = q.get("modelDescription").toLowerCase(Locale.ROOT);
		if (!description.isEmpty()) {
			String haystack = (makeDisplay(v, defaultLang) + " " + modelDisplay(v, defaultLang) + " " + str(v, "typeA")).toLowerCase(Locale.ROOT);
			if (!haystack.contains(description))
				return false;
		}
		if (!inRange(num(v, "price"), q, "price_from", "price_to"))
			return false;
		Double year = str(v, "firstRegDate").length() >= 4 ? parseNumber(str(v, "firstRegDate").substring(0, 4)) : null;
		if (!inRange(year, q, "year_from", "year_to"))
			return false;
		if (!inRange(num(v, "kw"), q, "kw_from", "kw_to"))
			return false;
		if (!inRange(num(v, "km"), q, "km_from", "km_to"))
			return false;
		if (!inRange(num(v, "ccm"), q, "cubic_from", "cubic_to"))
			return false;
		if (!inRange(num(v, "seats"), q, "numSeats_from", "numSeats_to"))
			return false;
		String country = q.get("ambitCountry");
		if (!country.isEmpty() && !country.equalsIgnoreCase(str(s, "country")))
			return false;
		if (!nearZip(s, q.get("zipcode"), q.get("zipcodeRadius")))
			return false;
		List<String> ids = commaList(q.get("id"));
		if (!ids.isEmpty() && !ids.contains(str(v, "id")))
			return false;
		if (!inList(str(v, "fuel"), q.get("fuel")) || !inList(str(v, "gearbox"), q.get("gearbox"))
				|| !inList(str(v, "climatisation"), q.get("climatisation")) || !inList(str(v, "color"), q.get("exteriorColor"))
				|| !inList(str(v, "category"), q.get("usageType")))
			return false;
		for (String feature : commaList(q.get("feature")))
			if (!list(v, "features").contains(feature))
				return false;
		Double maxOwners = parseNumber(q.get("numberOfPreviousOwners"));
		if (maxOwners != null && (num(v, "owners") == null || num(v, "owners") > maxOwners))
			return false;
		if (!flag(v, "exportField", q.get("exportField")) || !flag(v, "vatable", q.get("vatable"))
				|| !flag(v, "damageUnrepaired", q.get("damageUnrepaired")))
			return false;
		String doors = q.get("doorCount");
		if (!doors.isEmpty() && !doors.equals(str(v, "doorCount")))
			return false;
		String emissionClass = q.get("emissionClass");
		if (!emissionClass.isEmpty()) {
			int wanted = position("emission_class", tab, emissionClass);
			int has = position("emission_class", tab, str(v, "emissionClass"));
			if (wanted < 0 || has < wanted)
				return false;
		}
		Double sticker = parseNumber(q.get("emissionsSticker"));
		if (sticker != null && (num(v, "emissionSticker") == null || num(v, "emissionSticker") < sticker))
			return false;
		String sellerType = q.get("sellerType");
		if (!sellerType.isEmpty() && !sellerType.equalsIgnoreCase(str(s, "type")))
			return false;
		Double days = parseNumber(q.get("creationTime_from"));
		if (days != null && (num(v, "onlineDays") == null || num(v, "onlineDays") > days))
			return false;
		String condition = q.get("condition");
		if (!condition.isEmpty() && !condition.equalsIgnoreCase(str(v, "condition")))
			return false;
		String customerId = q.get("customerId");
		if (!customerId.isEmpty() && !customerId.equals(str(s, "id")))
			return false;
		String company = q.get("company");
		if (!company.isEmpty() && !company.equalsIgnoreCase(str(s, "companyName")))
			return false;
		return true;
	}

	private static boolean inRange(Double value, Query q, String fromName, String toName) {
		Double from = parseNumber(q.get(fromName));
		Double to = parseNumber(q.get(toName));
		if (from == null && to == null)
			return true;
		if (value == null)
			return false;
		return (from == null || value >= from) && (to == null || value <= to);
	}

	private static boolean inList(String value, String commaList) {
		List<String> wanted = commaList(commaList);
		return wanted.isEmpty() || wanted.contains(value);
	}

	private static boolean flag(Map<String, Object> v, String key, String wanted) {
		if (wanted.isEmpty())
			return true;
		return Boolean.parseBoolean(wanted) == bool(v, key);
	}

	private int position(String listName, String tab, String key) {
		List<Object> fields = fields(listName, tab, defaultLang);
		if (fields != null)
			for (int i = 0; i < fields.size(); i++)
				if (key.equals(str((Map<String, Object>) fields.get(i), "key")))
					return i;
		return -1;
	}

	/** Without a zip code, true; with one but no radius, the seller's zip code must be it. */
	private boolean nearZip(Map<String, Object> s, String zip, String radius) {
		if (zip.isEmpty())
			return true;
		Double r = parseNumber(radius);
		if (r == null)
			return zip.equals(str(map(s, "address"), "zipcode"));
		Map<String, Object> place = postalCodes.get(zip);
		Map<String, Object> c = map(s, "coordinates");
		if (place == null || c == null)
			return false;
		return distanceKm(num(place, "latitude"), num(place, "longitude"), num(c, "latitude"), num(c, "longitude")) <= r;
	}

	/** Great-circle distance (haversine, earth radius 6371 km). */
	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private Double sortValue(Map<String, Object> v, String field) {
		if ("price".equals(field))
			return num(v, "price");
		if ("km".equals(field))
			return num(v, "km");
		if ("kw".equals(field))
			return num(v, "kw");
		if ("firstRegDate".equals(field)) {
			String d = str(v, "firstRegDate");
			return d.length() >= 7 ? parseNumber(d.substring(0, 4) + d.substring(5, 7)) : null;
		}
		if ("creationTime".equals(field)) {
			Double days = num(v, "onlineDays");
			return days == null ? null : -days;
		}
		return null;
	}

	/** Sorted by the field (the default one when empty or unknown); missing values go last. */
	void sort(List<Map<String, Object>> list, String field, String order) {
		Set<String> known = new HashSet<String>();
		for (Object o : list(map(data, "sortFields"), "fields"))
			known.add(str((Map<String, Object>) o, "key"));
		final String f = known.contains(field) ? field : str(map(data, "sortFields"), "defaultSelectedKey");
		final boolean descending = "DESCENDING".equalsIgnoreCase(order);
		Collections.sort(list, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				Double x = sortValue(a, f);
				Double y = sortValue(b, f);
				int c;
				if (x == null || y == null)
					c = x == null ? (y == null ? 0 : 1) : -1;
				else
					c = descending ? Double.compare(y, x) : Double.compare(x, y);
				return c != 0 ? c : str(a, "id").compareTo(str(b, "id"));
			}
		});
	}

	int pageSize() {
		Double size = num(data, "pageSize");
		return size == null ? 10 : size.intValue();
	}

	static int page(String value) {
		Double p = parseNumber(value);
		return p == null || p < 1 ? 1 : p.intValue();
	}

	String countFormated(int count, String lang) {
		String template = count == 1 ? texts(lang, "countFormatedOne") : "";
		if (template.isEmpty())
			template = texts(lang, "countFormated");
		return template.replace("{count}", group(count));
	}

	static String digest(List<String> sortedIds) {
		return md5(String.join(",", sortedIds));
	}

	// =============================================================== tax

	private Map<String, Object> taxShape(int error) {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		for (String key : TAX_KEYS)
			out.put(key, "");
		out.put("error", String.valueOf(error));
		return out;
	}

	private int errorCode(String name) {
		return num(map(map(data, "tax"), "errors"), name).intValue();
	}

	/** Tiered amount: each tier's rate applies to the part of value within the tier. */
	private static double tiered(List<Object> tiers, double value) {
		double total = 0;
		double lower = 0;
		for (Object o : tiers) {
			Map<String, Object> t = (Map<String, Object>) o;
			Double upTo = num(t, "upTo");
			double top = upTo == null ? Double.MAX_VALUE : upTo;
			if (value > lower)
				total += (Math.min(value, top) - lower) * num(t, "rate");
			lower = top;
			if (value <= top)
				break;
		}
		return total;
	}

	/** Reference models of the vehicle's make and model group, or of its make when none. */
	List<Map<String, Object>> referenceModels(Map<String, Object> v) {
		List<Map<String, Object>> sameModel = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> sameMake = new ArrayList<Map<String, Object>>();
		if (v == null)
			return sameModel;
		String group = modelGroup(v);
		for (Object o : list(data, "referenceModels")) {
			Map<String, Object> r = (Map<String, Object>) o;
			if (!str(r, "make").equals(str(v, "make")))
				continue;
			sameMake.add(r);
			if (str(r, "model").equals(str(v, "model")) || str(r, "model").equals(group))
				sameModel.add(r);
		}
		return sameModel.isEmpty() ? sameMake : sameModel;
	}

	Map<String, Object> referenceModel(String adacId) {
		for (Object o : list(data, "referenceModels"))
			if (str((Map<String, Object>) o, "adacID").equals(adacId))
				return (Map<String, Object>) o;
		return null;
	}

	Map<String, Object> manualListAnswer(Map<String, Object> v, String lang) {
		List<Object> items = new ArrayList<Object>();
		if (v != null && !bool(v, "sold")) {
			for (Map<String, Object> r : referenceModels(v)) {
				Map<String, Object> make = makes.get(str(r, "make"));
				String modelName = str(r, "model");
				for (Object o : list(map(make, "models"), str(v, "tab")))
					if (str((Map<String, Object>) o, "key").equals(modelName))
						modelName = text(((Map<String, Object>) o).get("displayed"), lang);
				items.add(obj("make", text(make.get("displayed"), lang), "model", modelName, "kw", numText(r, "kw", false), "weight",
						numText(r, "weight", false), "co2", numText(r, "co2", false), "version", str(r, "version"), "adacID",
						str(r, "adacID")));
			}
		}
		return obj("manual_list", items);
	}

	/** Whole years from the first registration to the data's reference date; -1 when unknown. */
	private int ageYears(Map<String, Object> v) {
		String d = str(v, "firstRegDate");
		String ref = str(data, "referenceDate");
		if (d.length() < 7 || ref.length() < 7)
			return -1;
		int months = (Integer.parseInt(ref.substring(0, 4)) - Integer.parseInt(d.substring(0, 4))) * 12
				+ Integer.parseInt(ref.substring(5, 7)) - Integer.parseInt(d.substring(5, 7));
		return Math.max(0, months / 12);
	}

	/**
	 * The tax of a vehicle: from its price, power (kwParam when given), weight, CO2 and NOx, or
	 * those of the reference model when one is given, with the rates of the data file.
	 */
	Map<String, Object> taxAnswer(Map<String, Object> v, String kwParam, Map<String, Object> ref, String lang) {
		if (v == null || bool(v, "sold"))
			return taxShape(errorCode("unknownVehicle"));
		Map<String, Object> taxData = map(data, "tax");
		String tab = str(v, "tab");
		Map<String, Object> rates = map(taxData, tab);
		Map<String, Double> input = new HashMap<String, Double>();
		input.put("price", num(v, "price"));
		Double kwGiven = parseNumber(kwParam);
		input.put("kw", kwGiven != null && kwGiven > 0 ? kwGiven : (ref != null ? num(ref, "kw") : num(v, "kw")));
		input.put("weight", ref != null ? num(ref, "weight") : num(v, "weight"));
		input.put("co2", ref != null ? num(ref, "co2") : num(v, "co2"));
		input.put("nox", ref != null ? num(ref, "nox") : num(v, "nox"));
		input.put("ccm", num(v, "ccm"));
		List<String> missing = new ArrayList<String>();
		for (Object need : list(rates, "needs"))
			if (input.get(need.toString()) == null)
				missing.add(need.toString());

		boolean partial = false;
		Map<String, Object> out;
		if (missing.contains("price")) {
			return taxShape(errorCode("cannotCompute"));
		} else if (!missing.isEmpty()) {
			if (ref != null || referenceModels(v).isEmpty())
				return taxShape(errorCode("cannotCompute"));
			out = taxShape(errorCode("needsReference"));
			partial = true;
		} else if (bool(v, "reRegistration")) {
			out = taxShape(errorCode("reRegistration"));
		} else if (bool(v, "taxi")) {
			out = taxShape(errorCode("taxi"));
		} else {
			out = taxShape(errorCode("ok"));
		}
		out.put("basis", obj("kw", input.get("kw"), "weight", input.get("weight"), "co2", input.get("co2"), "nox", input.get("nox"), "ccm",
				input.get("ccm"), "reference", ref == null ? "" : str(ref, "adacID")));

		boolean exempt = list(rates, "exemptFuels").contains(str(v, "fuel"));
		double sum = 0;
		double weightTax = 0;
		if (rates.containsKey("kw") && input.get("kw") != null) {
			double t = exempt ? 0 : tiered(list(rates, "kw"), input.get("kw"));
			sum += t;
			out.put("kw_taxes", money(t));
		}
		if (rates.containsKey("weight") && input.get("weight") != null) {
			weightTax = exempt ? 0 : tiered(list(rates, "weight"), input.get("weight"));
			sum += weightTax;
			out.put("weight_taxes", money(weightTax));
		}
		if (rates.containsKey("co2") && input.get("co2") != null) {
			double t = exempt ? 0 : tiered(list(rates, "co2"), input.get("co2"));
			sum += t;
			out.put("co2_taxes", money(t));
		}
		if (rates.containsKey("noxPerMg") && input.get("nox") != null) {
			double t = exempt ? 0 : num(rates, "noxPerMg") * input.get("nox");
			sum += t;
			out.put("nox_taxes_format", money(t));
		}
		if (rates.containsKey("ccm") && input.get("ccm") != null) {
			double t = exempt ? 0 : tiered(list(rates, "ccm"), input.get("ccm"));
			sum += t;
			out.put("ccm_taxes", money(t));
		}
		if (partial)
			return out;

		double deduction = 0;
		int age = ageYears(v);
		if (age >= 0) {
			List<Object> table = list(taxData, "ageDeduction");
			deduction = ((Number) table.get(Math.min(age, table.size() - 1))).doubleValue();
			if (deduction > 0)
				out.put("year_deduction_rate", Math.round(deduction * 100) + " %");
		} else if ("USED".equals(str(v, "condition"))) {
			out.put("no_firstRegDate_msg", texts(lang, "tax", "noFirstRegDateMsg"));
		}
		long registrationTax = Math.round(sum * (1 - deduction));
		if (bool(v, "taxi")) {
			registrationTax = Math.round(registrationTax * (1 - num(taxData, "taxiReduction")));
			out.put("taxi_msg", texts(lang, "tax", "taxiMsg"));
		}
		if (bool(v, "reRegistration")) {
			registrationTax = 0;
			out.put("re_registration_msg", texts(lang, "tax", "reRegistrationMsg"));
		}
		double price = input.get("price");
		long vat = Math.round(num(taxData, "vatRate") * (price + registrationTax));
		long scrap = Math.round(num(rates, "scrapFee"));
		long total = registrationTax + vat + scrap;
		out.put("registrationTax", registrationTax);
		out.put("priceTax", total);
		out.put("priceTax_format", money(total));
		out.put("weight_taxes_num", Math.round(weightTax));
		out.put("additional_taxes", money(vat));
		out.put("pcs_taxes", scrap == 0 ? "0" : money(scrap));
		out.put("price_from_to", texts(lang, "tax", "priceFromTo").replace("{price}", money(price)).replace("{charges}", money(total))
				.replace("{total}", money(price + total)));
		return out;
	}

	// =============================================================== users and the alternative tax

	Map<String, Object> user(String username) {
		for (Object o : list(data, "users"))
			if (str((Map<String, Object>) o, "username").equals(username))
				return (Map<String, Object>) o;
		return null;
	}

	/** LOGIN_OK, LOGIN_WRONG or LOGIN_MISSING for a user name and an MD5 hex password. */
	String checkLogin(String username, String passwordMd5) {
		if (username == null || username.isEmpty() || passwordMd5 == null || passwordMd5.isEmpty())
			return LOGIN_MISSING;
		Map<String, Object> u = user(username);
		if (u == null || !str(u, "password").equalsIgnoreCase(passwordMd5))
			return LOGIN_WRONG;
		return LOGIN_OK;
	}

	private Map<String, Object> alternativeGroup(Map<String, Object> v) {
		if (v == null || bool(v, "sold"))
			return null;
		String group = modelGroup(v);
		for (Object o : list(map(data, "alternative"), "groups")) {
			Map<String, Object> g = (Map<String, Object>) o;
			if (str(g, "make").equals(str(v, "make")) && (str(g, "model").equals(str(v, "model")) || str(g, "model").equals(group)))
				return g;
		}
		return null;
	}

	private static Object numberOrText(Object value) {
		Double d = value instanceof String ? parseNumber((String) value) : null;
		return d != null && d == Math.rint(d) ? Long.valueOf(d.longValue()) : value;
	}

	/** The wizard's pages for the vehicle; just {"error"} when the data has none for it. */
	Map<String, Object> alternativeStepsAnswer(Map<String, Object> v, String lang) {
		Map<String, Object> g = alternativeGroup(v);
		if (g == null)
			return obj("error", ALTERNATIVE_CANNOT);
		List<Object> models = new ArrayList<Object>();
		List<Object> equipment = new ArrayList<Object>();
		for (Object o : list(g, "models")) {
			Map<String, Object> m = (Map<String, Object>) o;
			models.add(obj("type", text(m.get("type"), lang), "notes", text(m.get("notes"), lang), "doors", str(m, "doors"), "hk", str(m, "hk"),
					"volum", str(m, "volum"), "km", str(m, "km"), "secHPrice", str(m, "secHPrice")));
			List<Object> items = new ArrayList<Object>();
			for (Object e : list(m, "equipment"))
				items.add(obj("u1", text(((Map<String, Object>) e).get("u1"), lang), "secHPricePlus",
						numberOrText(((Map<String, Object>) e).get("secHPricePlus"))));
			equipment.add(items);
		}
		List<Object> newCars = new ArrayList<Object>();
		for (Object o : list(g, "newCars")) {
			Map<String, Object> c = (Map<String, Object>) o;
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			for (String key : new String[] { "model", "version", "doors", "kW_HK", "fuel", "gearbox", "construction", "wD", "newprice" })
				row.put(key, text(c.get(key), lang));
			newCars.add(row);
		}
		return obj("error", "0", "step1", obj("models", models, "equipment_record", equipment), "step2", newCars);
	}

	/**
	 * The alternative tax: the new car's tax share of its price, scaled by this car's used value
	 * (currentSecHPrice, adjusted by the mileage above or below averageKm) over the new price,
	 * plus the weight tax; compared with the normal registration tax of the vehicle.
	 */
	Map<String, Object> alternativeAnswer(Map<String, Object> v, Query q, String lang) {
		if (alternativeGroup(v) == null)
			return obj("error", ALTERNATIVE_CANNOT);
		Map<String, Object> alt = map(data, "alternative");
		Double current = parseNumber(q.get("currentSecHPrice"));
		if (current == null)
			current = parseNumber(q.get("histPrice"));
		Double newPrice = parseNumber(q.get("priceTax"));
		if (current == null || newPrice == null || newPrice <= 0)
			return obj("error", ALTERNATIVE_CANNOT);
		Double averageKm = parseNumber(q.get("averageKm"));
		Double km = num(v, "km");
		double usedValue = current;
		if (averageKm != null && km != null)
			usedValue -= (km - averageKm) * num(alt, "kmDeductionPerKm");
		usedValue = Math.max(0, usedValue);
		double share = Math.min(1, usedValue / newPrice);
		Double weightTax = parseNumber(q.get("weight_taxes_num"));
		long alternativeTax = Math.round(newPrice * num(alt, "newCarTaxShare") * share + (weightTax == null ? 0 : weightTax));
		Map<String, Object> normal = taxAnswer(v, "", null, lang);
		Object registration = normal.get("registrationTax");
		Map<String, Object> out = obj("error", "0", "taxes", money(alternativeTax), "alternativeTax", alternativeTax, "usedValue",
				Math.round(usedValue));
		if (registration instanceof Number) {
			long normalTax = ((Number) registration).longValue();
			long diff = normalTax - alternativeTax;
			out.put("normalTax", normalTax);
			out.put("taxLess", diff > 0);
			out.put("price_diff", Math.abs(diff));
			out.put("display_diff", diff == 0 ? "" : money(Math.abs(diff)));
		} else {
			out.put("taxLess", false);
			out.put("price_diff", 0);
			out.put("display_diff", "");
		}
		return out;
	}

	// =============================================================== info

	Map<String, Object> infoAnswer(String name, String lang) {
		Map<String, Object> info = map(map(data, "info"), name);
		if (info == null)
			return null;
		return (Map<String, Object>) localize(info, lang);
	}

	/** A copy where every language object ({"eng":..,"nor":..}) is replaced by its text. */
	private Object localize(Object value, String lang) {
		if (value instanceof Map) {
			Map<String, Object> m = (Map<String, Object>) value;
			if (!m.isEmpty() && m.containsKey(defaultLang) && m.values().iterator().next() instanceof String)
				return text(m, lang);
			Map<String, Object> out = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> e : m.entrySet())
				out.put(e.getKey(), localize(e.getValue(), lang));
			return out;
		}
		if (value instanceof List) {
			List<Object> out = new ArrayList<Object>();
			for (Object o : (List<Object>) value)
				out.add(localize(o, lang));
			return out;
		}
		return value;
	}

	// =============================================================== PDF

	/** A one-page PDF (Helvetica, WinAnsi) with the main data of the vehicle. */
	byte[] pdf(Map<String, Object> vehicleJson) {
		Map<String, Object> s = (Map<String, Object>) vehicleJson.get("seller");
		Map<String, Object> a = (Map<String, Object>) s.get("address");
		List<String> lines = new ArrayList<String>();
		lines.add("Vehicle " + vehicleJson.get("id"));
		lines.add("Price: " + vehicleJson.get("price"));
		addLine(lines, "First registration", vehicleJson.get("firstRegDate"));
		addLine(lines, "Mileage", "".equals(vehicleJson.get("km")) ? "" : vehicleJson.get("km") + " km");
		addLine(lines, "Power", vehicleJson.get("kw"));
		addLine(lines, "Fuel", vehicleJson.get("fuel"));
		addLine(lines, "Gearbox", vehicleJson.get("gearbox"));
		addLine(lines, "Colour", vehicleJson.get("color"));
		addLine(lines, "Body type", vehicleJson.get("construction"));
		lines.add("Seller: " + s.get("companyName") + ", " + a.get("street") + ", " + a.get("zipcode") + " " + a.get("city"));
		List<String> numbers = new ArrayList<String>();
		for (Object p : (List<Object>) s.get("phone"))
			numbers.add(p.toString());
		for (Object p : (List<Object>) s.get("mobile"))
			numbers.add(p.toString());
		addLine(lines, "Phone", String.join(", ", numbers));
		addLine(lines, "E-mail", s.get("email"));

		Charset winAnsi = Charset.forName("windows-1252");
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		write(content, "BT\n/F1 16 Tf\n50 790 Td\n(", StandardCharsets.US_ASCII);
		writePdfText(content, vehicleJson.get("makeDisplay") + " " + vehicleJson.get("modelDisplay") + " " + vehicleJson.get("typeA"), winAnsi);
		write(content, ") Tj\n/F1 11 Tf\n16 TL\n0 -30 Td\n", StandardCharsets.US_ASCII);
		for (String line : lines) {
			write(content, "(", StandardCharsets.US_ASCII);
			writePdfText(content, line, winAnsi);
			write(content, ") Tj T*\n", StandardCharsets.US_ASCII);
		}
		write(content, "ET\n", StandardCharsets.US_ASCII);
		byte[] stream = content.toByteArray();

		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<Integer>();
		write(pdf, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n", StandardCharsets.ISO_8859_1);
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>" };
		for (int i = 0; i < objects.length; i++) {
			offsets.add(pdf.size());
			write(pdf, (i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n", StandardCharsets.US_ASCII);
		}
		offsets.add(pdf.size());
		write(pdf, "5 0 obj\n<< /Length " + stream.length + " >>\nstream\n", StandardCharsets.US_ASCII);
		pdf.write(stream, 0, stream.length);
		write(pdf, "\nendstream\nendobj\n", StandardCharsets.US_ASCII);
		int xref = pdf.size();
		StringBuilder sb = new StringBuilder();
		sb.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets)
			sb.append(String.format("%010d 00000 n \n", offset));
		sb.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
		write(pdf, sb.toString(), StandardCharsets.US_ASCII);
		return pdf.toByteArray();
	}

	private static void addLine(List<String> lines, String label, Object value) {
		if (value != null && !value.toString().isEmpty())
			lines.add(label + ": " + value);
	}

	private static void write(ByteArrayOutputStream out, String s, Charset cs) {
		byte[] b = s.getBytes(cs);
		out.write(b, 0, b.length);
	}

	private static void writePdfText(ByteArrayOutputStream out, String s, Charset winAnsi) {
		for (byte b : s.getBytes(winAnsi)) {
			if (b == '(' || b == ')' || b == '\\')
				out.write('\\');
			out.write(b);
		}
	}

	// =============================================================== misc

	List<String> ids(List<Map<String, Object>> vehicles) {
		List<String> ids = new ArrayList<String>();
		for (Map<String, Object> v : vehicles)
			ids.add(str(v, "id"));
		return ids;
	}

	/** The ids of the list request: every id= value, each possibly a comma list, in order. */
	static List<String> requestedIds(Query q) {
		Set<String> ids = new LinkedHashSet<String>();
		for (String value : q.all("id"))
			ids.addAll(commaList(value));
		return new ArrayList<String>(ids);
	}

	static List<String> sortedCopy(List<String> ids) {
		List<String> copy = new ArrayList<String>(ids);
		Collections.sort(copy);
		return copy;
	}
}
