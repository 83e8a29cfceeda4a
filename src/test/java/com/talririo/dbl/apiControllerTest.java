/*
 * Starts the whole application on a random port, points its mail at a GreenMail SMTP server on
 * port 3125, and drives each endpoint under /dblayer/ through TestRestTemplate. Helpers build the
 * JSON or multipart request and read the "status" code from the JSON reply. They also create users
 * with unique emails, so runs against a database that keeps its rows never collide. Some tests
 * check what the service stored by reading the database over JDBC with the app.db* settings, and
 * check what it sent by reading the received mails.
 */
package com.talririo.dbl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.mindrot.jbcrypt.BCrypt;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

// Each job of the service called over HTTP, on the PostgreSQL that db.sh starts and an in-process SMTP server
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "app.emailport=3125")
class apiControllerTest {

	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.port(3125))
			.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

	@Autowired
	private TestRestTemplate rest;

	@Value("${app.dbpath}")
	private String strDBPath;

	@Value("${app.dbuser}")
	private String strDBUser;

	@Value("${app.dbpass}")
	private String strDBPass;

	/**
	 * The body is sent as JSON unless it is a multipart form map, and a null body still carries
	 * the JSON content type. Every reply is parsed as one JSON object, so a reply that is not a
	 * JSON object throws JSONException here.
	 */
	private JSONObject call(HttpMethod method, String path, Object body) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(body instanceof MultiValueMap ? MediaType.MULTIPART_FORM_DATA : MediaType.APPLICATION_JSON);
		return new JSONObject(rest.exchange("/dblayer/" + path, method, new HttpEntity<>(body, headers), String.class).getBody());
	}

	/**
	 * The tests expect 0 on success and the negative codes -1, -2 and -3 on the failures they
	 * provoke.
	 */
	private int status(HttpMethod method, String path, Object body) {
		return call(method, path, body).getInt("status");
	}

	private JSONObject user(String email, String password) {
		return new JSONObject().put("fname", "Ann").put("lname", "Lee").put("email", email).put("password", password)
				.put("phone", "5550100").put("address", "1 Main St").put("city", "Springfield").put("state", "IL");
	}

	/**
	 * nanoTime makes each address new, so the duplicate-email check (which answers -2) never
	 * rejects a fresh user, even when the database keeps users from earlier runs.
	 */
	private String newUser(String password) {
		String email = "u" + System.nanoTime() + "@example.org";
		assertEquals(0, status(HttpMethod.POST, "CreateUserDetails/", user(email, password).toString()));
		return email;
	}

	/**
	 * An unknown email gives an empty array, not an error.
	 */
	private JSONArray lookUp(String email) {
		return call(HttpMethod.GET, "GetUserDetails/" + email, null).getJSONArray("userDetails");
	}

	private int login(String email, String password) {
		return status(HttpMethod.POST, "LoginUser/", new JSONObject().put("email", email).put("password", password).toString());
	}

	private long newUserId() {
		return lookUp(newUser("pw")).getJSONObject(0).getLong("id");
	}

	private void upload(long userId, byte[] data) {
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
		// ByteArrayResource has no filename of its own; overriding getFilename makes the part go
		// out as a file upload named notes.txt, which later tests expect in the filename column.
		form.add("file", new ByteArrayResource(data) {
			@Override
			public String getFilename() {
				return "notes.txt";
			}
		});
		form.add("userid", String.valueOf(userId));
		assertEquals(0, status(HttpMethod.POST, "UploadFileDetails/", form));
	}

	private JSONArray documents(long userId) {
		return call(HttpMethod.GET, "GetDocumetsDetails/" + userId, null).getJSONArray("documets");
	}

	/**
	 * Binds the single placeholder, asserts there is at least one row, and returns the cursor
	 * already on the first row. The caller's try-with-resources closes the connection, and the
	 * statement with it.
	 */
	private ResultSet query(Connection connection, String sql, Object value) throws Exception {
		PreparedStatement statement = connection.prepareStatement(sql);
		statement.setObject(1, value);
		ResultSet resultSet = statement.executeQuery();
		assertTrue(resultSet.next());
		return resultSet;
	}

	/**
	 * Counts backends that started after since, leaving out the one this check opens, found
	 * through pg_backend_pid(). A nonzero count means some later connection is still open.
	 */
	private int backendsSince(Timestamp since) throws Exception {
		try (Connection connection = DriverManager.getConnection(strDBPath, strDBUser, strDBPass)) {
			return query(connection, "SELECT count(*) FROM pg_stat_activity WHERE backend_start > ? AND pid <> pg_backend_pid()", since).getInt(1);
		}
	}

	@Test
	void registerStoresHashAndSendsWelcomeMail() throws Exception {
		String email = newUser("first-secret");
		try (Connection connection = DriverManager.getConnection(strDBPath, strDBUser, strDBPass)) {
			String stored = query(connection, "SELECT password FROM public.users WHERE email=?", email).getString(1);
			// jBCrypt hashes begin with $2a$, and checkpw confirms that the plain password matches
			// the stored hash.
			assertTrue(stored.startsWith("$2a$"));
			assertTrue(BCrypt.checkpw("first-secret", stored));
		}
		MimeMessage[] mails = greenMail.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals(email, mails[0].getAllRecipients()[0].toString());

		// A reused email and a missing state field each give -2. The "m" prefix makes the second
		// address unused, so only the missing field can cause its failure.
		assertEquals(-2, status(HttpMethod.POST, "CreateUserDetails/", user(email, "other").toString()));
		JSONObject missing = user("m" + email, "x");
		missing.remove("state");
		assertEquals(-2, status(HttpMethod.POST, "CreateUserDetails/", missing.toString()));
	}

	@Test
	void lookUpGivesTheUserAsObject() {
		String email = newUser("pw");
		JSONObject details = lookUp(email).getJSONObject(0);
		assertEquals(email, details.getString("email"));
		assertEquals("Ann", details.getString("fname"));
		assertEquals("5550100", details.getString("phone"));
		assertTrue(details.getLong("id") > 0);
		// The stored password column must not appear in the reply.
		assertFalse(details.has("password"));

		assertTrue(lookUp("nobody" + email).isEmpty());
	}

	@Test
	void updateChangesDetailsAndPassword() {
		String email = newUser("old-pw");
		// phone is sent as a number here but comes back as the string "5550199".
		JSONObject changed = user(email, "new-pw").put("city", "Shelbyville").put("phone", 5550199).put("zip", "62704")
				.put("updatedate", "2026-12-01 10:30:00");
		assertEquals(0, status(HttpMethod.PUT, "UpdateUserDetails/", changed.toString()));
		JSONObject details = lookUp(email).getJSONObject(0);
		assertEquals("Shelbyville", details.getString("city"));
		assertEquals("5550199", details.getString("phone"));
		assertEquals(0, login(email, "new-pw"));

		// An unparsable updatedate gives -2. The next request restores a valid date, so only the
		// removed zip can cause its -2.
		assertEquals(-2, status(HttpMethod.PUT, "UpdateUserDetails/", changed.put("updatedate", "yesterday").toString()));
		changed.remove("zip");
		assertEquals(-2, status(HttpMethod.PUT, "UpdateUserDetails/", changed.put("updatedate", "2026-12-02 10:30:00").toString()));
	}

	@Test
	void loginChecksThePassword() {
		String email = newUser("right-pw");
		assertEquals(0, login(email, "right-pw"));
		// -2 is a wrong password, -3 an unknown email, and -1 a body that is not JSON.
		assertEquals(-2, login(email, "wrong-pw"));
		assertEquals(-3, login("nobody" + email, "right-pw"));
		assertEquals(-1, status(HttpMethod.POST, "LoginUser/", "not json"));
	}

	@Test
	void uploadStoresTheDocument() throws Exception {
		long userId = newUserId();
		upload(userId, "stored bytes".getBytes());
		try (Connection connection = DriverManager.getConnection(strDBPath, strDBUser, strDBPass)) {
			ResultSet row = query(connection, "SELECT filename, filedata, filesize, created_date, content_type FROM public.documents WHERE user_id=?", userId);
			assertEquals("notes.txt", row.getString("filename"));
			assertArrayEquals("stored bytes".getBytes(), row.getBytes("filedata"));
			// "stored bytes" is 6 + 1 + 5 = 12 bytes.
			assertEquals(12, row.getInt("filesize"));
			assertTrue(row.getTimestamp("created_date") != null);
			assertEquals("text/plain", row.getString("content_type"));
		}
	}

	@Test
	void listGivesDocumentsWithTheirBytes() {
		long userId = newUserId();
		assertTrue(documents(userId).isEmpty());
		upload(userId, new byte[] { 0, 1, 2, (byte) 255 });
		JSONObject document = documents(userId).getJSONObject(0);
		assertEquals(userId, document.getLong("user_id"));
		assertEquals("notes.txt", document.getString("filename"));
		// filedata arrives as a Base64 string, and the byte 255 checks that a value outside ASCII
		// survives the round trip.
		assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, Base64.getDecoder().decode(document.getString("filedata")));
	}

	@Test
	void deleteRemovesTheDocument() {
		long userId = newUserId();
		upload(userId, "gone soon".getBytes());
		long docId = documents(userId).getJSONObject(0).getLong("id");
		JSONObject body = new JSONObject().put("user_id", userId);
		// Without doc_id the delete is refused with -2.
		assertEquals(-2, status(HttpMethod.DELETE, "DeleteFileDetails/", body.toString()));
		assertEquals(0, status(HttpMethod.DELETE, "DeleteFileDetails/", body.put("doc_id", docId).toString()));
		assertTrue(documents(userId).isEmpty());
	}

	@Test
	void forgotPasswordMailsANewOne() throws Exception {
		String email = newUser("forgotten-pw");
		// Taken before the call, so only connections opened from then on are counted.
		Timestamp since = new Timestamp(System.currentTimeMillis());
		assertEquals(0, status(HttpMethod.POST, "retrievepass/" + email, null));
		// the call closes its database connections: a closed one leaves pg_stat_activity shortly after
		for (int i = 0; i < 10 && backendsSince(since) > 0; i++)
			Thread.sleep(50);
		// After at most ten 50 ms waits, about half a second, no backend opened since the call may
		// remain.
		assertEquals(0, backendsSince(since));
		MimeMessage[] mails = greenMail.getReceivedMessages();
		// The newest mail is the reset mail, because registering earlier in this test also sent a
		// welcome mail.
		MimeMessage mail = mails[mails.length - 1];
		assertEquals(email, mail.getAllRecipients()[0].toString());
		String body = (String) ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent();
		// The new password is read from the HTML body as eight letters or digits. It must log in,
		// while the old password must stop working.
		Matcher matcher = Pattern.compile("New Password: <span class=\"highlight\">([A-Za-z0-9]{8})<").matcher(body);
		assertTrue(matcher.find());
		assertEquals(0, login(email, matcher.group(1)));
		assertEquals(-2, login(email, "forgotten-pw"));

		// An unknown email gives -1. Once the SMTP server is stopped, the same known email gives
		// -2.
		assertEquals(-1, status(HttpMethod.POST, "retrievepass/nobody" + email, null));
		greenMail.stop();
		assertEquals(-2, status(HttpMethod.POST, "retrievepass/" + email, null));
	}
}
