// Replacement of the app's web API server (a stand-in): accounts, sellers' stores, sessions, analytics, locations.
package server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import server.Data.User;

/**
 * Handlers take a parsed request and refuse bad input by throwing ApiServer.Refused with a message
 * meant for the user; otherwise they change the shared Data and mostly return a reply map started
 * from ApiServer.ok(). An access token maps to its user in data.tokens, and user() resolves it.
 * login and register issue a fresh token through signIn, which also opens a numbered session.
 * newSeller makes a seller record and setStore fills it, saving a decoded storefront image under a
 * new name only when its bytes differ from the stored image. Notes for users, such as new
 * passwords and QR codes, are appended to data.mails as text.
 */
final class AccountApi {
	private static final SecureRandom RANDOM = new SecureRandom();
	private final Data data;

	AccountApi(Data data) {
		this.data = data;
	}

	static String randomText(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	static boolean validEmail(String email) {
		return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	/** The signed-in user of the request's access_token; refused when there is none. */
	User user(ApiServer.Req r) {
		User u = data.tokens.get(r.get("access_token"));
		if (u == null)
			throw new ApiServer.Refused("Your session has expired. Please log in again.");
		return u;
	}

	private Map<String, Object> signIn(User u, String deviceToken) {
		String token = randomText(16);
		data.tokens.put(token, u);
		if (!deviceToken.isEmpty())
			u.deviceToken = deviceToken;
		Map<String, Object> m = ApiServer.ok();
		m.put("access_token", token);
		m.put("session_id", String.valueOf(openSession(u, deviceToken).id));
		return m;
	}

	private Data.Session openSession(User u, String deviceToken) {
		Data.Session s = new Data.Session();
		s.id = data.nextSession++;
		s.user = u;
		s.deviceToken = deviceToken;
		s.openedAt = Data.now();
		data.sessions.put(s.id, s);
		return s;
	}

	Object login(ApiServer.Req r) {
		String fb = r.get("facebook_id");
		User u = fb.isEmpty() ? data.userByEmail(r.get("email")) : data.userByFacebookId(fb);
		if (u == null || fb.isEmpty() && (u.password.isEmpty() || !u.password.equals(r.get("password"))))
			throw new ApiServer.Refused("Incorrect email or password.");
		Map<String, Object> m = signIn(u, r.get("device_token"));
		m.put("email", u.email);
		m.put("first_name", u.firstName);
		m.put("last_name", u.lastName);
		m.put("favorites", new ArrayList<>(u.favourites));
		m.put("postcode", u.postcode.isEmpty() ? null : u.postcode);
		Data.Location l = data.location(u.locationId);
		m.put("location_id", l == null ? null : String.valueOf(l.id));
		if (l != null)
			m.put("location_name", l.name);
		m.put("notification_range", u.notificationRange);
		m.put("max_notifications", u.maxNotifications);
		if (!u.facebookId.isEmpty())
			m.put("facebook_id", u.facebookId);
		if (u.seller != null) {
			Map<String, Object> s = store(u.seller);
			s.put("qr_code", u.seller.qrCode);
			m.put("seller", s);
		}
		return m;
	}

	Object logout(ApiServer.Req r) {
		User u = user(r);
		data.tokens.remove(r.get("access_token"));
		Data.Session s = data.sessions.get((int) Data.num(r.get("session_id")));
		if (s != null && s.user == u && s.closedAt == 0)
			s.closedAt = Data.now();
		if (!r.get("device_token").isEmpty() && u.deviceToken.equals(r.get("device_token")))
			u.deviceToken = "";
		return ApiServer.ok();
	}

	Object register(ApiServer.Req r) {
		String email = r.get("email").trim(), fb = r.get("facebook_id").trim();
		if (email.isEmpty() && !r.get("facebook_detail").isEmpty()) {
			// a Facebook sign-up takes the account's e-mail address when no other account has it
			try {
				Object fbEmail = ((Map<?, ?>) Json.read(r.get("facebook_detail"))).get("email");
				if (fbEmail instanceof String && validEmail((String) fbEmail) && data.userByEmail((String) fbEmail) == null)
					email = (String) fbEmail;
			} catch (RuntimeException e) {
				// no readable e-mail address in the Facebook details
			}
		}
		if (email.isEmpty() && fb.isEmpty())
			throw new ApiServer.Refused("Please enter an email address or connect with Facebook.");
		if (!email.isEmpty() && !validEmail(email))
			throw new ApiServer.Refused("Please fill in a valid email address.");
		if (fb.isEmpty() && r.get("password").length() < 6)
			throw new ApiServer.Refused("The password must have 6 or more characters.");
		if (!email.isEmpty() && data.userByEmail(email) != null)
			throw new ApiServer.Refused("Sorry, a user with this email address already exists.");
		if (!fb.isEmpty() && data.userByFacebookId(fb) != null)
			throw new ApiServer.Refused("This Facebook account has been used by another user.");
		User u = new User();
		u.id = data.nextUser++;
		u.email = email;
		u.password = r.get("password");
		u.facebookId = fb;
		u.facebookDetail = r.get("facebook_detail");
		u.firstName = r.get("first_name");
		u.lastName = r.get("last_name");
		u.postcode = r.get("postcode");
		u.locationId = r.get("location_id");
		Data.Location l = data.location(u.locationId);
		if (l != null && u.postcode.isEmpty())
			u.postcode = l.postcode;
		Data.Seller s = r.flag("seller") ? newSeller(u, r) : null;
		data.users.put(u.id, u);
		Map<String, Object> m = signIn(u, r.get("device_token"));
		if (s != null) {
			m.put("seller_identifier", s.id);
			m.put("qr_code", s.qrCode);
		}
		return m;
	}

	private Data.Seller newSeller(User u, ApiServer.Req r) {
		if (r.get("store_name").trim().isEmpty())
			throw new ApiServer.Refused("Please fill in the name of your business.");
		Data.Seller s = new Data.Seller();
		s.id = data.nextSeller++;
		s.owner = u;
		s.qrCode = "LOOCL-" + s.id + "-" + randomText(6);
		setStore(s, r);
		u.seller = s;
		data.sellers.put(s.id, s);
		data.mails.add("To " + u.email + ": your store's QR code is " + s.qrCode);
		return s;
	}

	private void setStore(Data.Seller s, ApiServer.Req r) {
		s.storeName = r.get("store_name");
		s.phone = r.get("phone_number");
		s.address = r.get("address");
		if (!r.get("latitude").trim().isEmpty() && !r.get("longitude").trim().isEmpty()) {
			s.lat = Data.num(r.get("latitude"));
			s.lon = Data.num(r.get("longitude"));
		}
		for (String c : Data.CATEGORIES)
			if (c.equals(r.get("products_category")))
				s.category = c;
		String img = r.get("image_storefront");
		if (!img.trim().isEmpty() && !Arrays.equals(decodeImage(img), data.images.get(s.imageStorefront))) {
			s.imageStorefront = "store_" + s.id + "_" + randomText(4) + ".png";
			data.images.put(s.imageStorefront, decodeImage(img));
		}
	}

	static byte[] decodeImage(String base64) {
		try {
			return Base64.getMimeDecoder().decode(base64.trim());
		} catch (IllegalArgumentException e) {
			throw new ApiServer.Refused("The image could not be read.");
		}
	}

	Object verifyEmail(ApiServer.Req r) {
		if (!validEmail(r.get("email").trim()))
			throw new ApiServer.Refused("Please fill in a valid email address.");
		if (data.userByEmail(r.get("email").trim()) != null)
			throw new ApiServer.Refused("Sorry, a user with this email address already exists.");
		return ApiServer.ok();
	}

	Object verifyFacebook(ApiServer.Req r) {
		User owner = data.userByFacebookId(r.get("facebook_id"));
		if (r.get("facebook_id").isEmpty())
			throw new ApiServer.Refused("No Facebook account given.");
		if (owner != null && owner != data.tokens.get(r.get("access_token")))
			throw new ApiServer.Refused("This Facebook account has been used by another user.");
		return ApiServer.ok();
	}

	Object forgotPassword(ApiServer.Req r) {
		String email = r.get("email").trim();
		if (!validEmail(email))
			throw new ApiServer.Refused("Please fill in a valid email address.");
		User u = data.userByEmail(email);
		if (u == null)
			throw new ApiServer.Refused("There is no account with this email address.");
		u.password = randomText(4);
		data.mails.add("To " + u.email + ": your new password is " + u.password);
		return ApiServer.ok();
	}

	Object updateCredentials(ApiServer.Req r) {
		User u = user(r);
		String email = r.get("email").trim(), old = r.get("old_password"), neu = r.get("new_password");
		if (old.isEmpty() ? !u.password.isEmpty() : !old.equals(u.password))
			throw new ApiServer.Refused("The old password is incorrect.");
		if (!validEmail(email))
			throw new ApiServer.Refused("Please fill in a valid email address.");
		User other = data.userByEmail(email);
		if (other != null && other != u)
			throw new ApiServer.Refused("Sorry, a user with this email address already exists.");
		if (neu.length() < 6)
			throw new ApiServer.Refused("The password must have 6 or more characters.");
		u.email = email;
		u.password = neu;
		return ApiServer.ok();
	}

	Object updateProfile(ApiServer.Req r) {
		User u = user(r);
		String fb = r.get("facebook_id").trim();
		if (!fb.isEmpty()) {
			User other = data.userByFacebookId(fb);
			if (other != null && other != u)
				throw new ApiServer.Refused("This Facebook account has been used by another user.");
		} else if (u.password.isEmpty() || u.email.isEmpty()) {
			throw new ApiServer.Refused("Please set an email and a password before disconnecting Facebook.");
		}
		if (!r.get("seller_id").isEmpty() && (u.seller == null || !String.valueOf(u.seller.id).equals(r.get("seller_id").trim())))
			throw new ApiServer.Refused("This account is not registered as this seller.");
		u.firstName = r.get("first_name");
		u.lastName = r.get("last_name");
		u.postcode = r.get("postcode");
		u.locationId = r.get("location_id");
		if (!r.get("notification_range").isEmpty())
			u.notificationRange = r.get("notification_range");
		if (!r.get("max_notifications").isEmpty())
			u.maxNotifications = r.get("max_notifications");
		u.facebookId = fb;
		u.facebookDetail = r.get("facebook_detail");
		Map<String, Object> m = ApiServer.ok();
		if (!r.get("seller_id").isEmpty()) {
			setStore(u.seller, r);
			m.put("image_storefront", u.seller.imageStorefront);
		}
		return m;
	}

	Object upgrade(ApiServer.Req r) {
		User u = user(r);
		if (u.seller != null)
			throw new ApiServer.Refused("This account is already registered as a seller.");
		Data.Seller s = newSeller(u, r);
		Map<String, Object> m = ApiServer.ok();
		m.put("seller_identifier", s.id);
		m.put("qr_code", s.qrCode);
		return m;
	}

	Object sessionCreate(ApiServer.Req r) {
		User u = user(r);
		Map<String, Object> m = ApiServer.ok();
		m.put("session_id", String.valueOf(openSession(u, r.get("device_token")).id));
		return m;
	}

	Object sessionUpdate(ApiServer.Req r) {
		User u = user(r);
		Data.Session s = data.sessions.get((int) Data.num(r.get("session_id")));
		if (s == null || s.user != u)
			throw new ApiServer.Refused("Unknown session.");
		s.closedAt = Data.now();
		return ApiServer.ok();
	}

	/** Records one analytics report (event, screen, deal_details, favourites, nearby_deals) as sent. */
	Object analytics(ApiServer.Req r, String kind) {
		if (!List.of("event", "screen", "deal_details", "favourites", "nearby_deals").contains(kind))
			return null;
		Map<String, String> rec = new LinkedHashMap<>(r.fields);
		rec.remove("access_token");
		User u = data.tokens.get(r.get("access_token"));
		rec.put("kind", kind);
		rec.put("user_id", u == null ? "" : String.valueOf(u.id));
		rec.put("received_at", String.valueOf(Data.now()));
		data.analytics.add(rec);
		return ApiServer.ok();
	}

	Object locations(ApiServer.Req r) {
		List<Object> list = new ArrayList<>();
		for (Data.Location l : data.locations) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("id", l.id);
			m.put("name", l.name);
			m.put("postcode", l.postcode);
			m.put("latitude", l.lat);
			m.put("longitude", l.lon);
			list.add(m);
		}
		Map<String, Object> m = ApiServer.ok();
		m.put("locations", list);
		return m;
	}

	/** The store object of the replies. */
	Map<String, Object> store(Data.Seller s) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", s.id);
		m.put("store_name", s.storeName);
		m.put("phone_number", s.phone);
		m.put("address", s.address);
		m.put("location", latLon(s));
		m.put("products_category", s.category);
		m.put("image_storefront", s.imageStorefront);
		m.put("image_logo", s.imageLogo);
		m.put("all_deals", new ArrayList<>(s.deals));
		return m;
	}

	static Map<String, Object> latLon(Data.Seller s) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("latitude", s.lat);
		m.put("longitude", s.lon);
		return m;
	}
}
