/*
 * Handles user accounts and stored documents for a storage web service. Each public method parses
 * its input (a JSON string, an email, an id or an uploaded file), opens its own JDBC connection
 * from the injected settings, binds values into a PreparedStatement and hands it to the shared
 * apiDB helper. It then wraps the helper's integer or row-list result in an APIResponse. Every
 * response these methods build carries HTTP 200, so callers must read the status code inside
 * APIResponse to tell success from failure. Passwords are stored only as BCrypt hashes, and
 * account creation and password reset send HTML mail through apiEmail, set up from the injected
 * mail properties.
 */
package com.talririo.dbl;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import javax.mail.MessagingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.HtmlUtils;

@Service
public class apiService {

	private apiDB objDB = new apiDB();

	/**
	 * JDBC URL, user and password from application properties. They go both to objDB through
	 * InitDB and straight to DriverManager in GetConnection, so the helper and the connections
	 * opened here always target the same database.
	 */
	@Value("${app.dbpath}")
	private String strDBPath;

	@Value("${app.dbuser}")
	private String strDBUser;

	@Value("${app.dbpass}")
	private String strDBPass;

	/**
	 * Mail server settings from application properties; InitEmail hands host, port, auth flag, TLS
	 * flag, user and password to each new apiEmail.
	 */
	@Value("${app.emailauth}")
	private String strEmailAuth;

	@Value("${app.emailhost}")
	private String strEmailHost;

	@Value("${app.emailusertm}")
	private String strEmailUser;

	@Value("${app.emailpasstm}")
	private String strEmailPwd;

	@Value("${app.emailport}")
	private String strEmailPort;

	@Value("${app.emailtls}")
	private String strEmailTls;

	@Value("${app.emailstr}")
	private String strEmailStr;

	@Value("${app.emailsub}")
	private String strEmailSub;

	@Value("${app.emailfoot}")
	private String strEmailFoot;

	/**
	 * Copies the three injected database settings into objDB. Every public method calls this
	 * before running a statement, so objDB never runs with unset values once the bean is in use.
	 */
	private void InitDB() {
		objDB.SetDBPath(this.strDBPath);
		objDB.SetDBUser(this.strDBUser);
		objDB.SetDBPass(this.strDBPass);
	}

	/**
	 * Sets the server properties on a freshly created apiEmail. It must run before SetMimeMessage
	 * and sendEmail, which both use the configured session.
	 */
	private void InitEmail(apiEmail objEmail) {
		objEmail.setupServerProperties(this.strEmailHost, this.strEmailPort,this.strEmailAuth, this.strEmailTls, 
				this.strEmailUser, this.strEmailPwd);
	}

	/**
	 * Opens a new connection on each call; the caller owns it and closes it in its finally block.
	 * Any failure, such as a bad URL, missing driver or refused login, is printed and rethrown as
	 * a bare SQLException, so callers report it through their SQL status code.
	 */
	private Connection GetConnection() throws SQLException{
		try {
			return DriverManager.getConnection(this.strDBPath, this.strDBUser, this.strDBPass);
		} catch (Exception e) {
			System.out.println(e);
			throw new SQLException();
		}
	}
	
	/**
	 * Uses BCrypt with a cost factor of 12 (2^12 key-expansion rounds) and a fresh random salt on
	 * each call. The salt is embedded in the returned hash, so hashing the same password twice
	 * gives different strings; compare with checkPassword, never with equals.
	 */
	public static String hashPassword(String plainPassword) {
        String salt = BCrypt.gensalt(12);
        return BCrypt.hashpw(plainPassword, salt);
    }

    /**
     * Re-hashes the plain password with the salt and cost read from the stored hash, and returns
     * true only if the results match.
     */
    public static boolean checkPassword(String plainPassword, String hashedPassword) {
        return BCrypt.checkpw(plainPassword, hashedPassword);
    }

	/************** User API  ****************/

	public ResponseEntity<APIResponse> CreateUserDetails(String strClientDetails) {
		// Registers a user from a JSON body and returns the status from InsertDatapreStatement.
		// The status is -2 when the JSON is malformed or a key is missing, and -1 when the
		// connection or statement fails. A welcome mail goes out only when the insert returns 0.
		APIResponse responce = null;
		Connection connectionlocal = null;
		PreparedStatement preparedStatement = null;
		try {
			InitDB();

			// All eight keys are required. getString throws JSONException for an absent key, so a
			// body without "state" returns status -2 before any connection is opened.
			JSONObject obj = new JSONObject(strClientDetails);
			String fname = obj.getString("fname");
			String lname = obj.getString("lname");
			String email = obj.getString("email");
			String getpassword = obj.getString("password");
			// Only the BCrypt hash is bound to the insert; the plain password is not stored.
			String password = hashPassword(getpassword);
			String phone = obj.getString("phone");
			String address = obj.getString("address");
			String city = obj.getString("city");
			String state = obj.getString("state");


			String Psql = "INSERT INTO public.users(fname, lname, email, password, phone, address, city, state) VALUES (?, ?, ?, ?, ?, ?, ?, ?);";

			connectionlocal = GetConnection();
			preparedStatement = connectionlocal.prepareStatement(Psql);
			preparedStatement.setString(1, fname);
			preparedStatement.setString(2, lname);
			preparedStatement.setString(3, email);
			preparedStatement.setString(4, password);
			preparedStatement.setString(5, phone);
			preparedStatement.setString(6, address);
			preparedStatement.setString(7, city);
			preparedStatement.setString(8, state);

			// The insert result is passed to the caller unchanged. The welcome mail's own return
			// value is ignored, so a failed mail still yields status 0 when the row was written.
			int RETQuery = objDB.InsertDatapreStatement(preparedStatement);
			if(RETQuery == 0) {
				// Welcome Mail
				SendWlcomeMail(email,fname);
			}

			responce = new APIResponse(RETQuery);
			return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);

		} catch (org.json.JSONException e) {
			e.printStackTrace();
			responce = new APIResponse(-2);
			return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);
		} catch (SQLException e1) {
			e1.printStackTrace();
			responce = new APIResponse(-1);
			return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);
		}finally {
			// Runs on every exit path, including the JSON error path where neither object was
			// created yet; the null checks cover those early failures.
			try {
				if (connectionlocal != null)
					connectionlocal.close();
				if (preparedStatement != null)
					preparedStatement.close();
			}
			catch(SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds and sends the HTML welcome message to one address. It returns 0 once sendEmail
	 * completes; any exception from setup, message building or sending is swallowed and turned
	 * into -1.
	 */
	public int SendWlcomeMail(String email, String First_Name) {
		try {
			apiEmail objEmail = new apiEmail();
			InitEmail(objEmail);
			String strSubject = "Welcome to Our Storage Website - Get Started Today!";
			// The first name comes from the client, so it is HTML-escaped; a name such as "<b>Ann"
			// shows as literal text instead of changing the markup.
			String strBody = 
					"<html>" +
							"<head>" +
							"  <style>" +
							"    body {" +
							"      font-family: Arial, sans-serif;" +
							"      line-height: 1.6;" +
							"      color: #444;" +
							"      max-width: 600px;" +
							"      margin: 0 auto;" +
							"    }" +
							"    .heading {" +
							"      font-size: 28px;" +
							"      font-weight: bold;" +
							"      color: #007BFF;" +
							"    }" +
							"    .highlight {" +
							"      font-weight: bold;" +
							"      color: #007BFF;" +
							"    }" +
							"    .steps {" +
							"      list-style: decimal;" +
							"      padding-left: 30px;" +
							"    }" +
							"    .footer {" +
							"      margin-top: 30px;" +
							"      color: #777;" +
							"      font-size: 14px;" +
							"    }" +
							"    .signature {" +
							"      font-weight: bold;" +
							"    }" +
							"  </style>" +
							"</head>" +
							"<body>" +
							"  <p class=\"heading\">Dear "+ HtmlUtils.htmlEscape(First_Name) +",</p>" +
							"  <p>" +
							"    We are thrilled to welcome you to our storage website, where we make organizing and managing your digital life a breeze! Your account has been successfully created, and we can't wait to help you get started." +
							"  </p>" +
							"  <p>" +
							"    At <span class=\"highlight\">[Your Website Name]</span>, we understand the importance of secure and convenient data storage. Whether you need to store important documents, cherished memories, or precious files, our platform offers you the space and tools to keep your data safe and accessible from anywhere." +
							"  </p>" +
							"  <p>" +
							"    <strong>Here's a quick overview of what you can expect from our storage website:</strong>" +
							"  </p>" +
							"  <ul class=\"steps\">" +
							"    <li class=\"highlight\">Secure Data Storage:</li>" +
							"    <p>" +
							"      We utilize state-of-the-art encryption and security measures to ensure your files are safe from prying eyes. Your data's privacy is our top priority." +
							"    </p>" +
							"    <li class=\"highlight\">User-Friendly Interface:</li>" +
							"    <p>" +
							"      Our intuitive interface makes it easy to upload, organize, and manage your files effortlessly. With just a few clicks, you'll be able to access your documents, photos, and videos whenever you need them." +
							"    </p>" +
							"    <li class=\"highlight\">Flexible Plans:</li>" +
							"    <p>" +
							"      We offer various storage plans tailored to suit your needs. Whether you're an individual user or a business, we have the right plan for you." +
							"    </p>" +
							"    <li class=\"highlight\">Cross-Platform Access:</li>" +
							"    <p>" +
							"      Access your files on any device, be it your computer, tablet, or smartphone. Our website is designed to be responsive and user-friendly across all platforms." +
							"    </p>" +
							"    <li class=\"highlight\">24/7 Support:</li>" +
							"    <p>" +
							"      If you ever need assistance or have any questions, our dedicated support team is available around the clock to help you." +
							"    </p>" +
							"  </ul>" +
							"  <p>" +
							"    Now, it's time to get started! Here's what you should do next:" +
							"  </p>" +
							"  <ol class=\"steps\">" +
							"    <li>Log in to your account using the following link: [Your Login URL]</li>" +
							"    <li>Explore the various features and options available to you.</li>" +
							"    <li>Start uploading and organizing your files.</li>" +
							"  </ol>" +
							"  <p>" +
							"    If you have any questions or need guidance, don't hesitate to reach out to us at [Your Support Email]. We're here to make your experience seamless and enjoyable." +
							"  </p>" +
							"  <p>" +
							"    Once again, welcome to <span class=\"highlight\">[Your Website Name]</span>! We are excited to have you on board, and we look forward to being part of your digital storage journey." +
							"  </p>" +
							"  <p class=\"footer\">" +
							"    Happy organizing!<br>" +
							"    Best regards,<br>" +
							"    <span class=\"signature\">[Your Name]</span><br>" +
							"    [Your Title/Position]<br>" +
							"    [Your Website Name]" +
							"  </p>" +
							"</body>" +
							"</html></html>";

			// SetMimeMessage takes an array of recipients; here it holds just the new user's
			// address.
			String[] arr = { email };
			objEmail.SetMimeMessage(strSubject, strBody, arr);
			objEmail.sendEmail();
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	public ResponseEntity<APIResponse> GetUserDetails(String email) {
		// Created before the try so the catch block can set a failure status on the same object it
		// returns.
		APIResponse responce = new APIResponse();
		Connection connectionlocal = null;
		PreparedStatement preparedStatement = null;
		try {
			InitDB();
			List<String> ListData = null;
			
			// The password column is left out of the select, so the hash is never returned to the
			// client.
			String Psql = "SELECT id, fname, lname, email, phone, address, city, state FROM public.users WHERE email=?;";
			
			connectionlocal = GetConnection();

			preparedStatement = connectionlocal.prepareStatement(Psql);
			preparedStatement.setString(1, email);

			// The rows go into the response as they are, and status 0 is set whatever the list
			// holds. A caller must inspect userDetails to learn whether the email matched a user.
			ListData = objDB.GetDataListStatement(preparedStatement);

			responce.setUserDetails(ListData);
			responce.setStatus(0);
			return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);

		} catch (SQLException | NullPointerException e1) {
			e1.printStackTrace();
			responce.setStatus(-1);
			return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);
		}finally {
			try {
				if (connectionlocal != null)
					connectionlocal.close();
				if (preparedStatement != null)
					preparedStatement.close();
			}
			catch(SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Overwrites a user's profile from a JSON body and returns the status from
	 * UpdateDatapreStatement. The status is -2 when a key is missing, the JSON is malformed, or
	 * updatedate cannot be parsed. It is -1 when the connection or statement fails.
	 */
	public ResponseEntity<APIResponse> UpdateUserDetails(String strData) {
		APIResponse responce = null;
		Connection connectionlocal = null;
		PreparedStatement preparedStatement = null;
		try {
			InitDB();
			
			JSONObject obj = new JSONObject(strData);
			String fname = obj.getString("fname");
			String lname = obj.getString("lname");
			String email = obj.getString("email");
			String getpassword = obj.getString("password");
			// The password is re-hashed with a new salt on every update, so the stored hash
			// changes even when the client sends the same password.
			String password = hashPassword(getpassword);
			long phone = obj.getLong("phone");
			String address = obj.getString("address");
			String city = obj.getString("city");
			String state = obj.getString("state");
			String zip = obj.getString("zip");
			// updatedate must follow the Timestamp.valueOf layout, date then a space then hh:mm:ss
			// with optional fraction. A value with a 'T' between date and time throws
			// IllegalArgumentException and yields status -2.
			String updatedate = obj.getString("updatedate");
			
			// The email is both a value set and the WHERE key. Parameters 3 and 11 carry the same
			// value, so the row is found by the address it already has.
			String Psql = "UPDATE public.users SET fname=?, lname=?, email=?, password=?, phone=?, address=?, city=?, state=?, zip=?, updatedate=?  WHERE email=?;";
			
			connectionlocal = GetConnection();
			preparedStatement = connectionlocal.prepareStatement(Psql);
			preparedStatement.setString(1, fname);
			preparedStatement.setString(2, lname);
			preparedStatement.setString(3, email);
			preparedStatement.setString(4, password);
			preparedStatement.setLong(5, phone);
			preparedStatement.setString(6, address);
			preparedStatement.setString(7, city);
			preparedStatement.setString(8, state);
			preparedStatement.setString(9, zip);
			preparedStatement.setTimestamp(10, Timestamp.valueOf(updatedate));
			preparedStatement.setString(11, email);

			// The helper's result is passed through unchanged as the response status.
			int RETQuery = objDB.UpdateDatapreStatement(preparedStatement);

			
			responce = new APIResponse(RETQuery);
			return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);

		} catch (org.json.JSONException |IllegalArgumentException |NullPointerException e) {
			e.printStackTrace();
			responce = new APIResponse(-2);
			return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);
		} catch (SQLException e1) {
			e1.printStackTrace();
			responce = new APIResponse(-1);
			return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);
		}finally {
			try {
				if (connectionlocal != null)
					connectionlocal.close();
				if (preparedStatement != null)
					preparedStatement.close();
			}
			catch(SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/************* User Login Credential **********/
	
	public ResponseEntity<APIResponse> LoginUserCheck(String strClientDetails) {
		// Checks a login. It returns 0 when the password matches the stored hash, -2 when it does
		// not, and -3 when no user has that email. It returns -1 for malformed JSON, a missing
		// key, an IllegalArgumentException or a database failure.
		APIResponse responce = null;
		Connection connectionlocal = null;
		PreparedStatement preparedStatement = null;
		try {
			JSONObject obj = new JSONObject(strClientDetails);
			String email = obj.getString("email");
			String password = obj.getString("password");

			// Here the JSON is parsed before InitDB, so a bad body fails without touching the
			// database settings.
			InitDB();
			List<String> ListData = null;
			
			String Psql = "SELECT email, password FROM public.users WHERE email=?;";
			
			connectionlocal = GetConnection();

			preparedStatement = connectionlocal.prepareStatement(Psql);
			preparedStatement.setString(1, email);

			ListData = objDB.GetDataListStatement(preparedStatement);
			// An unknown email stops here with -3, before any hash comparison is attempted.
			if(ListData.size() == 0) {
				responce = new APIResponse(-3);
				return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);
			}
			
			// Only the first returned row is read, taking its email and password fields; any
			// further rows with the same email are ignored.
			JSONArray jsonArray = new JSONArray(ListData);
			JSONObject jsonObject = jsonArray.getJSONObject(0);
			String Username = jsonObject.getString("email");
			String DbPassword = jsonObject.getString("password");
			
			System.out.println("Username from UI="+ email);
			System.out.println("Username from DB="+ Username);
			
			// BCrypt compares the submitted plain password with the stored hash; the hash itself
			// is never compared as a string.
			boolean CheckUnamePwdFlag = checkPassword(password, DbPassword);
			
			if(CheckUnamePwdFlag) {
				System.err.println("Successfully Match");
				responce = new APIResponse(0);
				return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);
			}else {
				responce = new APIResponse(-2);
				return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);
			}

		} catch (org.json.JSONException |IllegalArgumentException e) {
			e.printStackTrace();
			responce = new APIResponse(-1);
			return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);
		} catch (SQLException e1) {
			e1.printStackTrace();
			responce = new APIResponse(-1);
			return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);
		}finally {
			try {
				if (connectionlocal != null)
					connectionlocal.close();
				if (preparedStatement != null)
					preparedStatement.close();
			}
			catch(SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/************ Document Upload API ***********/
	
	public ResponseEntity<APIResponse> UploadFileDetails(MultipartFile file, long user_id) {
    	// Stores an uploaded file as one row. The whole content is read into memory with getBytes
    	// and bound as bytes next to the owner id, name, size, upload time and content type. The
    	// status is -2 when reading the upload fails or an argument is rejected, -1 on database
    	// failure, and otherwise the insert result.
    	APIResponse responce = null;
		Connection connectionlocal = null;
		PreparedStatement preparedStatement = null;
		try {
			InitDB();
			
			String filename = file.getOriginalFilename();
			byte[] filedata = file.getBytes();
			// getSize returns a long; it is narrowed to int to match the setInt binding for the
			// filesize column.
			int filesize = (int) file.getSize();
			// The upload time is taken from the server clock in its default time zone, not
			// supplied by the client.
			LocalDateTime createdDate = LocalDateTime.now();
			String contentType = file.getContentType();
			
			String Psql = "INSERT INTO public.documents(user_id, filename, filedata, filesize, created_date, content_type) VALUES (?, ?, ?, ?, ?, ?);";
			connectionlocal = GetConnection();
			preparedStatement = connectionlocal.prepareStatement(Psql);
			preparedStatement.setLong(1, user_id);
			preparedStatement.setString(2, filename);
			preparedStatement.setBytes(3, filedata);
			preparedStatement.setInt(4, filesize);
			preparedStatement.setTimestamp(5, Timestamp.valueOf(createdDate));
			preparedStatement.setString(6, contentType);

			int RETQuery = objDB.InsertDatapreStatement(preparedStatement);
			
			responce = new APIResponse(RETQuery);
			return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);

		} catch (IOException  | IllegalArgumentException e) {
			e.printStackTrace();
			responce = new APIResponse(-2);
			return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);
		} catch (SQLException e1) {
			e1.printStackTrace();
			responce = new APIResponse(-1);
			return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);
		}finally {
			try {
				if (connectionlocal != null)
					connectionlocal.close();
				if (preparedStatement != null)
					preparedStatement.close();
			}
			catch(SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Deletes one document and returns the status from DeleteDatapreStatement. The status is -2
	 * for malformed JSON or a missing user_id or doc_id key, and -1 on database failure.
	 */
	public ResponseEntity<APIResponse> DeleteFileDetails(String jsondata) {
    	APIResponse responce = null;
		Connection connectionlocal = null;
		PreparedStatement preparedStatement = null;
		try {
			InitDB();
			
			JSONObject obj = new JSONObject(jsondata);
			long userid = obj.getLong("user_id");
			long docid = obj.getLong("doc_id");
			
			// Both ids must match. A doc_id that belongs to a different user_id matches no row, so
			// nothing is deleted.
			String Psql = "DELETE FROM public.documents WHERE user_id=? and id=?;";
			connectionlocal = GetConnection();
			preparedStatement = connectionlocal.prepareStatement(Psql);
			preparedStatement.setLong(1, userid);
			preparedStatement.setLong(2, docid);

			int RETQuery = objDB.DeleteDatapreStatement(preparedStatement);
			
			responce = new APIResponse(RETQuery);
			return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);

		} catch (org.json.JSONException e) {
			e.printStackTrace();
			responce = new APIResponse(-2);
			return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);
		} catch (SQLException e1) {
			e1.printStackTrace();
			responce = new APIResponse(-1);
			return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);
		}finally {
			try {
				if (connectionlocal != null)
					connectionlocal.close();
				if (preparedStatement != null)
					preparedStatement.close();
			}
			catch(SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public ResponseEntity<APIResponse> GetDocumetsDetails(long User_id) {
		// Lists every document row for a user, file bytes included. Status 0 is set whatever the
		// list holds, so an empty list and a list of documents both report success; only a SQL
		// error or NullPointerException gives -1.
		APIResponse responce = new APIResponse();
		Connection connectionlocal = null;
		PreparedStatement preparedStatement = null;
		try {
			InitDB();
			List<String> ListData = null;

			String Psql = "SELECT id, user_id, filename, filedata, filesize, created_date, content_type FROM public.documents WHERE user_id=?;";
			
			connectionlocal = GetConnection();

			preparedStatement = connectionlocal.prepareStatement(Psql);
			preparedStatement.setLong(1, User_id);

			ListData = objDB.GetDataListStatement(preparedStatement);

			responce.setDocumets(ListData);
			responce.setStatus(0);
			return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);

		} catch (SQLException | NullPointerException e1) {
			e1.printStackTrace();
			responce.setStatus(-1);
			return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);
		}finally {
			try {
				if (connectionlocal != null)
					connectionlocal.close();
				if (preparedStatement != null)
					preparedStatement.close();
			}
			catch(SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/********* Forgot Password **************/
	
	public ResponseEntity<APIResponse> GetUserCredentials(String strUserName) {
		// Resets a forgotten password. It looks up the email, stores the hash of a new random
		// 8-character password, then mails the plain value to that address. The status is 0 once
		// the mail is sent, -1 for an unknown email, -4 when the update does not return 0, -2 when
		// sending fails, and -3 on any database error.
		APIResponse responce = new APIResponse();
		Connection connectionlocal = null;
		PreparedStatement preparedStatement = null;
		try {
			InitDB();
			List<String> ListData = null;

			String Psql = "SELECT id, fname, lname, email FROM public.users WHERE email=?;";
			connectionlocal = GetConnection();

			preparedStatement = connectionlocal.prepareStatement(Psql);
			preparedStatement.setString(1, strUserName);

			ListData = objDB.GetDataListStatement(preparedStatement);
			System.out.println(ListData.toString() +", "+ ListData.size());
			
			String strpass = "";
			String strEmailBody ="";
			String strEmailsb = "";

			// An unknown email stops here with -1, before any password is generated or changed.
			if(ListData.size() == 0) {
				responce.setStatus(-1);
				return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);
			}
			
			JSONArray jsonArray = new JSONArray(ListData);
			JSONObject jsonObject = jsonArray.getJSONObject(0);
			String First_Name = jsonObject.getString("fname");
			
			// The plain password is kept only in this local variable for the mail body; only its
			// BCrypt hash is written to the database.
			strpass = apiUtils.generateRandomPassword(8);
			String password = hashPassword(strpass);
			
			String Psql2 = "UPDATE public.users SET password=? WHERE email=?;";
			// The lookup connection is closed and a new one opened for the update, so the finally
			// block only has the second connection left to close.
			connectionlocal.close();
			connectionlocal = GetConnection();
			preparedStatement = connectionlocal.prepareStatement(Psql2);
			preparedStatement.setString(1, password);
			preparedStatement.setString(2, strUserName);

			int RETQuery = objDB.UpdateDatapreStatement(preparedStatement);
			// The mail is sent only after the update reports 0, so a user is never sent a password
			// that was not stored.
			if(RETQuery != 0) {
				responce.setStatus(-4);
				return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);
			}
			
			apiEmail objEmail = new apiEmail();
			InitEmail(objEmail);
			strEmailBody =
					"<html>" +
							"<head>" +
							"  <style>" +
							"    body {" +
							"      font-family: Arial, sans-serif;" +
							"      line-height: 1.6;" +
							"      color: #444;" +
							"      max-width: 600px;" +
							"      margin: 0 auto;" +
							"    }" +
							"    .heading {" +
							"      font-size: 28px;" +
							"      font-weight: bold;" +
							"      color: #007BFF;" +
							"    }" +
							"    .highlight {" +
							"      font-weight: bold;" +
							"      color: #007BFF;" +
							"    }" +
							"    .footer {" +
							"      margin-top: 30px;" +
							"      color: #777;" +
							"      font-size: 14px;" +
							"    }" +
							"    .signature {" +
							"      font-weight: bold;" +
							"    }" +
							"  </style>" +
							"</head>" +
							"<body>" +
							"  <p class=\"heading\">Dear "+ HtmlUtils.htmlEscape(First_Name) +",</p>" +
							"  <p>" +
							"    We received a request to reset your account password. Don't worry; we've got you covered!" +
							"  </p>" +
							"  <p>" +
							"    Your new password has been generated and is provided below. Please use this password to log in to your account. Once logged in, we recommend changing it to a more memorable password for security purposes." +
							"  </p>" +
							"  <p>" +
							"    <strong>New Password: <span class=\"highlight\">"+ strpass +"</span></strong>" +
							"  </p>" +
							"  <p>" +
							"    If you did not initiate this password reset request or have any concerns, please contact our support team immediately at [Your Support Email]. Your account's security is our priority, and we are here to assist you." +
							"  </p>" +
							"  <p>" +
							"    Thank you for using <span class=\"highlight\">[Your Website Name]</span>! We are committed to providing a secure and seamless experience for all our users." +
							"  </p>" +
							"  <p class=\"footer\">" +
							"    Best regards,<br>" +
							"    <span class=\"signature\">[Your Name]</span><br>" +
							"    [Your Title/Position]<br>" +
							"    [Your Website Name]" +
							"  </p>" +
							"</body>" +
							"</html>";
			
			strEmailsb = "Your Password Reset Request - [Your Website Name]";

			// The lookup email itself is the only recipient, so the new password goes to the
			// address that owns the account.
			String[] arr = { strUserName };
			objEmail.SetMimeMessage(strEmailsb, strEmailBody, arr);
			objEmail.sendEmail();
			responce.setStatus(0);
			return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);

		} catch (MessagingException e1) {
			e1.printStackTrace();
			responce.setStatus(-2);
			return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);
		} catch (SQLException e) {
			e.printStackTrace();
			responce.setStatus(-3);
			return new ResponseEntity<APIResponse>(responce, HttpStatus.OK);
		}finally {
			try {
				if (connectionlocal != null)
					connectionlocal.close();
				if (preparedStatement != null)
					preparedStatement.close();
			}
			catch(SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
