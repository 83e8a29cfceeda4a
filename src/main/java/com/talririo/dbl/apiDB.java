/*
 * Opens JDBC connections through DriverManager with settings stored by three setters, which must
 * run before any connecting method. Query methods turn result sets into string lists via
 * apiUtils.getJSONList; the write methods run a caller-prepared statement and report success as 0
 * and failure as a negative code. Every method closes the statement it ran.
 */
package com.talririo.dbl;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.json.JSONException;

public class apiDB {

	private String strDBPath; 
	private String strDBUser;
	private String strDBPass;
	
	public void SetDBPath(String strPath) {
		strDBPath = strPath;		
	}
	
	public void SetDBUser(String strUser) {
		strDBUser = strUser;		
	}
	
	public void SetDBPass(String strPass) {
		strDBPass = strPass;		
	}

	// Returns null when the connection cannot be opened
	private Connection GetConnection() {
		try {
			return DriverManager.getConnection(strDBPath,strDBUser,strDBPass);
		}catch(Exception e) {
			System.out.println(e);
			return null;
		}	
	}
	
	/**
	 * Runs a raw SQL string on a new connection; a failed connection, an SQL error or a JSON
	 * conversion error all surface as an SQLException with no message, after the stack trace is
	 * printed.
	 */
	public List<String> GetDataList(String strQuery) throws SQLException {
		
		Statement statement = null;
		ResultSet resultSet = null;	
		Connection  connectionlocal = null;	
		try {					
			connectionlocal = GetConnection();
			if (connectionlocal == null)
				throw new SQLException();
			statement = connectionlocal.createStatement();
			System.out.println("Query to be executed is :" + strQuery);
			resultSet = statement.executeQuery(strQuery);
			return apiUtils.getJSONList(resultSet);
		} catch (
				SQLException | JSONException | com.fasterxml.jackson.core.JsonProcessingException e) {
			e.printStackTrace();
			throw new SQLException();
		} finally {
			if (resultSet != null) {
				resultSet.close();
			}
			if (statement != null) {
				statement.close();
			}
			if (connectionlocal != null) {
				connectionlocal.close();
			}
		}

	}

	/**
	 * Executes a statement the caller prepared and closes it afterwards, so pstd cannot be reused;
	 * errors become a messageless SQLException as in GetDataList.
	 */
	public List<String> GetDataListStatement(PreparedStatement pstd) throws SQLException {
	  
	      ResultSet resultSet = null;	
		  try {
			  System.out.println("Query to be executed is :" + pstd);
			  resultSet = pstd.executeQuery();
			  return apiUtils.getJSONList(resultSet);
		} catch (
				SQLException | JSONException | com.fasterxml.jackson.core.JsonProcessingException e) {
			e.printStackTrace();
			throw new SQLException();
		} finally {
			if (resultSet != null) {
				resultSet.close();
			}
			if (pstd != null) {
			  pstd.close();
			}
		}

	}
	
	
	// Returns 0 on success, -2 on a duplicate key violation, -1 on any other error
	public int InsertDatapreStatement (PreparedStatement pstd) throws SQLException {

		String str = "";
		 
        Connection  connectionlocal = null;
	
		try {	
		    connectionlocal = GetConnection();	    
		    System.out.println("Query to be executed is :" + pstd);
				pstd.executeUpdate();
			return 0;
		} catch (SQLException e) {
			e.printStackTrace();
			str = e.getMessage();
			System.out.println(str);
			// indexOf > 0 needs the phrase after the start of the message: "ERROR: duplicate key
			// value violates..." gives a positive index and -2, while a message starting with the
			// phrase gives 0 and -1.
			if( str.indexOf("duplicate key value") > 0)
				return -2;
			else
			   return -1;
		} finally {
			
			if (pstd != null) {
				pstd.close();
			}
			if (connectionlocal != null) {
				connectionlocal.close();
			}
		}

	}
	
	
	/**
	 * Returns 0 even when no row matched, since the update count is ignored; any SQLException
	 * gives -1.
	 */
	public int UpdateDatapreStatement (PreparedStatement pstd) throws SQLException {

		Connection  connectionlocal = null;
		
		try {
			
			connectionlocal = GetConnection();
			System.out.println(pstd);
			pstd.executeUpdate();
			return 0;
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		} finally {
			if (pstd != null) {
				pstd.close();
			}
			if (connectionlocal != null) {
				connectionlocal.close();
			}
			
			}	

	}

	public int DeleteDatapreStatement(PreparedStatement pstd) throws SQLException {	 	
		try {	
			System.out.println("Query to be executed is :" + pstd);
			pstd.executeUpdate();
			return 0;
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		} finally {		
			if (pstd != null) {
				pstd.close();
			}		
		}

	}
	
}
