/*
 * Turns each row of a JDBC result set into an insertion-ordered map from column to value, and
 * builds random passwords from a 62-character alphabet of ASCII letters and digits with one shared
 * SecureRandom.
 */
package com.talririo.dbl;

import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import com.fasterxml.jackson.core.JsonProcessingException;

public class apiUtils {

	private static final String strChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	// One map of column name to value for each row, so that org.json and Jackson both see a JSON object
	public static List getJSONList(ResultSet resultSet) throws SQLException, JSONException, JsonProcessingException {
		List<Map<String, Object>> RowList = new ArrayList<>();
		ResultSetMetaData metaData = resultSet.getMetaData();
		while (resultSet.next()) {
			Map<String, Object> row = new LinkedHashMap<>();
			// JDBC columns count from 1; getColumnLabel gives the AS alias where there is one, and
			// when two columns share a label the later value replaces the earlier.
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				row.put(metaData.getColumnLabel(i), resultSet.getObject(i));
			}
			RowList.add(row);
		}
		return RowList;
	}

	public static String generateRandomPassword(int length) {
		StringBuilder password = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is an independent uniform pick from the 62, and a length of 0 gives
			// an empty string.
			password.append(strChars.charAt(random.nextInt(strChars.length())));
		}
		return password.toString();
	}
}
