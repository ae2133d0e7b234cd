/*
 * Drives a dispenser through a local service. Each dispense sends open, dispense and close
 * requests through a ServerConnection to localhost port 9003, then waits for the result as a JSON
 * datagram on UDP localhost port 9999. The socket is bound before the requests go out and is
 * closed once a result arrives or on a later failure. All integers are pulled from the JSON
 * "content" string and read in groups of four per cassette. Any socket, timeout or parse failure
 * yields zero-count ERROR results.
 */
package utilities.dispensers;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.dispensers.DispenseResult.Status;
import utilities.requests.GenmegaCloseDispenserRequest;
import utilities.requests.GenmegaDispenseRequest;
import utilities.requests.GenmegaOpenDispenserRequest;

public class GenmegaDispenser implements DispenserInterface {

	/**
	 * Every open, dispense and close request goes to the service on localhost port 9003.
	 */
	private ServerConnection sc = new ServerConnection("localhost", 9003);
	private Thread listener;
	private String socketMessage;

	/**
	 * Cassette count that sizes the bill array, the open request and the list of error results.
	 */
	private int nCassettes = 3;

	/**
	 * open and close bracket each dispense request; both dispense methods keep the order open,
	 * dispense, close.
	 */
	private void open() {
		GenmegaOpenDispenserRequest openReq = new GenmegaOpenDispenserRequest(nCassettes);
		sc.submitRequestRaw(openReq.compileRequest(), openReq.getEndpointString());
	}

	private void close() {
		GenmegaCloseDispenserRequest closeReq = new GenmegaCloseDispenserRequest();
		sc.submitRequestRaw(closeReq.compileRequest(), closeReq.getEndpointString());
	}

	/**
	 * Dispenses all cassettes at once and listens on a socket
	 * for the response.
	 */
	@Override
	public List<DispenseResult> optimizedDispense(int[] bills) throws IOException {
		// 65507 is the largest UDP payload over IPv4, so a result datagram is never truncated.
		byte[] buffer = new byte[65507];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		List<DispenseResult> results = new ArrayList<DispenseResult>();
		GenmegaDispenseRequest dispenseReq = new GenmegaDispenseRequest(bills);
		DatagramSocket socket=null;
		try {
			// The socket is bound before the request is sent, so the result datagram cannot arrive
			// unheard. If binding fails, nothing is dispensed and each cassette gets a zero-count
			// ERROR result.
			socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("localhost"), 9999));
		} catch (Exception e) {
			MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error creating socket", e);
			for (int i=0; i<nCassettes; i++) {
				results.add(new DispenseResult(0, 0, Status.ERROR));
			}
			return results;
		}
		open();
		sc.submitRequestRaw(dispenseReq.compileRequest(), dispenseReq.getEndpointString());
		close();
		try {
			while (true) {
				// Each receive waits up to 35 seconds. Messages without a dispense result are
				// skipped and restart the wait, and a timeout falls into the catch below, giving
				// ERROR for every cassette.
				socket.setSoTimeout(35000); // Set timeout to 35 seconds
				socket.receive(packet); // Wait for a packet
				String packetData = new String(packet.getData(), 0, packet.getLength()); // Extract the data from the
																							// packet
				JsonReader jsonReader = Json
						.createReader(new StringReader(packetData));
				JsonObject json = jsonReader.readObject();
				String content = json.getString("content");
				MultiLogger.log(MultiLoggerLevel.DEBUG, "GENMEGA DISPENSER socket message: " + json);
				if (content.contains("Dispense result")) {
					// Each cassette result is four numbers: cassette, ?, dispensed, rejected
					List<Integer> parsedResults = parseIntsFromDevdString(content);
					// Example: parsed numbers [1, 0, 5, 0, 2, 0, 3, 1] give cassette 1 with 5
					// dispensed and 0 rejected, and cassette 2 with 3 dispensed and 1 rejected.
					// Results are appended in message order, not indexed by cassette.
					for (int i=0; i<parsedResults.size(); i+=4){
						int cassette = parsedResults.get(i);
						int dispensed = parsedResults.get(i+2);
						int rejected = parsedResults.get(i+3);
						// cassette is 1-based, so bills[cassette-1] is the amount requested from
						// it; SUCCESS needs an exact match.
						Status status = (dispensed == bills[cassette-1])?Status.SUCCESS : Status.ERROR;
						results.add(new DispenseResult(dispensed, rejected, status));
						MultiLogger.log(MultiLoggerLevel.DEBUG, "Returning Cassette " + cassette + " Dispense Result: Dispensed " + dispensed + " Rejected " + rejected);
					}
					break;
				}
			}
			socket.close();
			return results;
		} catch (Exception e) {
			MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error on socket listener", e);
			if (socket != null) {
				socket.close();
			}
			for (int i=0; i<nCassettes; i++) {
				results.add(new DispenseResult(0, 0, Status.ERROR));
			}
			return results;
		}
	}
	
	@Override
	public int getMaxBillsPerDispense() {
		return 30;
	}
	
	@Override
	public int getNumberOfCassettes() {
		return nCassettes;
	}

	/**
	 * Dispense a single cassette for a single dispense.
	 */
	@Override
	public DispenseResult dispense(int cassette, int quantity) {
		// A full-length bill array with only this cassette set; for example, cassette 2 with
		// quantity 5 gives [0, 5, 0].
		int[] bills = new int[nCassettes];
		bills[cassette-1] = quantity;
		byte[] buffer = new byte[65507];
		DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
		DispenseResult res = null;
		GenmegaDispenseRequest dispenseReq = new GenmegaDispenseRequest(bills);
		DatagramSocket socket=null;
		try {
			socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("localhost"), 9999));
		} catch (Exception e) {
			// Nothing is dispensed when the result could not be heard.
			MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error creating socket", e);
			return new DispenseResult(0, 0, Status.ERROR);
		}
		open();
		sc.submitRequestRaw(dispenseReq.compileRequest(), dispenseReq.getEndpointString());
		close();
		try {
			while (true) {
				socket.setSoTimeout(35000); // Set timeout to 35 seconds
				socket.receive(packet); // Wait for a packet
				String packetData = new String(packet.getData(), 0, packet.getLength()); // Extract the data from the
																							// packet
				JsonReader jsonReader = Json.createReader(new StringReader(packetData));
				JsonObject json = jsonReader.readObject();
				String content = json.getString("content");
				MultiLogger.log(MultiLoggerLevel.DEBUG, "GENMEGA DISPENSER socket message: " + json);
				// Only the result message naming this cassette ends the wait; all other messages
				// are skipped.
				if (content.contains("Dispense result for cassette " + cassette)) {
					List<Integer> results = parseIntsFromDevdString(content);
					// SUCCESS needs the first number to be this cassette and the third, the
					// dispensed count, to equal quantity. A count mismatch gives ERROR with the
					// counts as reported.
					if (results.get(0) == cassette && results.get(2) == quantity) {
						res = new DispenseResult(results.get(2), results.get(3), Status.SUCCESS);
					}
					else if (results.get(0) == cassette) {
						res = new DispenseResult(results.get(2), results.get(3), Status.ERROR);
					}
					MultiLogger.log(MultiLoggerLevel.DEBUG, "Returning Cassette " + results.get(0) + " Dispense Result: Dispensed " + results.get(2) + " Rejected " + results.get(3));
					break;
				}
			}
			socket.close();
			return res;
		} catch (Exception e) {
			MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error on socket listener", e);
			if (socket != null) {
				socket.close();
			}
			return new DispenseResult(0, 0, Status.ERROR);
		}
	}
	
	
	/**
	 * Returns each run of digits bounded by word boundaries, in order; for example, "cassette 2: 5
	 * 0" yields [2, 5, 0]. Digits joined to letters, as in "A12", are not matched. A run too large
	 * for an int throws NumberFormatException, which the callers' catch turns into ERROR.
	 */
	private List<Integer> parseIntsFromDevdString(String content) {
		// Regular expression to match numbers
		Pattern pattern = Pattern.compile("\\b\\d+\\b");
		Matcher matcher = pattern.matcher(content);
		// List to store the extracted integers
		ArrayList<Integer> results = new ArrayList<Integer>();
		// Find and add matched integers to the list
		while (matcher.find()) {
		    results.add(Integer.parseInt(matcher.group()));
		}
		return results;
	}
}
