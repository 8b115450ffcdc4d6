/*
 * Builds one outgoing message as bytes and sends it in a single write. Setters fill fields, and
 * write picks which fields go out from kind and code, so a field that is set but not used by that
 * pair is not sent. Strings default to empty, so writeUTF works on any string left unset. The
 * message is built in a memory buffer first, so the target stream receives nothing if a step
 * throws before the end.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Messages start with kind, version and code, followed by a body chosen by kind and code. Unknown
 * codes send no code-specific body.
 */
public class GameMessage {
	
	/**
	 * Kinds 1, 2 and 3 have bodies; any other kind sends only the header.
	 */
	private byte kind;
	
	private String version;
	private byte code;
	
	private String userName = "";
	private String password = "";
	
	private String playerId = "";
	private String email = "";
	private String phone = "";
	private String displayName = "";
	
	private byte gameCode;
	
	private SaveRecord record = null;
	private byte slot;
	
	private String opponentName = "";
	
	private int gameIndex;
	
	private byte speed;
	
	private int moveTime;
	
	private int elapsed;
	
	/**
	 * Starts as an empty table rather than null.
	 */
	private RecordTable moves = new RecordTable();
	
	public GameMessage(byte kind, String version, byte code) {
		this.kind = kind;
		this.version = version;
		this.code = code;
	}

	/**
	 * The header is the kind byte, the version as modified UTF-8 after a 2-byte length, then the
	 * code byte.
	 */
	public void write(OutputStream stream) throws IOException {
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(ba);
		
		output.writeByte(kind);
		output.writeUTF(version);
		output.writeByte(code);
		
		if(kind == 1) {
			switch (getCode()) {
			
			case 1:
			case 3:
				output.writeUTF(userName);
				output.writeUTF(password);
				// A trailing zero byte follows the credentials.
				output.writeByte(0);
				break;
			
			case 2:
				output.writeUTF(playerId);
				output.writeByte(0);
				break;
			
			// Code 4 writes a zero byte and then the version again.
			case 4:
				output.writeByte(0);
				output.writeUTF(version);
				break;
			
			case 5:
				output.writeUTF(playerId);
				output.writeByte(gameCode);
				break;
			
			case 6:
				output.writeUTF(playerId);
				output.writeUTF(email);
				output.writeUTF(phone);
				output.writeUTF(displayName);
				break;
			
			case 8:
				output.writeUTF(playerId);
				// SaveRecord.write casts its stream to DataOutputStream, so output must be passed
				// here rather than ba.
				record.write(output);
				output.writeByte(slot);
				break;
			
			case 9:
				output.writeUTF(playerId);
				output.writeByte(slot);
				break;
			
			default:
				break;
			
			}
		}
		
		// Kind 2 and kind 3 bodies begin with playerId.
		if(kind == 2) {
			output.writeUTF(playerId);
			
			switch (getCode()) {
			
			// Codes 2 and 7 send gameIndex and elapsed as 4-byte ints; codes 3, 4, 5 and 10 send
			// only gameIndex.
			case 2:
			case 7:
				output.writeInt(gameIndex);
				output.writeInt(elapsed);
				break;
			
			case 3:
			case 4:
			case 5:
			case 10:
				output.writeInt(gameIndex);
				break;
			
			// Code 1 sends the opponent name, then gameCode, speed and moveTime.
			case 1:
				output.writeUTF(opponentName);
				output.writeByte(gameCode);
				output.writeByte(speed);
				output.writeInt(moveTime);
				break;
			
			default:
				break;
			
			}
		}
		
		if(kind == 3) {
			output.writeUTF(playerId);
			
			// A boolean flag tells the reader whether a record follows, so kind 3 allows a null
			// record.
			if(record != null) {
				output.writeBoolean(true);
				record.write(output);
			} else {
				output.writeBoolean(false);
			}
			
			switch (getCode()) {
			
			case 2:
				output.writeInt(gameIndex);
				output.writeInt(elapsed);
				// The moves are written only for code 2.
				moves.write(output);
				break;
			
			case 4:
			case 8:
				output.writeInt(gameIndex);
				output.writeInt(elapsed);
				break;
			
			default:
				break;
			
			}
		}
		
		// The bytes are taken before the DataOutputStream is closed; it writes straight through to
		// ba, so nothing is still pending.
		byte[] data = ba.toByteArray();
		output.close();
		
		// The whole message goes out in one write call, and the stream is neither flushed nor
		// closed here.
		stream.write(data);
	}

	public byte getCode() {
		return code;
	}

	public byte getKind() {
		return kind;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}

	public void setGameIndex(int gameIndex) {
		this.gameIndex = gameIndex;
	}

	public void setGameCode(byte gameCode) {
		this.gameCode = gameCode;
	}

	public void setSpeed(byte speed) {
		this.speed = speed;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setRecord(SaveRecord record) {
		this.record = record;
	}

	public void setSlot(byte slot) {
		this.slot = slot;
	}

	public void setMoveTime(int moveTime) {
		this.moveTime = moveTime;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setOpponentName(String opponentName) {
		this.opponentName = opponentName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setMoves(RecordTable moves) {
		this.moves = moves;
	}

	public void setPlayerId(String playerId) {
		this.playerId = playerId;
	}

	public void setElapsed(int elapsed) {
		this.elapsed = elapsed;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
