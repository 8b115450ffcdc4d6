/*
 * Holds one saved entry: player and opponent names, text and a date, plus an id and active flag
 * that live only in memory. write and read cast their streams to DataOutputStream and
 * DataInputStream, so callers must pass those types. The two methods use the same field order, so
 * a written record reads back field for field.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * A mail, board or chat message. Only the names, text and date are serialized. recordId and active
 * are not.
 */
public class SaveRecord {
	
	private String playerName = "";
	private String opponentName = "";
	
	private String text = "";
	
	/**
	 * Defaults to the moment the object was created.
	 */
	private Date date = new Date();
	
	private int recordId;
	
	private boolean active;
	
	public SaveRecord() {
		super();
	}

	public SaveRecord(String playerName, 
			String opponentName, String text, Date date) {
		this.playerName = playerName;
		this.opponentName = opponentName;
		this.text = text;
		this.date = date;
	}
	
	/**
	 * Any stream other than a DataOutputStream makes the cast throw ClassCastException. The date
	 * goes out as a long of milliseconds since the epoch, and each string is limited to 65535
	 * encoded bytes by writeUTF.
	 */
	public void write(OutputStream stream) throws IOException {
		DataOutputStream output = (DataOutputStream)stream;
				
		output.writeUTF(playerName);
		output.writeUTF(opponentName);
		output.writeUTF(text);
		output.writeLong(date.getTime());
	}
	
	/**
	 * Fields are read in the same order write uses: player, opponent, text, then the date in
	 * milliseconds.
	 */
	public void read(InputStream stream) throws IOException {
		// A stream that ends early throws EOFException partway, and fields read before that point
		// have already been replaced.
		DataInputStream input = (DataInputStream)stream;
		
		playerName = input.readUTF();
		opponentName = input.readUTF();
		text = input.readUTF();
		
		date = new Date(input.readLong());
	}
	
	public String getPlayerName() {
		return playerName;
	}
	public void setPlayerName(String playerName) {
		this.playerName = playerName;
	}
	public void setOpponentName(String opponentName) {
		this.opponentName = opponentName;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public int getRecordId() {
		return recordId;
	}
	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}	
	
	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public String toString() {
		return super.toString();
	}
}
