package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Saved game entry. Only the names, gameId and date are serialized. rank and active are not.
 */
public class SaveRecord {
	
	private String playerName = "";
	private String opponentName = "";
	
	private String gameId = "";
	
	private Date date = new Date();
	
	private int rank;
	
	private boolean active;
	
	public SaveRecord() {
		super();
	}

	public SaveRecord(String playerName, 
			String opponentName, String gameId, Date date) {
		this.playerName = playerName;
		this.opponentName = opponentName;
		this.gameId = gameId;
		this.date = date;
	}
	
	public void write(OutputStream stream) throws IOException {
		// The stream must be a DataOutputStream, or the cast throws ClassCastException.
		DataOutputStream output = (DataOutputStream)stream;
				
		output.writeUTF(playerName);
		output.writeUTF(opponentName);
		output.writeUTF(gameId);
		output.writeLong(date.getTime());
	}
	
	/**
	 * Fields are read in the same order write uses: player, opponent, gameId, then the date in
	 * milliseconds.
	 */
	public void read(InputStream stream) throws IOException {
		DataInputStream input = (DataInputStream)stream;
		
		playerName = input.readUTF();
		opponentName = input.readUTF();
		gameId = input.readUTF();
		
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
	public String getGameId() {
		return gameId;
	}
	public void setGameId(String gameId) {
		this.gameId = gameId;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public int getRank() {
		return rank;
	}
	public void setRank(int rank) {
		this.rank = rank;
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
