/*
 * Stand-in for the taxi-driver app's server (used by the tests and for manual runs; not the real backend).
 * This is its in-memory store and the rules of every endpoint the app calls. StandInServer does the HTTP side and
 * hands each call here as (name, parameters, file parts). The store starts from the seed file standin/seed.json and
 * every answer is computed from the request and the store.
 *
 * Records are org.json objects and the lists are live: tests may read and change them (hold the store's lock,
 * synchronized (store) { ... }, while the server is serving). Times are kept as "yyyy-MM-dd HH:mm:ss".
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps drivers, passengers, bookings, payments, chats and uploaded files in memory, filled from
 * the seed JSON on construction and on reset. Every "${base}" in the seed text is replaced by the
 * base URL, and each uploads URL found there is mapped to a 1x1 PNG. Store.call picks a handler by
 * name, and the public methods are synchronized on the store, so one request's read-and-change
 * runs without another interleaving; the lists handed out are the live ones. Booking handlers move
 * a booking's status through calling, accepted, arrived, started and ended, or to rejected, or
 * cancelled, or from pending to confirmed. step requires the request's txtb_did to match the
 * booking's driver, and ending a ride also adds a payment record. Ids for new drivers, trips,
 * payments and chat messages are one more than the largest number found in the digits of the
 * existing records, with a floor for trips and payments.
 */
public class Store {

	/** A file part of a multipart request. */
	public static class Upload {
		public final String fileName, contentType;
		public final byte[] data;

		public Upload(String fileName, String contentType, byte[] data) {
			this.fileName = fileName;
			this.contentType = contentType;
			this.data = data;
		}
	}

	static final String DATE = "yyyy-MM-dd HH:mm:ss";
	static final String CHAT_DATE = "dd/MM/yyyy HH:mm:ss a";
	/** Chat messages by time, then by chat_id. */
	static final Comparator<JSONObject> BY_TIME = Comparator.comparing((JSONObject c) -> c.optString("time"))
			.thenComparingDouble(c -> num(c.optString("chat_id")));
	static final String SEED_RESOURCE = "standin/seed.json", SEED_FILE = "stubs/server/data/standin/seed.json";
	/** A 1x1 PNG, served for every ${base}/uploads/... image the seed mentions. */
	static final byte[] PLACEHOLDER_PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
	static final String[] DOCUMENTS = {"drivinglicense", "taxilicense", "taxiinsurance", "numberplatebadge", "taxifitness", "mottest"};

	/** Base URL of the server, e.g. http://localhost:8765/demo-admin (no trailing slash). */
	public final String base;
	private final List<JSONObject> drivers = new ArrayList<>(), passengers = new ArrayList<>(), bookings = new ArrayList<>(),
			payments = new ArrayList<>(), chats = new ArrayList<>();
	private final Map<String, Upload> uploads = new LinkedHashMap<>();
	private JSONArray vehicleTypes;
	private JSONObject newDriver;
	private int counter;

	public Store(String base) {
		this.base = base;
		reset();
	}

	// ---------------------------------------------------------------- seed

	/** Drops everything and reloads the seed. */
	public synchronized void reset() {
		try {
			String text = seedText().replace("${base}", base);
			drivers.clear();
			passengers.clear();
			bookings.clear();
			payments.clear();
			chats.clear();
			uploads.clear();
			counter = 0;
			JSONObject seed = new JSONObject(text);
			newDriver = seed.getJSONObject("new_driver");
			vehicleTypes = seed.getJSONArray("vehicle_types");
			fill(drivers, seed.getJSONArray("drivers"));
			fill(passengers, seed.getJSONArray("passengers"));
			fill(bookings, seed.getJSONArray("bookings"));
			fill(payments, seed.getJSONArray("payments"));
			fill(chats, seed.getJSONArray("chats"));
			for (JSONObject d : drivers)
				if (!d.has("locations"))
					d.put("locations", new JSONArray());
			Matcher m = Pattern.compile(Pattern.quote(base + "/uploads/") + "([^\"]+)").matcher(text);
			while (m.find())
				uploads.put(m.group(1), new Upload(m.group(1), "image/png", PLACEHOLDER_PNG));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("cannot load the seed " + SEED_RESOURCE, e);
		}
	}

	private static String seedText() throws IOException {
		InputStream in = Store.class.getClassLoader().getResourceAsStream(SEED_RESOURCE);
		if (in == null)
			return new String(Files.readAllBytes(Paths.get(System.getProperty("standin.seed", SEED_FILE))), StandardCharsets.UTF_8);
		try (InputStream s = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			s.transferTo(out);
			return out.toString("UTF-8");
		}
	}

	private static void fill(List<JSONObject> list, JSONArray a) throws JSONException {
		for (int i = 0; i < a.length(); i++)
			list.add(a.getJSONObject(i));
	}

	// ---------------------------------------------------------------- getters for tests

	public synchronized List<JSONObject> drivers() { return drivers; }
	public synchronized List<JSONObject> passengers() { return passengers; }
	public synchronized List<JSONObject> bookings() { return bookings; }
	public synchronized List<JSONObject> payments() { return payments; }
	/** Chat messages: chat_id, txtb_rid (the conversation: sorted member ids), txtb_sid (sender email), chat_type, txtb_msg, time. */
	public synchronized List<JSONObject> chats() { return chats; }
	public synchronized Map<String, Upload> uploads() { return uploads; }
	public synchronized JSONArray vehicleTypes() { return vehicleTypes; }

	public synchronized JSONObject driver(String email) { return find(drivers, "txtb_email", email); }
	public synchronized JSONObject driverById(String id) { return find(drivers, "txtb_id", id); }
	public synchronized JSONObject passenger(String email) { return find(passengers, "txtb_email", email); }
	public synchronized JSONObject booking(String refferenceId) { return find(bookings, "refference_id", refferenceId); }
	public synchronized JSONObject payment(String transactionId) { return find(payments, "transactionID", transactionId); }
	public synchronized JSONObject chat(String chatId) { return find(chats, "chat_id", chatId); }

	/** A driver's or passenger's record by e-mail. */
	public synchronized JSONObject user(String email) {
		JSONObject u = driver(email);
		return u != null ? u : passenger(email);
	}

	/** The payments of a driver, newest first. */
	public synchronized List<JSONObject> payments(String driverEmail) {
		List<JSONObject> r = where(payments, "txtb_did", driverEmail);
		r.sort(Comparator.comparing((JSONObject p) -> p.optString("paymentDate")).reversed());
		return r;
	}

	/** The messages of a conversation (ids in any order, with or without spaces), oldest first. */
	public synchronized List<JSONObject> chats(String conversationIds) {
		List<JSONObject> r = where(chats, "txtb_rid", conversationId(conversationIds, null));
		r.sort(BY_TIME);
		return r;
	}

	/** The positions a driver has sent (update_driver_location), oldest first, as {lat, lng}. */
	public synchronized List<double[]> locations(String email) {
		List<double[]> r = new ArrayList<>();
		JSONObject d = driver(email);
		JSONArray a = d == null ? null : d.optJSONArray("locations");
		for (int i = 0; a != null && i < a.length(); i++)
			r.add(point(a.optString(i)));
		return r;
	}

	/** The id of a conversation: the given ids plus the user's own id, sorted numerically, without repeats, joined by ",". */
	public synchronized String conversationId(String ids, String email) {
		TreeSet<Long> set = new TreeSet<>();
		for (String s : (ids == null ? "" : ids).split(","))
			if (!s.trim().isEmpty())
				try {
					set.add(Long.parseLong(s.trim()));
				} catch (NumberFormatException e) {
					// not an id
				}
		JSONObject me = email == null ? null : user(email);
		if (me != null)
			set.add(Long.parseLong(me.optString("txtb_id")));
		StringBuilder sb = new StringBuilder();
		for (Long l : set)
			sb.append(sb.length() == 0 ? "" : ",").append(l);
		return sb.toString();
	}

	// ---------------------------------------------------------------- the endpoints

	/**
	 * Answers one call. name is the json.php tag (e.g. "login") or the webservices file name without ".php"
	 * (e.g. "get_driver"); null when the name is unknown.
	 */
	public synchronized JSONObject call(String name, Map<String, String> p, Map<String, Upload> files) throws JSONException {
		switch (name) {
			case "login": return login(p);
			case "logout": return logout(p);
			case "on_click_boarding": return onClickBoarding(p);
			case "driver_register": return register(p, files);
			case "update_driver_info": return updateDriver(p, files);
			case "forgotPassword": return forgotPassword(p);
			case "uploadTaxiFiles": return uploadTaxiFiles(files);
			case "userPaymentHistory": return paymentHistory(p);
			case "get_driver": return getDriver(p);
			case "get_passenger": return getPassenger(p);
			case "update_driver_location": return updateLocation(p);
			case "near_by_drivers": return nearByDrivers(p);
			case "get_normal_booking_details":
			case "get_advance_booking_details": return bookingDetails(p);
			case "driver_response_to_passenger_call": return respondToCall(p);
			case "driver_call_reject_response": return rejectCall(p);
			case "iAmArrived": return iAmArrived(p);
			case "start_boarding_by_driver": return startBoarding(p);
			case "end_boarding_by_driver": return endBoarding(p);
			case "cancel_end_boarding_by_driver": return cancelEndBoarding(p);
			case "tripe_journey_call": return cancelJourney(p);
			case "confirm_advance_booking": return confirmAdvanceBooking(p);
			case "advance_booking_jobs": return advanceBookingJobs(p);
			case "journey_history": return journeyHistory(p);
			case "response_feedback": return feedback(p);
			case "conversation_list": return conversationList(p);
			case "chat_history": return chatHistory(p);
			case "send_chat": return sendChat(p, files);
			case "get_chat": return getChat(p);
			case "vehicle_types": return o("type", true, "data", vehicleTypes);
			default: return null;
		}
	}

	private JSONObject login(Map<String, String> p) throws JSONException {
		JSONObject d = driver(p.get("email"));
		if (d == null)
			return o("type", false, "message", "No driver is registered with this email");
		if (!d.optString("txtb_password").equals(p.get("password")))
			return o("type", false, "message", "Incorrect password");
		d.put("loggedIn", true);
		d.put("regId", str(p.get("regId")));
		d.put("platform", str(p.get("device_type")));
		JSONObject fee = d.optJSONObject("curr_fee_tax");
		return o("type", true, "message", "Login Successfully", "txtb_id", d.optString("txtb_id"), "txtb_name", d.optString("txtb_name"),
				"curr_tax_fee", fee == null ? null : copy(fee, "fee", "currency", "tax"), "loginStatus", d.optString("loginStatus"),
				"accountStatus", d.optString("accountStatus"));
	}

	private JSONObject logout(Map<String, String> p) throws JSONException {
		JSONObject d = driver(p.get("email"));
		if (d == null)
			return o("type", false, "message", "No Driver Found");
		d.put("loggedIn", false);
		d.put("loginStatus", "notavailable");
		return o("type", true, "message", "Logout Successfully");
	}

	private JSONObject onClickBoarding(Map<String, String> p) throws JSONException {
		JSONObject d = driver(p.get("email"));
		String status = str(p.get("status"));
		if (d == null)
			return o("type", false, "message", "No Driver Found");
		if (!status.equals("available") && !status.equals("notavailable"))
			return o("type", false, "message", "Unknown status " + status);
		d.put("loginStatus", status);
		return o("type", true, "message", status.equals("available") ? "You are now available" : "You are now unavailable",
				"loginStatus", status);
	}

	private JSONObject register(Map<String, String> p, Map<String, Upload> files) throws JSONException {
		String email = str(p.get("txtb_email")).trim(), password = str(p.get("txtb_password"));
		if (email.isEmpty() || password.isEmpty())
			return o("type", false, "message", "Email and password are required");
		if (user(email) != null)
			return o("type", false, "message", "This email is already registered");
		JSONObject d = new JSONObject(newDriver.toString());
		d.put("txtb_id", String.valueOf(nextId()));
		d.put("fbid", "");
		d.put("txtb_latit", "");
		d.put("txtb_longi", "");
		d.put("locations", new JSONArray());
		for (Map.Entry<String, String> e : p.entrySet())
			if (!e.getKey().equals("tag"))
				d.put(e.getKey(), e.getValue());
		d.put("txtb_email", email);
		if (files.get("file") != null)
			d.put("fbid", save("profile", files.get("file")));
		drivers.add(d);
		return o("type", true, "message", "Driver Registered Successfully");
	}

	private JSONObject updateDriver(Map<String, String> p, Map<String, Upload> files) throws JSONException {
		JSONObject d = driver(p.containsKey("txtb_did") ? p.get("txtb_did") : p.get("txtb_email"));
		if (d == null)
			return o("type", false, "message", "No Driver Found");
		String email = str(p.get("txtb_email")).trim();
		if (!email.isEmpty() && !email.equalsIgnoreCase(d.optString("txtb_email")) && user(email) != null)
			return o("type", false, "message", "This email is already registered");
		for (Map.Entry<String, String> e : p.entrySet()) {
			String k = e.getKey();
			if (k.equals("tag") || k.equals("txtb_did") || (k.equals("txtb_password") || k.equals("txtb_email")) && e.getValue().isEmpty())
				continue;
			d.put(k, e.getValue());
		}
		if (files.get("file") != null)
			d.put("fbid", save("profile", files.get("file")));
		return o("type", true, "message", "Profile Updated Successfully");
	}

	private JSONObject forgotPassword(Map<String, String> p) throws JSONException {
		String email = str(p.get("email")).trim();
		JSONObject u = "p".equals(p.get("userType")) ? passenger(email) : driver(email);
		if (u == null)
			return o("type", false, "message", "No account is registered with " + email);
		u.put("passwordResetSent", now());
		return o("type", true, "message", "A password reset link has been sent to " + email);
	}

	private JSONObject uploadTaxiFiles(Map<String, Upload> files) throws JSONException {
		if (files.isEmpty())
			return o("type", false, "message", "No file received");
		Map.Entry<String, Upload> f = files.entrySet().iterator().next();
		return o("type", true, "message", "File Uploaded Successfully", "file", save(f.getKey(), f.getValue()));
	}

	private JSONObject paymentHistory(Map<String, String> p) throws JSONException {
		List<JSONObject> list = payments(p.get("txtb_email"));
		String trans = p.get("trans_id");
		for (int i = 0; trans != null && i < list.size(); i++)
			if (list.get(i).optString("transactionID").equals(trans))
				list.add(0, list.remove(i));
		JSONArray data = new JSONArray();
		for (JSONObject pay : list) {
			JSONObject r = copy(pay, "paymentID", "transactionID", "refference_id", "paymentType", "paymentAmount", "paymentDate",
					"paymentStatus", "paymentTimeZone", "paymentTimeZoneType");
			JSONObject pa = passenger(pay.optString("txtb_pid"));
			r.put("txtb_id", pa == null ? "" : pa.optString("txtb_id"));
			r.put("txtb_name", pa == null ? "" : pa.optString("txtb_name"));
			r.put("txtb_email", pay.optString("txtb_pid"));
			r.put("txtb_image", pa == null ? "" : pa.optString("fbid"));
			data.put(r);
		}
		if (data.length() == 0)
			return o("type", false, "message", "No User Payment History Found", "data", data);
		return o("type", true, "message", "User Payment History Found", "data", data);
	}

	private JSONObject getDriver(Map<String, String> p) throws JSONException {
		JSONObject d = driver(p.get("txtb_did"));
		if (d == null)
			return o("type", false, "message", "No Driver Found");
		JSONObject r = copy(d, "txtb_id", "txtb_name", "txtb_email", "txtb_contactno", "txtb_gender", "txtb_address", "txtb_city",
				"txtb_country", "txtb_typeofuser", "fbid", "rating", "loginStatus", "accountStatus", "txtb_latit", "txtb_longi",
				"txtb_servicesdata", "txtb_langdata", "accountTitle", "bankTitle", "sortCode", "txtb_businesscard", "branchAddress");
		String email = d.optString("txtb_email");
		int accepted = 0, trips = 0, jobs = 0;
		for (JSONObject b : where(bookings, "txtb_did", email)) {
			String s = b.optString("status");
			if (b.optString("booking_type").equals("advance"))
				jobs++;
			else if (!s.equals("calling") && !s.equals("rejected"))
				accepted++;
			if (s.equals("ended"))
				trips++;
		}
		r.put("accepted_calss", String.valueOf(accepted));
		r.put("jobs", String.valueOf(jobs));
		r.put("trips", String.valueOf(trips));
		r.put("type", true);
		r.put("curr_fee_tax", copy(d.getJSONObject("curr_fee_tax"), "currency", "tax", "fee"));
		r.put("vehicleDetails", copy(d, "txtb_brand", "txtb_model", "txtb_year", "txtb_vtype", "txtb_regno"));
		r.put("services", d.optString("serv_status", "n|n|n|n|n|n"));
		r.put("languages", d.optString("lang_status", "n|n|n|n"));
		JSONObject licences = new JSONObject();
		for (String doc : DOCUMENTS) {
			licences.put(doc, d.optString(doc));
			licences.put(doc + "exp", d.optString(doc + "exp"));
		}
		r.put("licenseinfo", licences);
		return r;
	}

	private JSONObject getPassenger(Map<String, String> p) throws JSONException {
		JSONObject pa = passenger(p.get("txtb_pid"));
		if (pa == null)
			return o("type", false, "message", "No Passenger Found");
		JSONObject r = copy(pa, "txtb_id", "txtb_name", "txtb_email", "txtb_contactno", "fbid", "txtb_latit", "txtb_longi", "rating", "ratingCount");
		r.put("type", true);
		return r;
	}

	private JSONObject updateLocation(Map<String, String> p) throws JSONException {
		JSONObject d = driver(p.get("txtb_email"));
		if (d != null) {
			for (String s : str(p.get("txtb_locations")).split("\\|\\|")) {
				double[] pt = point(s);
				if (pt == null)
					continue;
				d.getJSONArray("locations").put(pt[0] + "," + pt[1]);
				d.put("txtb_latit", String.valueOf(pt[0]));
				d.put("txtb_longi", String.valueOf(pt[1]));
			}
			d.put("journey", str(p.get("journey")));
		}
		JSONArray all = new JSONArray();
		for (JSONObject pa : passengers) {
			double[] pt = point(pa.optString("txtb_latit") + "," + pa.optString("txtb_longi"));
			if (pt != null)
				all.put(o("txtb_id", pa.optString("txtb_id"), "txtb_email", pa.optString("txtb_email"), "txtb_name", pa.optString("txtb_name"),
						"txtb_latit", pt[0], "txtb_longi", pt[1]));
		}
		return o("type", d != null, "message", d != null ? "Location Updated Successfully" : "No Driver Found", "all_passengers", all);
	}

	private JSONObject nearByDrivers(Map<String, String> p) throws JSONException {
		double[] origin = point(p.get("origins") + "," + p.get("origine"));
		double circle = num(p.containsKey("circle") ? p.get("circle") : "10");
		List<Object[]> near = new ArrayList<>();
		for (JSONObject d : drivers) {
			double[] pt = point(d.optString("txtb_latit") + "," + d.optString("txtb_longi"));
			if (origin == null || pt == null || d.optString("txtb_email").equalsIgnoreCase(p.get("txtb_email")))
				continue;
			double km = km(origin, pt);
			if (km <= circle)
				near.add(new Object[]{km, d});
		}
		near.sort(Comparator.comparing(a -> (Double) a[0]));
		JSONArray all = new JSONArray();
		for (Object[] n : near) {
			JSONObject d = (JSONObject) n[1];
			all.put(o("txtb_id", d.optString("txtb_id"), "txtb_email", d.optString("txtb_email"), "txtb_name", d.optString("txtb_name"),
					"txtb_latit", d.optString("txtb_latit"), "txtb_longi", d.optString("txtb_longi"), "txtb_image", d.optString("fbid"),
					"txtb_vehType", d.optString("txtb_vtype"), "distance", fmt("%.3f", (Double) n[0])));
		}
		return o("type", true, "total_drivers", String.valueOf(all.length()), "all_drivers", all);
	}

	private JSONObject bookingDetails(Map<String, String> p) throws JSONException {
		JSONObject b = booking(p.get("refference_id"));
		if (b == null)
			return o("type", false, "Message", "No Booking Found", "Error", "No Booking Found");
		JSONObject r = copy(b, "refference_id", "booking_type", "start_points", "end_points", "start_address", "end_address",
				"travel_time", "txtb_note", "txtb_disability", "txtb_start_datetime", "paymentType", "paymentAmount");
		r.put("txtb_bstatus", b.optString("status"));
		JSONObject pa = passenger(b.optString("txtb_pid"));
		for (String k : new String[]{"txtb_name", "txtb_email", "txtb_contactno", "fbid", "rating", "ratingCount"})
			r.put(k, pa == null ? "" : pa.optString(k));
		double[] start = point(b.optString("start_points")), end = point(b.optString("end_points"));
		double[] driverAt = point(p.get("txtb_dlocations"));
		JSONObject d = driver(b.optString("txtb_did"));
		if (driverAt == null && d != null)
			driverAt = point(d.optString("txtb_latit") + "," + d.optString("txtb_longi"));
		r.put("pass_distence", start == null || driverAt == null ? "0" : fmt("%.3f", km(driverAt, start)));
		r.put("road_distance", start == null || end == null ? "" : fmt("%.1f km", km(start, end)));
		r.put("type", true);
		return r;
	}

	private JSONObject respondToCall(Map<String, String> p) throws JSONException {
		JSONObject b = booking(p.get("refference_id")), d = driver(p.get("txtb_did"));
		String did = str(p.get("txtb_did"));
		if (b == null || d == null)
			return o("Message", "No Booking Found", "Error", "Error Responding Call");
		boolean mine = b.optString("txtb_did").isEmpty() || b.optString("txtb_did").equalsIgnoreCase(did);
		if (!mine || !(b.optString("status").equals("calling") || b.optString("status").equals("accepted")))
			return o("Message", "Booking Is No Longer Available", "Error", "Error Responding Call");
		b.put("status", "accepted");
		b.put("txtb_did", d.optString("txtb_email"));
		b.put("Call_Type", str(p.get("Call_Type")));
		b.put("driver_travel_time", str(p.get("travel_time")));
		b.put("accepted_time", now());
		return o("type", true, "Message", "Respond For Call Successfully");
	}

	private JSONObject rejectCall(Map<String, String> p) throws JSONException {
		JSONObject b = booking(p.get("refference_id"));
		if (b == null || !b.optString("status").equals("calling"))
			return o("type", false, "Message", "No Call To Reject", "Error", "Error Rejecting Call");
		b.put("status", "rejected");
		b.put("rejected_by", str(p.get("txtb_email")));
		return o("type", true, "Message", "Call Rejected Successfully");
	}

	/** The booking of refference_id when txtb_did is its driver and its status is one of from; it then gets status to. */
	private JSONObject step(Map<String, String> p, String to, String... from) throws JSONException {
		JSONObject b = booking(p.get("refference_id"));
		if (b == null || !b.optString("txtb_did").equalsIgnoreCase(str(p.get("txtb_did"))))
			return null;
		for (String s : from)
			if (b.optString("status").equals(s)) {
				b.put("status", to);
				return b;
			}
		return null;
	}

	private JSONObject iAmArrived(Map<String, String> p) throws JSONException {
		JSONObject b = step(p, "arrived", "accepted", "arrived");
		if (b == null)
			return o("type", 0, "Message", "Error Arriving");
		b.put("arrived_time", now());
		return o("type", 1, "Message", "Driver Arrived Successfully");
	}

	private JSONObject startBoarding(Map<String, String> p) throws JSONException {
		JSONObject b = step(p, "started", "accepted", "arrived");
		if (b == null)
			return o("type", 0, "Message", "Error", "Error", "Error Starting Boarding");
		b.put("txtb_starttime", now());
		return o("type", 1, "Message", "Boarding Started Successfully");
	}

	private JSONObject endBoarding(Map<String, String> p) throws JSONException {
		JSONObject b = step(p, "ended", "started");
		if (b == null)
			return o("type", false, "Message", "Error", "Error", "Error Ending Boarding");
		String time = now();
		b.put("txtb_endtime", time);
		if (b.optString("tripID").isEmpty())
			b.put("tripID", String.valueOf(max(bookings, "tripID", 3000) + 1));
		String amount = b.optString("paymentAmount");
		if (amount.isEmpty()) {
			double[] s = point(b.optString("start_points")), e = point(b.optString("end_points"));
			amount = fmt("%.2f", 2.50 + 1.20 * (s == null || e == null ? 0 : km(s, e)));
			b.put("paymentAmount", amount);
		}
		String trans = "TXN" + (max(payments, "transactionID", 5000) + 1);
		TimeZone tz = TimeZone.getDefault();
		int off = tz.getOffset(System.currentTimeMillis()) / 60000;
		JSONObject pay = o("paymentID", String.valueOf(max(payments, "paymentID", 9000) + 1), "transactionID", trans,
				"refference_id", b.optString("refference_id"), "txtb_did", b.optString("txtb_did"), "txtb_pid", b.optString("txtb_pid"),
				"paymentType", b.optString("paymentType", "cash").isEmpty() ? "cash" : b.optString("paymentType", "cash"),
				"paymentAmount", amount, "paymentDate", time, "paymentStatus", "Completed", "paymentTimeZone", tz.getID(),
				"paymentTimeZoneType", String.format(Locale.US, "%s%02d:%02d", off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60));
		payments.add(pay);
		return o("type", true, "Message", "Boarding Ended Successfully", "transactionID", trans, "paymentAmount", amount);
	}

	private JSONObject cancelEndBoarding(Map<String, String> p) throws JSONException {
		JSONObject b = step(p, "started", "started");
		if (b == null)
			return o("type", false, "Message", "Error", "Error", "Error Cancelling End Boarding");
		b.put("end_ride_declined", now());
		return o("type", true, "Message", "End Boarding Cancelled Successfully");
	}

	private JSONObject cancelJourney(Map<String, String> p) throws JSONException {
		String id = str(p.get("message_id"));
		String reason = id.equals("1") ? "Passenger not found" : id.equals("2") ? "Traffic block" : id.equals("3") ? "Urgent work" : null;
		JSONObject b = reason == null ? null : step(p, "cancelled", "accepted", "arrived", "started");
		if (b == null)
			return o("type", false, "Message", "Error", "Error", "Error Cancelling Journey");
		b.put("cancelled_by", "d");
		b.put("message_id", id);
		b.put("cancel_reason", reason);
		b.put("cancelled_time", now());
		return o("type", true, "Message", "Journey Cancelled Successfully");
	}

	private JSONObject confirmAdvanceBooking(Map<String, String> p) throws JSONException {
		boolean yes = "yes".equals(p.get("conform"));
		JSONObject b = booking(p.get("refference_id"));
		if (b == null || !b.optString("booking_type").equals("advance") || !b.optString("status").equals("pending")
				|| !yes && !"no".equals(p.get("conform")))
			return o("type", false, "Error", yes ? "Error Confirmed Booking" : "Error Cancelled Booking");
		b.put("status", yes ? "confirmed" : "cancelled");
		return o("type", true, "Message", yes ? "Booking Confirmed Successfully" : "Booking Cancelled Successfully");
	}

	private JSONObject advanceBookingJobs(Map<String, String> p) throws JSONException {
		JSONArray jobs = new JSONArray();
		for (JSONObject b : where(bookings, "txtb_did", p.get("txtb_email")))
			if (b.optString("booking_type").equals("advance")) {
				JSONObject pa = passenger(b.optString("txtb_pid"));
				JSONObject r = copy(b, "refference_id", "txtb_start_datetime", "start_address", "end_address", "travel_time");
				r.put("txtb_bstatus", b.optString("status"));
				r.put("txtb_name", pa == null ? "" : pa.optString("txtb_name"));
				r.put("txtb_image", pa == null ? "" : pa.optString("fbid"));
				jobs.put(r);
			}
		return o("type", jobs.length() > 0, "message", jobs.length() > 0 ? "Jobs Found" : "No Jobs Found", "jobs", jobs);
	}

	private JSONObject journeyHistory(Map<String, String> p) throws JSONException {
		List<JSONObject> trips = new ArrayList<>();
		for (JSONObject b : where(bookings, "txtb_did", p.get("txtb_email")))
			if (b.optString("status").equals("ended"))
				trips.add(b);
		trips.sort(Comparator.comparing((JSONObject b) -> b.optString("txtb_endtime")).reversed());
		int page = Math.max(1, (int) num(p.getOrDefault("page_no", "1"))), size = Math.max(1, (int) num(p.getOrDefault("page_rd", "10")));
		JSONArray journies = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(trips.size(), page * size); i++) {
			JSONObject b = trips.get(i), pa = passenger(b.optString("txtb_pid"));
			JSONObject r = copy(b, "refference_id", "tripID", "start_address", "end_address", "paymentAmount", "paymentType",
					"txtb_starttime", "txtb_endtime");
			for (String k : new String[]{"txtb_id", "txtb_name", "txtb_email", "txtb_contactno", "fbid"})
				r.put(k, pa == null ? "" : pa.optString(k));
			r.put("txtb_image", r.getString("fbid"));
			journies.put(r);
		}
		return o("type", true, "Total_trips", String.valueOf(trips.size()),
				"Next_page", page * size < trips.size() ? String.valueOf(page + 1) : "0", "journies", journies);
	}

	private JSONObject feedback(Map<String, String> p) throws JSONException {
		JSONObject b = booking(p.get("refference_id"));
		if (b == null)
			return o("type", false, "Message", "Error Adding FeedBack");
		b.put("feedback", o("txtb_stars", str(p.get("txtb_stars")), "txtb_comments", str(p.get("txtb_comments")),
				"txtb_issuccessfull", str(p.get("txtb_issuccessfull")), "txtb_ratedby", str(p.get("txtb_ratedby")),
				"txtb_pid", str(p.get("txtb_pid")), "txtb_did", str(p.get("txtb_did")), "time", now()));
		return o("type", true, "Message", "FeedBack Added Successfully");
	}

	private JSONObject conversationList(Map<String, String> p) throws JSONException {
		JSONObject me = user(p.get("txtb_email"));
		Map<String, JSONObject> last = new LinkedHashMap<>();
		for (JSONObject c : chats)
			if (me != null && member(c.optString("txtb_rid"), me.optString("txtb_id"))
					&& (!last.containsKey(c.optString("txtb_rid")) || BY_TIME.compare(last.get(c.optString("txtb_rid")), c) <= 0))
				last.put(c.optString("txtb_rid"), c);
		List<JSONObject> list = new ArrayList<>(last.values());
		list.sort(BY_TIME.reversed());
		int page = Math.max(1, (int) num(p.getOrDefault("page_no", "1"))), size = Math.max(1, (int) num(p.getOrDefault("page_rd", "15")));
		JSONArray messages = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) {
			JSONObject c = list.get(i);
			JSONArray others = new JSONArray();
			for (JSONObject u : members(c.optString("txtb_rid")))
				if (u != me)
					others.put(copy(u, "txtb_id", "txtb_name", "txtb_email", "fbid"));
			messages.put(o("txtb_rid", c.optString("txtb_rid"), "txtb_time", chatTime(c.optString("time")), "txtb_msg", c.optString("txtb_msg"),
					"chat_type", c.optString("chat_type"), "all_users", others));
		}
		return o("type", true, "Total_conversations", String.valueOf(list.size()),
				"Next_page", page * size < list.size() ? String.valueOf(page + 1) : "0", "messages", messages);
	}

	private JSONObject chatHistory(Map<String, String> p) throws JSONException {
		String email = str(p.get("txtb_email")), rid = conversationId(p.get("conver_ids"), email);
		List<JSONObject> list = chats(rid);
		java.util.Collections.reverse(list);
		int page = Math.max(1, (int) num(p.getOrDefault("page_no", "1"))), size = Math.max(1, (int) num(p.getOrDefault("page_rd", "10")));
		JSONArray users = new JSONArray();
		for (JSONObject u : members(rid))
			users.put(copy(u, "txtb_id", "txtb_name", "txtb_email", "fbid"));
		JSONArray messages = new JSONArray();
		for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) {
			JSONObject c = list.get(i), sender = user(c.optString("txtb_sid"));
			messages.put(o("chat_id", c.optString("chat_id"), "txtb_rid", rid, "txtb_sid", c.optString("txtb_sid"),
					"txtb_msg", c.optString("txtb_msg"), "chat_type", c.optString("chat_type"), "txtb_time", chatTime(c.optString("time")),
					"direction", c.optString("txtb_sid").equalsIgnoreCase(email) ? "out" : "in",
					"txtb_sid_img", sender == null ? "" : sender.optString("fbid"), "users", users));
		}
		return o("type", true, "txtb_rid", rid, "Next_page", page * size < list.size() ? String.valueOf(page + 1) : "0", "messages", messages);
	}

	private JSONObject sendChat(Map<String, String> p, Map<String, Upload> files) throws JSONException {
		JSONObject sender = user(p.get("txtb_sid"));
		String rid = sender == null ? "" : conversationId(p.get("txtb_rid"), sender.optString("txtb_email"));
		if (sender == null || !rid.contains(","))
			return o("type", false, "Message", "Error Sending Message", "Error", "Error Sending Message", "txtb_rid", str(p.get("txtb_rid")));
		String id = String.valueOf(max(chats, "chat_id", 0) + 1);
		String msg = files.get("txtb_msg") != null ? save("voice_" + id, files.get("txtb_msg")) : str(p.get("txtb_msg"));
		chats.add(o("chat_id", id, "txtb_rid", rid, "txtb_sid", sender.optString("txtb_email"),
				"chat_type", str(p.get("chat_type")).isEmpty() ? "text" : p.get("chat_type"), "txtb_msg", msg, "time", now()));
		return o("type", true, "Message", "Chat Message Sent", "txtb_rid", rid, "chat_id", id);
	}

	private JSONObject getChat(Map<String, String> p) throws JSONException {
		JSONObject c = chat(p.get("chat_id"));
		if (c == null)
			return o("type", false, "Message", "No Chat Found");
		JSONObject sender = user(c.optString("txtb_sid"));
		return o("type", true, "chat_id", c.optString("chat_id"), "txtb_rid", c.optString("txtb_rid"), "txtb_sid", c.optString("txtb_sid"),
				"txtb_name", sender == null ? "" : sender.optString("txtb_name"), "txtb_image", sender == null ? "" : sender.optString("fbid"),
				"user_type", passenger(c.optString("txtb_sid")) != null ? "p" : "d", "txtb_msg", c.optString("txtb_msg"),
				"chat_type", c.optString("chat_type"), "txtb_time", chatTime(c.optString("time")));
	}

	// ---------------------------------------------------------------- helpers

	/** Keeps an uploaded file and answers its URL under base/uploads/. */
	private String save(String prefix, Upload u) {
		String fn = u.fileName == null ? "" : u.fileName;
		String ext = fn.lastIndexOf('.') >= 0 ? fn.substring(fn.lastIndexOf('.')).replaceAll("[^A-Za-z0-9.]", "") : ".jpg";
		String name;
		do
			name = prefix.replaceAll("[^A-Za-z0-9_]", "") + "_" + (++counter) + ext;
		while (uploads.containsKey(name));
		uploads.put(name, u);
		return base + "/uploads/" + name;
	}

	/** The next id of a driver (drivers and passengers share one id space). */
	private long nextId() {
		return Math.max(max(drivers, "txtb_id", 0), max(passengers, "txtb_id", 0)) + 1;
	}

	/** The largest number in the field key (its digits, e.g. TXN5001 → 5001), at least min. */
	private static long max(List<JSONObject> list, String key, long min) {
		for (JSONObject o : list)
			min = Math.max(min, (long) num(o.optString(key).replaceAll("\\D", "")));
		return min;
	}

	private List<JSONObject> members(String rid) {
		List<JSONObject> r = new ArrayList<>();
		for (String id : rid.split(",")) {
			JSONObject u = find(drivers, "txtb_id", id);
			if (u == null)
				u = find(passengers, "txtb_id", id);
			if (u != null)
				r.add(u);
		}
		return r;
	}

	private static boolean member(String rid, String id) {
		for (String s : rid.split(","))
			if (s.trim().equals(id))
				return true;
		return false;
	}

	private static JSONObject find(List<JSONObject> list, String key, String value) {
		for (JSONObject o : list)
			if (value != null && o.optString(key).equalsIgnoreCase(value.trim()))
				return o;
		return null;
	}

	private static List<JSONObject> where(List<JSONObject> list, String key, String value) {
		List<JSONObject> r = new ArrayList<>();
		for (JSONObject o : list)
			if (value != null && o.optString(key).equalsIgnoreCase(value.trim()))
				r.add(o);
		return r;
	}

	/** A JSON object from key, value pairs. */
	static JSONObject o(Object... kv) throws JSONException {
		JSONObject r = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	/** The given keys of src as strings ("" when absent). */
	private static JSONObject copy(JSONObject src, String... keys) throws JSONException {
		JSONObject r = new JSONObject();
		for (String k : keys)
			r.put(k, src.optString(k));
		return r;
	}

	/** "lat,lng" (or ActivityNearDriverMap's "lat-lng") as {lat, lng}; null when it is not a position. */
	static double[] point(String s) {
		if (s == null)
			return null;
		s = s.trim();
		int sep = s.indexOf(',');
		for (int i = 1; sep < 0 && i < s.length(); i++)
			if (s.charAt(i) == '-' && Character.toUpperCase(s.charAt(i - 1)) != 'E')
				sep = i;
		try {
			double[] r = {Double.parseDouble(s.substring(0, sep).trim()), Double.parseDouble(s.substring(sep + 1).trim())};
			return Double.isNaN(r[0]) || Double.isNaN(r[1]) || Double.isInfinite(r[0]) || Double.isInfinite(r[1]) ? null : r;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Great-circle distance in km (haversine). */
	static double km(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	private static double num(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}

	private static String fmt(String format, double d) {
		return String.format(Locale.US, format, d);
	}

	static String now() {
		return new SimpleDateFormat(DATE, Locale.US).format(new Date());
	}

	private static String chatTime(String time) {
		try {
			return new SimpleDateFormat(CHAT_DATE, Locale.US).format(new SimpleDateFormat(DATE, Locale.US).parse(time));
		} catch (java.text.ParseException e) {
			return time;
		}
	}
}
