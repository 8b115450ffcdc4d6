package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Messages start with kind, name and code, followed by a body chosen by kind and code. Unknown
 * codes send no code-specific body.
 */
public class GameMessage {
	
	private byte kind;
	
	private String name;
	private byte code;
	
	private String userName = "";
	private String password = "";
	
	private String gameId = "";
	private String sessionKey = "";
	private String hostName = "";
	private String displayName = "";
	
	private byte points;
	
	private SaveRecord record = null;
	private byte slot;
	
	private String board = "";
	
	private int position;
	
	private byte flags;
	
	private int seed;
	
	private int elapsed;
	
	private RecordTable extraData = new RecordTable();
	
	public GameMessage(byte kind, String name, byte code) {
		this.kind = kind;
		this.name = name;
		this.code = code;
	}

	public void write(OutputStream stream) throws IOException {
		// Encodes into memory first, so an IOException during encoding writes nothing to stream.
		ByteArrayOutputStream ba = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(ba);
		
		output.writeByte(kind);
		output.writeUTF(name);
		output.writeByte(code);
		
		if(kind == 1) {
			switch (getCode()) {
			
			case 1:
			case 3:
				output.writeUTF(userName);
				output.writeUTF(password);
				output.writeByte(0);
				break;
			
			case 2:
				output.writeUTF(gameId);
				output.writeByte(0);
				break;
			
			// Code 4 writes a zero byte and then the name again.
			case 4:
				output.writeByte(0);
				output.writeUTF(name);
				break;
			
			case 5:
				output.writeUTF(gameId);
				output.writeByte(points);
				break;
			
			case 6:
				output.writeUTF(gameId);
				output.writeUTF(sessionKey);
				output.writeUTF(hostName);
				output.writeUTF(displayName);
				break;
			
			case 8:
				output.writeUTF(gameId);
				// record must be set for kind 1 code 8, or this throws NullPointerException.
				record.write(output);
				output.writeByte(slot);
				break;
			
			case 9:
				output.writeUTF(gameId);
				output.writeByte(slot);
				break;
			
			default:
				break;
			
			}
		}
		
		// Kind 2 and kind 3 bodies begin with gameId.
		if(kind == 2) {
			output.writeUTF(gameId);
			
			switch (getCode()) {
			
			case 2:
			case 7:
				output.writeInt(position);
				output.writeInt(elapsed);
				break;
			
			case 3:
			case 4:
			case 5:
			case 10:
				output.writeInt(position);
				break;
			
			case 1:
				output.writeUTF(board);
				output.writeByte(points);
				output.writeByte(flags);
				output.writeInt(seed);
				break;
			
			default:
				break;
			
			}
		}
		
		if(kind == 3) {
			output.writeUTF(gameId);
			
			// A boolean flag tells the reader whether a SaveRecord follows.
			if(record != null) {
				output.writeBoolean(true);
				record.write(output);
			} else {
				output.writeBoolean(false);
			}
			
			switch (getCode()) {
			
			case 2:
				output.writeInt(position);
				output.writeInt(elapsed);
				// extraData is written only for code 2.
				extraData.write(output);
				break;
			
			case 4:
			case 8:
				output.writeInt(position);
				output.writeInt(elapsed);
				break;
			
			default:
				break;
			
			}
		}
		
		byte[] data = ba.toByteArray();
		output.close();
		
		stream.write(data);
	}

	public byte getCode() {
		return code;
	}

	public byte getKind() {
		return kind;
	}
	
	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setPoints(byte points) {
		this.points = points;
	}

	public void setFlags(byte flags) {
		this.flags = flags;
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

	public void setSeed(int seed) {
		this.seed = seed;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setBoard(String board) {
		this.board = board;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setExtraData(RecordTable extraData) {
		this.extraData = extraData;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public void setElapsed(int elapsed) {
		this.elapsed = elapsed;
	}

	public void setName(String name) {
		this.name = name;
	}
}
