/*
 * Decodes one reply from a data stream into fields chosen by the kind given at construction and by
 * the command byte read first. Every reply starts with a command byte and a status byte. A nonzero
 * status adds an error text and nothing else. A zero status adds a payload whose layout depends on
 * kind and command. Fields the payload does not carry keep their initial values, so callers must
 * pick getters that match the kind and command.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class Message {
    private byte kind;
    private byte command;
    private byte status;
    private String message = "";
    private String name = "";
    private String label = "";
    private int size;
    private int limit;
    /**
     * Unlike the other text fields this has no initializer, so it stays null unless a kind 1,
     * command 5 reply is read.
     */
    private String key;
    /**
     * Stays null except after a kind 1, command 9 reply, which always sets it to a vector,
     * possibly empty.
     */
    private Vector items = null;
    private byte flags;
    private String detail = "";
    private byte code;
    private int length;
    private byte mode;
    private byte level;
    private byte flag;
    private int offset;
    private byte subtype;
    private byte attribute;
    private int total;
    private String text = "";
    private int count;
    private byte state;
    private String extra = "";
    private byte result;
    /**
     * Created up front and filled in place only by a kind 3, command 4 reply, so getReader never
     * returns null but may return an unfilled table.
     */
    private RecordTable reader = new RecordTable();
    /**
     * Non-null only after a kind 3 reply whose presence flag was true.
     */
    private SaveRecord record = null;

    public Message(byte kind) {
        this.setKind(kind);
    }

    /**
     * The stream is cast rather than wrapped, so passing anything that is not a DataInputStream
     * throws ClassCastException before a byte is read.
     */
    public void read(InputStream in) throws IOException {
        DataInputStream dataIn = (DataInputStream) in;
        this.command = dataIn.readByte();
        this.status = dataIn.readByte();
        // Every payload branch below also requires status 0, so an error reply carries only this
        // text after the two header bytes.
        if (this.status != 0) {
            this.message = dataIn.readUTF();
        }

        int idx;
        if (this.kind == 1 && this.status == 0) {
            switch (this.command) {
                case 1:
                case 3:
                    this.name = dataIn.readUTF();
                    break;
                case 2:
                    this.label = dataIn.readUTF();
                    break;
                case 4:
                    this.code = dataIn.readByte();
                    this.detail = dataIn.readUTF();
                    break;
                case 5:
                    this.size = dataIn.readInt();
                    this.limit = dataIn.readInt();
                    this.key = dataIn.readUTF();
                    this.detail = dataIn.readUTF();
                    break;
                case 9:
                    this.flags = dataIn.readByte();
                    this.items = new Vector();
                    // A count of zero or less skips the loop and leaves an empty vector. Each
                    // record reads its own bytes in turn from the same stream.
                    idx = dataIn.readInt();

                    for(int i = 0; i < idx; ++i) {
                        SaveRecord item = new SaveRecord();
                        item.read(dataIn);
                        this.items.addElement(item);
                    }
            }
        }

        if (this.kind == 2 && this.status == 0) {
            switch (this.command) {
                case 1:
                    this.length = dataIn.readInt();
                    this.mode = dataIn.readByte();
                    break;
                case 2:
                    this.length = dataIn.readInt();
                    this.level = dataIn.readByte();
                    this.flag = dataIn.readByte();
                    break;
                case 3:
                case 7:
                    this.length = dataIn.readInt();
                    break;
                case 4:
                case 10:
                    this.length = dataIn.readInt();
                    this.mode = dataIn.readByte();
                    break;
                case 5:
                    this.length = dataIn.readInt();
                    this.offset = dataIn.readInt();
                    this.state = dataIn.readByte();
                    // The order of these reads must match the sender's byte layout exactly;
                    // swapping any two would misread every later field.
                    this.text = dataIn.readUTF();
                    this.count = dataIn.readInt();
                    this.attribute = dataIn.readByte();
                    this.total = dataIn.readInt();
                    this.subtype = dataIn.readByte();
                    this.extra = dataIn.readUTF();
            }
        }

        if (this.kind == 3 && this.status == 0) {
            // A boolean flag comes first and says whether a record follows; it is read for every
            // kind 3 command, even those with no other payload.
            if (dataIn.readBoolean()) {
                this.record = new SaveRecord();
                this.record.read(dataIn);
            }

            // The command-specific bytes come after the optional record, so the record must be
            // consumed first.
            switch (this.command) {
                case 2:
                    this.result = dataIn.readByte();
                    break;
                case 4:
                    this.reader.read(dataIn);
                    this.result = dataIn.readByte();
                    break;
                case 8:
                    // Kind 3 reuses the level and limit fields that other kinds also fill, so
                    // their meaning depends on which reply was read.
                    this.level = dataIn.readByte();
                    this.limit = dataIn.readInt();
            }
        }

    }

    public byte getStatus() {
        return this.status;
    }

    public String getMessage() {
        return this.message;
    }

    public byte getCommand() {
        return this.command;
    }

    public byte getKind() {
        return this.kind;
    }

    public void setKind(byte kind) {
        this.kind = kind;
    }

    public byte getResult() {
        return this.result;
    }

    public int getLength() {
        return this.length;
    }

    public byte getSubtype() {
        return this.subtype;
    }

    public byte getMode() {
        return this.mode;
    }

    public byte getAttribute() {
        return this.attribute;
    }

    public int getSize() {
        return this.size;
    }

    public SaveRecord getRecord() {
        return this.record;
    }

    public String getDetail() {
        return this.detail;
    }

    public Vector getItems() {
        return this.items;
    }

    public int getTotal() {
        return this.total;
    }

    public String getLabel() {
        return this.label;
    }

    public int getCount() {
        return this.count;
    }

    public String getText() {
        return this.text;
    }

    public byte getFlag() {
        return this.flag;
    }

    public RecordTable getReader() {
        return this.reader;
    }

    public String getName() {
        return this.name;
    }

    public int getLimit() {
        return this.limit;
    }

    public String getKey() {
        return this.key;
    }

    public String getExtra() {
        return this.extra;
    }

    public byte getCode() {
        return this.code;
    }

    public int getOffset() {
        return this.offset;
    }

    public byte getLevel() {
        return this.level;
    }

    public byte getState() {
        return this.state;
    }

    public byte getFlags() {
        return this.flags;
    }
}
