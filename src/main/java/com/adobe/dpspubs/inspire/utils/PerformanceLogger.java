/*
 * Records wall-clock timings of named actions in memory and writes them out as XML, plus a
 * separate list of network log strings written as a binary file. startTimeStamp or timeStamp
 * creates an entry, endTimeStamp completes it, and writePerformanceMetricToFile serializes every
 * entry through writeXml and then empties the table. init must store a Context before any write or
 * delete, because the files go to the app's external files directory.
 */
package com.adobe.dpspubs.inspire.utils;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

public class PerformanceLogger {

	private PerformanceLogger() {}
	
	/**
	 * Gates only the recording methods; addNetworkLog and the write and delete methods ignore it.
	 */
	public static boolean isPerformanceLogEnabled = true;
	
	/**
	 * Markers that writeXml looks for in a description, splitting the text around them into
	 * separate elements; ENTITY_ID is checked first.
	 */
	public static String URL = "url=";
	public static String ENTITY_ID = "entityID=";
	
	private static PerformanceLogger instance = null;
	
	private static Context context;
	
	/**
	 * The outer key is the description and the inner key the action. Each new start replaces the
	 * whole inner table for that description, so only the latest action per description is kept.
	 */
	private static Hashtable<String,Hashtable<String,PerformanceLogMessage>> _hashTable = new Hashtable<String, Hashtable<String,PerformanceLogMessage>>();
	
	private static List<String> networkLog = new ArrayList<String>();
	
	public static void init(Context ctx) {
		context = ctx;
	}
	
	/**
	 * Records an instant event: start and end are stamped back to back, so its total is usually 0
	 * ms or a few ms.
	 */
	public static void timeStamp(String action, String desc) {
		if (isPerformanceLogEnabled) {
			PerformanceLogMessage plm = new PerformanceLogMessage(action, desc);
			plm.start();
			plm.end();
			
			Hashtable<String,PerformanceLogMessage> hashTable = new Hashtable<String, PerformanceLogMessage>();
			hashTable.put(action, plm);
			_hashTable.put(desc, hashTable);
			
            DpsLog.d(DpsLogCategory.PERFORMANCE,"%s %s timestamp %s", action, desc, plm.getEndTime());
		}
	}
	
	/**
	 * Begins a timing that endTimeStamp completes when given the same action and description.
	 * Calling it again with the same description discards any earlier entry under it.
	 */
	public static void startTimeStamp(String action, String desc) {
		if (isPerformanceLogEnabled) {
			PerformanceLogMessage plm = new PerformanceLogMessage(action, desc);
			
			Hashtable<String,PerformanceLogMessage> hashTable = new Hashtable<String, PerformanceLogMessage>();
			hashTable.put(action, plm);
			_hashTable.put(desc, hashTable);
			
			plm.start();
			
            DpsLog.d(DpsLogCategory.PERFORMANCE,"%s %s start %s", action, desc, plm.getStartTime());
		}
	}
	
	public static void endTimeStamp(String action, String desc) {
		if (isPerformanceLogEnabled) {
			// An end whose description and action do not match the latest start is ignored without
			// logging.
			if (_hashTable.containsKey(desc)) {
				Hashtable<String,PerformanceLogMessage> hashTable = _hashTable.get(desc);
				if (hashTable.containsKey(action)) {
					PerformanceLogMessage plm = hashTable.get(action);
					plm.end();
					
                    DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s end %s", action, desc, plm.getEndTime());
                    DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s total %s", action, desc, plm.getTotalTime());
				} 
			}
		}
	}
	
	/**
	 * Same as the two-argument end, but also keeps the cache header value and response code, which
	 * writeXml emits only when xCache is non-empty.
	 */
	public static void endTimeStamp(String action, String desc, String xCache, int responseCode) {
		if (isPerformanceLogEnabled) {
			if (_hashTable.containsKey(desc)) {
				Hashtable<String,PerformanceLogMessage> hashTable = _hashTable.get(desc);
				if (hashTable.containsKey(action)) {
					PerformanceLogMessage plm = hashTable.get(action);
					plm.end(xCache, responseCode);
					
                    DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s end %s", action, desc, plm.getEndTime());
                    DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s total %s", action, desc, plm.getTotalTime());
				} 
			}
		}
	}
	
	public static void addNetworkLog(String data) {
		networkLog.add(new String(data));
	}
	
	/**
	 * Leaves networkLog untouched. A missing Context or unavailable external storage raises an
	 * exception that is only logged.
	 */
	public static void deletePerformanceMetricFile() {
		try {
			final File f = new File(context.getExternalFilesDir(null).getAbsolutePath(), "performance_log.xml");
			if (f.exists()) {
				f.delete();
			}
			
			_hashTable.clear();
		} catch (Exception e) {
			Log.e("PerformanceLogger", "Exception:", e);
		}
	}
	
	public static void writePerformanceMetricToFile() {
		try {
			File file = new File(context.getExternalFilesDir(null).getAbsolutePath(), "performance_log.xml");
			// The file is created before the XML is built, so a failure in writeXml leaves
			// whatever file was already there, or a new empty one.
			file.createNewFile();
	
			byte[] data = new String(writeXml(_hashTable)).getBytes();
	
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e("PerformanceLogger", "Exception:", e);
		} catch (IOException e) {
			Log.e("PerformanceLogger", "Exception:", e);
		} catch (Exception e) {
			Log.e("PerformanceLogger", "Exception:", e);
		}
		
		// Runs after the try block, so the timings are dropped even when writing failed.
		_hashTable.clear();
	}
	
	public static void writeNetworkLog() {
		try {
			File file = new File(context.getExternalFilesDir(null).getAbsolutePath(), "network_log.txt");
			file.createNewFile();
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);
			
			for (String element : networkLog) {
				// writeUTF prefixes each string with a two-byte length and encodes it in modified
				// UTF-8. A string needing more than 65535 bytes throws UTFDataFormatException, an
				// IOException caught below; nothing is written, and the list is still cleared
				// afterwards.
				out.writeUTF(element);
			}
			
			byte[] data = baos.toByteArray();
			
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e("PerformanceLogger", "Exception:", e);
		} catch (IOException e) {
			Log.e("PerformanceLogger", "Exception:", e);
		} catch (Exception e) {
			Log.e("PerformanceLogger", "Exception:", e);
		}
		
		networkLog.clear();
	}
	
	/**
	 * Emits one logs element per entry with the action, the description (split into description
	 * plus entity_id or url), optional x_cache and response_code, and the three times. Failures
	 * are logged and rethrown as RuntimeException.
	 */
	private static String writeXml(Hashtable<String,Hashtable<String,PerformanceLogMessage>> _hashTable) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "performance");
			Set<Map.Entry<String, Hashtable<String, PerformanceLogMessage>>> entries = _hashTable.entrySet();
			for (Map.Entry<String, Hashtable<String, PerformanceLogMessage>> entry : entries) {
				Hashtable<String, PerformanceLogMessage> hashTable = entry.getValue();
				Set<Map.Entry<String, PerformanceLogMessage>> subEntries = hashTable.entrySet();
				for (Map.Entry<String, PerformanceLogMessage> subEntry : subEntries) {
					PerformanceLogMessage plm = subEntry.getValue();
					
					if (plm.getEndTime().isEmpty()) {
						plm._endTime = plm._startTime;
					}
					
					serializer.startTag("", "logs");
					serializer.startTag("", "action");
					serializer.text(plm.getAction());
					serializer.endTag("", "action");
					
					String description = plm.getDescription();
					// split keeps the text before the first marker as the description and the text
					// after it as the id, so 'open article entityID=abc' gives 'open article ' and
					// 'abc'. A marker at the very end leaves no second element, so index 1 throws
					// and the whole write fails.
					if (description.contains(ENTITY_ID)) {
						serializer.startTag("", "description");
						serializer.text(description.split(ENTITY_ID)[0]);
						serializer.endTag("", "description");
						
						serializer.startTag("", "entity_id");
						serializer.text(description.split(ENTITY_ID)[1]);
						serializer.endTag("", "entity_id");
					} else if (description.contains(URL)) {
						serializer.startTag("", "description");
						serializer.text(description.split(URL)[0]);
						serializer.endTag("", "description");
						
						serializer.startTag("", "url");
						serializer.text(description.split(URL)[1]);
						serializer.endTag("", "url");
					} else {
						serializer.startTag("", "description");
						serializer.text(description);
						serializer.endTag("", "description");
					}
					
					String xCache = plm.getXCache();
					if (xCache != null && !xCache.isEmpty()) {
						serializer.startTag("", "x_cache");
						serializer.text(xCache);
						serializer.endTag("", "x_cache");
					}
					
					// Written only with a non-empty x_cache, so a code passed alongside a null or
					// empty xCache is dropped.
					String responseCode = Integer.toString(plm.getResponseCode());
					if (xCache != null && !xCache.isEmpty()) {
						serializer.startTag("", "response_code");
						serializer.text(responseCode);
						serializer.endTag("", "response_code");
					}
					
					serializer.startTag("", "time_stamp_start");
					serializer.text(plm.getStartTime());
					serializer.endTag("", "time_stamp_start");
					
					
					serializer.startTag("", "time_stamp_end");
					serializer.text(plm.getEndTime());
					serializer.endTag("", "time_stamp_end");
					
					serializer.startTag("", "total_time");
					serializer.text(plm.getTotalTime());
					serializer.endTag("", "total_time");
					
					serializer.endTag("", "logs");
				}
			}
			serializer.endTag("", "performance");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			Log.e("PerformanceLogger", "Exception:", e);
			throw new RuntimeException(e);
		} 
	}
	
	static class PerformanceLogMessage {
		String _action;
		String _description;
		
		String _startTime;
		String _endTime;
		
		String _xCache;
		int _responseCode;
		
		PerformanceLogMessage(String action, String description) {
			_action = action;
			_description = description;
			_endTime = "Empty"; // to contain a value in case end() is not sent
		}
		
		void start() {
			// h is the 1 to 12 hour with no AM or PM marker. A new formatter is built on every
			// call, so none is shared between threads.
			_startTime = new SimpleDateFormat("yyyy-MM-dd h:mm:ss.SSS").format(new Date());
		}
		
		void end() {
			_endTime = new SimpleDateFormat("yyyy-MM-dd h:mm:ss.SSS").format(new Date());
		}
		
		void end(String xCache, int responseCode) {
			_endTime = new SimpleDateFormat("yyyy-MM-dd h:mm:ss.SSS").format(new Date());
			_xCache = xCache;
			_responseCode = responseCode;
		}
		
		String getAction() { return _action; }
		String getStartTime() { return _startTime; }
		String getEndTime() { return _endTime; }
		/**
		 * Parses both stamps and returns their absolute difference plus ' ms', so 10:15:02.250 to
		 * 10:15:03.100 gives '850 ms'. An unended entry gives '0' with no unit, and a parse
		 * failure gives an empty string.
		 */
		String getTotalTime() {
			String strTime = "";
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd h:mm:ss.SSS");
			try {
				Date d1 = formatter.parse(_startTime);
				if (_endTime.equals("Empty")) {
					strTime = "0";
				} else {
					Date d2 = formatter.parse(_endTime);
					long diff = Math.abs(d1.getTime() - d2.getTime());
					strTime = diff + " ms";
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			return strTime;
		}
		
		String getDescription() { return _description; }
		
		String getXCache() { return _xCache; }
		int getResponseCode() { return _responseCode; }
	}
}
