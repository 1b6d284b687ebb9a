/*
 * Translates between queue entries and datagram bytes. encode writes an envelope into a shared
 * buffer: a two-byte checksum placeholder, the sender id, a sequence byte and a type byte, then a
 * body chosen by type; flush fills in the checksum and sends the reused outbound datagram. decode
 * reads the type byte from an inbound datagram and fills the entry's route, urgency, param, value
 * and data, handing larger bodies to helper readers that all consume bytes through readByte so
 * bytesRead stays exact. Moves use a packed bit layout led by a time word in seconds; decodeHeader
 * unpacks a masked copy and readValue an unmasked one. The sender id is shared between the two
 * directions: a decoded type 39 replaces it and every later envelope carries the new value.
 */
package net;

import board.Move;
import board.TimeOfDay;

import control.AppStorage;
import control.PlayerStats;
import control.QueueEntry;
import control.Slot;

import util.Checksum;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

// Encodes outbound queue entries into datagram packets and decodes inbound
// packets into message objects. Multi-byte values are written and read
// most significant byte first.

public class PacketCodec {
    private DatagramConnection connection;      // the connection passed to the constructor
    private byte[] buffer;                      // outgoing packet bytes
    /**
     * Four bytes is the most writeMessage fills: two fixed move bytes plus one byte when there is
     * no second piece, or two when there is.
     */
    private byte[] header;                      // packed move bytes for writeMessage
    private StringBuffer stringBuffer;          // reused when decoding strings
    protected Datagram inDatagram;              // the last inbound packet (set by decode())
    protected Datagram outDatagram;             // reused outbound packet
    protected int bytesRead;                    // how many bytes we consumed from inDatagram
    protected int senderId;                     // id carried in outgoing envelopes
    private int writePos;                       // write cursor into buffer
    /**
     * Only read by encode for type 39, where it becomes the high byte of the version word.
     */
    private int version;

    public PacketCodec(DatagramConnection connection, int senderId) throws IOException {
        this.connection = null;
        this.version    = 0;
        this.senderId   = 0;
        this.writePos   = 0;
        this.bytesRead  = 0;

        this.connection = connection;
        this.senderId   = senderId;
        this.buffer     = new byte[512];
        this.stringBuffer = new StringBuffer(128);
        // Reused outbound datagram, preallocated to the max packet size. Every encode needs it, so
        // a failure here fails the connection.
        this.outDatagram = connection.newDatagram(buffer, buffer.length);
        this.header = new byte[4];
    }

    // Message types 51, 83 and 84 are rejected; all others are accepted.
    protected boolean acceptsType(int type) {
        boolean accepted;
        switch (type) {
            case 51:
            case 83:
            case 84:
                accepted = false;
                break;
            default:
                accepted = true;
                break;
        }
        return accepted;
    }

    /** Reset the write cursor and output datagram before writing the next packet. */
    private void resetOutput() {
        this.writePos         = 0;
        this.outDatagram.reset();
        // flush cuts the datagram length down to the packet just sent, so the full buffer length
        // is restored here before the next packet is written.
        this.outDatagram.setLength(buffer.length);
    }

    /**
     * Close the underlying connection.
     */
    public void close() throws IOException {
        if (this.connection != null) {
                this.connection.close();
        }
    }   
  
    /**
     * Decode a move from its packed byte form; returns null when the data is too short.
     */
    public static Move decodeHeader(byte[] packet, long ts, short checksumInput) {
        if (packet == null) {
            return null;
        }
        int len = packet.length;
        // The compact castle form needs three bytes and the ordinary form five. A second piece
        // needs a sixth. Anything shorter returns null.
        if (len < 3) {
            return null;
        }

        Move m = new Move();
        // Java bytes are signed, so negative values are lifted by 256 to get 0-255. packet[0] is
        // the high byte of the time word and packet[1] the low byte.
        short b0 = packet[0];
        if (b0 < 0) {
            b0 = (short) (b0 + 256);
        }
        short b1 = packet[1];
        if (b1 < 0) {
            b1 = (short) (b1 + 256);
        }
        long lo = b1;
        long twoBytes = (b0 << 8) + lo;

        // Bits 2-13 shift down to bits 1-12 and bit 0 is copied across, so bit 1 of the word is
        // dropped. Example: twoBytes 0x000B gives (0x0008 >> 1) = 4, then bit 0 makes 5, and
        // serial becomes 5000.
        long timeWord = (0x3ffcL & twoBytes) >> 1;
        if ((twoBytes & 1L) != 0L) {
            timeWord |= 1L;
        }
        // Move bytes are XORed with the low byte of timeWord ^ ts. Bytes 3 and 5 use that mask
        // XORed again with the low byte of checksumInput. Example: timeWord 11, ts 0 and
        // checksumInput 0x0104 give mask 0x0B and b3 0x0F.
        byte mask = (byte) ((timeWord ^ ts) & 0xffL);
        byte xorKey = (byte) (checksumInput & 0xff);
        long serial = timeWord * 1000L;
        // Bit 15 selects the one-byte castle form. Bit 0 is the side. Bit 1 set gives toRow 2;
        // clear gives toRow 6 and adds 0x10 to newType. Bits 2-3 are the flag below, and both
        // columns are fixed at 0 or 7 by side.
        if ((twoBytes & 0x8000L) != 0L) {
            byte b2 = (byte) (packet[2] ^ mask);
            m.side = (byte) (b2 & 1);
            m.newType = 8;
            m.oldType = 0;
            m.fromRow = 4;
            if ((b2 & 2) == 0) {
                m.newType |= 0x10;
                m.toRow = 6;
            } else {
                m.toRow = 2;
            }
            if (m.side == 0) {
                m.fromCol = 0;
                m.toCol = 0;
            } else {
                m.fromCol = 7;
                m.toCol = 7;
            }
            // Flag values 1, 2 and 3 set opponentCastle, inCheck and temporary respectively; 0
            // sets none. The ordinary form below uses the same mapping from bits 6-7.
            byte castleFlag = (byte) ((b2 & 0xc) >> 2);
            if (castleFlag == 1) {
                    m.opponentCastle = true;
            } else if (castleFlag == 2) {
                    m.inCheck = true;
            } else if (castleFlag == 3) {
                    m.temporary = true;
            }
        } else {
            if (len < 5) {
                return null;
            }
            byte b3 = (byte) (mask ^ xorKey);
            byte b4 = (byte) (packet[2] ^ mask);
            // packet[2] carries fromRow in bits 3-5 and fromCol in bits 0-2.
            m.fromRow = (0x38 & b4) >> 3;
            m.fromCol = 7 & b4;
            byte castleByte = (byte) ((0xc0 & b4) >> 6);
            if (castleByte == 1) {
                    m.opponentCastle = true;
            } else if (castleByte == 2) {
                    m.inCheck = true;
            } else if (castleByte == 3) {
                    m.temporary = true;
            }
            // packet[4] holds the side in bit 7, newType in bits 4-6 and toRow in bits 1-3; bit 0
            // adds 4 to toCol.
            byte b6 = (byte) (packet[4] ^ mask);
            if ((b6 & 0x80) != 0) {
                m.side = 1;
            } else {
                m.side = 0;
            }
            m.newType = (byte) ((0x70 & b6) >> 4);
            m.toRow = (0xe & b6) >> 1;
            // packet[3] gives the low two bits of toCol in bits 6-7, oldType in bits 3-5 and the
            // second piece type in bits 0-2. Example: b7 0x9A gives toCol 2, oldType 3 and second
            // type 2; with b6 bit 0 set, toCol becomes 6.
            byte b7 = (byte) (packet[3] ^ b3);
            m.toCol = (b7 & 0xc0) >> 6;
            if ((b6 & 1) != 0) {
                m.toCol += 4;
            }
            m.oldType = (byte) ((b7 & 0x38) >> 3);
            byte secondColHi = (byte) (b7 & 7);
            if (secondColHi == 7 || len < 6) {
                // 127 marks no second piece. It is used when the low bits hold 7 or the sixth byte
                // is absent.
                m.secondType = 127;
            } else {
                // The second piece byte uses the same combined key as packet[3]: bits 3-5 are its
                // row and bits 0-2 its column.
                byte b9 = (byte) (packet[5] ^ b3);
                m.secondFromRow = (b9 & 0x38) >> 3;
                m.secondFromCol = b9 & 7;
                m.secondType = secondColHi;
            }
        }
        m.serial = serial;
        return m;
    }

    /**
     * Finalize the current outbound packet by writing the checksum of the bytes
     * from offset 2 onwards into the first two bytes, then sending it.
     */
    private void flush() throws IOException {
        // An empty buffer sends nothing.
        if (this.writePos > 0) {
            int len = this.writePos;
            // Rewinding the cursor makes writeShort overwrite the placeholder at offsets 0-1 with
            // the checksum of bytes 2 to len-1. For example, an 8-byte packet checksums 6 bytes
            // starting at offset 2.
            this.writePos = 0;
            this.writeShort((short) Checksum.compute(this.buffer, 2, len - 2));
            this.outDatagram.setLength(len);
            this.connection.send(this.outDatagram);
            // writeShort left the cursor at 2, so it is rewound again for the next packet.
            this.writePos = 0;
        }
    }

    /**
     * Read one signed byte from the current inDatagram.
     */
    private byte readByte() throws IOException {
        int b = this.inDatagram.readByte();
        if (b >= 128) {
            b += -256;
        }
        // decode returns this count, so every reader below takes its bytes through this method.
        this.bytesRead += 1;
        return (byte) b;
    }

    /**
     * Reads a broadcast message (message type 17). 
     */
    private Node readBroadcast() throws IOException {
        // Flag bits: 0 is hasSender, 1 urgent, 2 important, 3 sent and 7 acked. The fields after
        // it are read strictly in order: recipient, text, sender id, then two bytes for the time.
        short flags = this.readUnsignedByte();
        boolean urgent = (flags & 2) != 0;
        boolean important = (flags & 4) != 0;
        boolean sent = (flags & 8) != 0;
        boolean bitSeven = (flags & 0x80) != 0;
        // Kept as the int 0 or 1 rather than a boolean, as the Node constructor receives it.
        int hasSender = flags & 1;
        long recipient = this.readShort();
        String text = this.readString();
        short senderId = this.readShort();
        TimeOfDay displayedTime = new TimeOfDay(this.readUnsignedByte(), this.readUnsignedByte());
        Node b = new Node(hasSender, recipient, displayedTime, urgent, important, text, senderId);
        b.sent = sent;
        b.acked = bitSeven;
        return b;
    }

    /**
     * Reads a room-info message (message type 12). 
     */
    private Frame readRoomInfo() throws IOException {
        short seq = this.readShort();
        TimeOfDay interval = new TimeOfDay(this.readUnsignedByte(), this.readUnsignedByte());
        TimeOfDay timeout = new TimeOfDay(this.readUnsignedByte(), this.readUnsignedByte());
        // Both time words share a layout: bit 15 is a presence flag and the low 14 bits are a
        // count. Bit 14 scales that count by 1000 rather than 100. Example: 0x8032 gives hasStart
        // true and 50 * 100 = 5000; 0x4005 gives 5 * 1000 = 5000 with the flag clear.
        long startWord = this.readUnsignedShort();
        boolean hasStart = (startWord & 0x8000L) != 0L;
        long startValue;
        if ((startWord & 0x4000L) == 0L) {
            startValue = (startWord & 0x3fffL) * 100L;
        } else {
            startValue = (startWord & 0x3fffL) * 1000L;
        }
        long endWord = this.readUnsignedShort();
        boolean hasEnd = (endWord & 0x8000L) != 0L;
        long endValue;
        if ((endWord & 0x4000L) == 0L) {
            endValue = (endWord & 0x3fffL) * 100L;
        } else {
            endValue = (endWord & 0x3fffL) * 1000L;
        }
        short display = this.readUnsignedByte();
        Frame f = new Frame(seq, interval, timeout, startValue, endValue, hasStart, hasEnd);
        // Display bits: 0x80 gives cursor 2, with 0x40 then choosing channel 1 or 0. Without 0x80,
        // 0x40 gives cursor 4, otherwise cursor 1. Then 0x20 or 0x10 set seq to 0 or 1, and
        // neither gives -1.
        if ((display & 0x80) != 0) {
            f.cursor = 2;
            if ((display & 0x40) != 0) {
                f.channel = 1;
            } else {
                f.channel = 0;
            }
        } else if ((display & 0x40) != 0) {
            f.cursor = 4;
        } else {
            f.cursor = 1;
        }
        if ((display & 0x20) != 0) {
            f.seq = 0;
        } else if ((display & 0x10) != 0) {
            f.seq = 1;
        } else {
            f.seq = -1;
        }
        // The payload list is a run of markers ending at a zero byte. Marker 100 is followed by a
        // value from readValue; any other marker carries no body and is skipped.
        if ((display & 0x8) != 0) {
            f.payload = null;
            while (true) {
                byte marker = this.readByte();
                if (marker == 0) {
                    break;
                }
                if (marker == 100) {
                    Object entry = this.readValue();
                    // One entry is stored as itself. A second turns payload into a Vector holding
                    // both, and later entries are appended to it.
                    if (f.payload == null) {
                        f.payload = entry;
                    } else if (f.payload instanceof Vector) {
                        ((Vector) f.payload).addElement(entry);
                    } else {
                        Vector vec = new Vector();
                        vec.addElement(f.payload);
                        vec.addElement(entry);
                        f.payload = vec;
                    } 
                }
            }
        }
        f.sent = (display & 0x2) != 0;
        // Meta byte: 0x2 adds a key and depth, 0x1 a label and attempts, 0x8 an index and retry
        // count, read in that order.
        if ((display & 0x1) != 0) {
            short meta = this.readUnsignedByte();
            if ((meta & 0x2) != 0) {
                f.key = this.readString();
                f.depth = this.readShort();
            }
            if ((meta & 0x1) != 0) {
                f.label = this.readString();
                f.attempts = this.readShort();
            }
            if ((meta & 0x8) != 0) {
                f.index = this.readUnsignedByte();
                f.retries = this.readUnsignedByte();
            }
        }
        // This tail is present only when the start word had bit 15 set. The offset word's top bit
        // is acked and the rest the offset; done mirrors bit 7 of stamp, which keeps all eight
        // bits.
        if (hasStart) {
            int offsetWord = this.readUnsignedShort();
            f.acked = (offsetWord & 0x8000) != 0;
            f.offset = offsetWord & 0x7fff;
            f.count = this.readByte();
            f.phase = this.readByte();
            f.stamp = this.readUnsignedByte();
            f.done = (f.stamp & 0x80) != 0;
        }
        return f;
    }

    /**
     * Reads a value from the inbound packet. Returns either
     * - the raw bytes (3, 5 or 6 of them) when flagged as raw, or
     * - a decoded Move.
     */
    private Object readValue() throws IOException {
        // b0 is the first move byte, b1 the low byte of the time word and b2 its high byte.
        short b0 = this.readUnsignedByte();
        short b1 = this.readUnsignedByte();
        short b2 = this.readUnsignedByte();
        short b3 = 0;
        short b4 = 0;
        short b5 = 0;
        int moveType = b1 & 2;
        int payload = b2 & 64;
        // Bit 7 of the high byte marks the three-byte castle form. Otherwise two more move bytes
        // follow, plus a sixth when bit 6 of the high byte is set.
        if ((b2 & 128) != 0) {
            // When bit 1 of the low time byte is set, the bytes are returned raw. They are
            // reordered to high time byte, low time byte, move bytes, which is the order
            // decodeHeader reads.
            if (moveType != 0) {
                byte[] output = new byte[3];
                output[0] = (byte) b2;
                output[1] = (byte) b1;
                output[2] = (byte) b0;
                return output;
            }
        } else {
            b3 = this.readUnsignedByte();
            b4 = this.readUnsignedByte();
            if (payload != 0) {
                b5 = this.readUnsignedByte();
            }
            if (moveType != 0) {
                byte[] output;
                if (payload != 0) {
                    output = new byte[6];
                    output[5] = (byte) b5;
                } else {
                    output = new byte[5];
                }
                output[0] = (byte) b2;
                output[1] = (byte) b1;
                output[2] = (byte) b0;
                output[3] = (byte) b3;
                output[4] = (byte) b4;
                return output;
            } 
        }   // fall through to manual decoding
        // Reached when bit 1 of the low byte is clear. The move is unpacked with the same bit
        // positions as decodeHeader but without any XOR mask.
        Move m = new Move();
        // Example: b2 0x00 and b1 0x0B give combined 0x000B, serialBase 4 plus 1 = 5, so serial is
        // 5000. Adding 1 equals setting bit 0, because the shift always leaves bit 0 clear.
        long combined = b1 + (b2 << 8);
        long serialBase = (combined & 0x3ffcL) >> 1;
        if ((combined & 0x1L) != 0L) {
            serialBase += 1L;
        }
        long serialValue = serialBase * 1000L;
        if ((combined & 0x8000L) != 0L) {
            m.side = (byte) (b0 & 1);
            m.newType = 8;
            m.oldType = 0;
            m.fromRow = 4;
            if ((b0 & 2) == 0) {
                m.newType |= 0x10;
                m.toRow = 6;
            } else {
                m.toRow = 2;
            }
            if (m.side == 0) {
                m.fromCol = 0;
                m.toCol = 0;
            } else {
                m.fromCol = 7;
                m.toCol = 7;
            }
            byte castleByte = (byte) ((b0 & 12) >> 2);
            if (castleByte == 1) {
                m.opponentCastle = true;
            } else if (castleByte == 2) {
                m.inCheck = true;
            } else if (castleByte == 3) {
                m.temporary = true;
            }
        } else {
            m.fromRow = (b0 & 56) >> 3;
            m.fromCol = b0 & 7;
            byte castleByte = (byte) ((b0 & 192) >> 6);
            if (castleByte == 1) {
                m.opponentCastle = true;
            } else if (castleByte == 2) {
                m.inCheck = true;
            } else if (castleByte == 3) {
                m.temporary = true;
            }
            // b3 and b4 hold the fields that decodeHeader takes from its b6 and b7 respectively.
            if ((b3 & 128) != 0) {
                m.side = 1;
            } else {
                m.side = 0;
            }
            m.newType = (byte) ((b3 & 112) >> 4);
            m.toRow = (b3 & 14) >> 1;
            m.toCol = (b4 & 192) >> 6;
            if ((b3 & 1) != 0) {
                m.toCol += 4;
            }
            m.oldType = (byte) ((b4 & 56) >> 3);
            byte secondTypeOrSentinel = (byte) (b4 & 7);
            // Here the sixth byte alone decides: when present, the low bits of b4 become
            // secondType even if they hold 7.
            if (payload == 0) {
                m.secondType = 127;
            } else {
                m.secondFromRow = (b5 & 56) >> 3;
                m.secondFromCol = b5 & 7;
                m.secondType = secondTypeOrSentinel;
            } 
        }
        m.serial = serialValue;
        return m;
    }

    /**
     * Decode an inbound datagram into the entry. Returns the number of bytes
     * read, or -1 for an unknown message type.
     */
    public int decode(QueueEntry entry, Datagram packet) throws IOException {
        this.inDatagram = packet;
        this.bytesRead  = 0;
        // The type byte is written into entry.state before dispatch, so a -1 return still leaves
        // state set to that byte. Each packet restarts the inbound cursor and the byte count.
        entry.state = this.readByte();
        switch (entry.state) {
        	case 2:
	            entry.route   = 2;
	            entry.urgent      = true;
	            entry.value = this.readUnsignedByte();
	            // The player record follows only when the low five bits of value are zero. Bit 5
	            // then selects the guest form: a numeric id instead of a name and three ratings.
	            if ((entry.value & 0x1fL) == 0L) {
		            short userId = this.readShort();
		            boolean isGuest = (entry.value & 0x20L) != 0L;
		            PlayerStats stats;
		            if (isGuest) {
			            short guestId = this.readShort();
			            // Guests are labelled from their id, so id 42 becomes "guest42".
			            stats = new PlayerStats("guest" + guestId);
			            stats.guestId = guestId;
			            stats.online = true;
		            } else {
			            stats = new PlayerStats(this.readString());
			            stats.rating    = this.readShort();
			            stats.superBlitzRating = this.readShort();
			            stats.clubRating = this.readShort();
		            }
		            stats.userId = userId;
		            entry.data = stats;
	            }
	            break;
        	case 6:
        	case 64:
	            entry.route = 2;
	            entry.urgent    = false;
	            entry.param = this.readShort();
	            break;
        	case 8:
        	case 10:
        	case 15:
        	case 19:
        	case 58:
	            entry.route = 1;
	            entry.urgent    = true;
	            entry.param = this.readShort();
	            break;
        	case 12:
	            entry.route = 1;
	            entry.urgent    = true;
	            entry.data    = this.readRoomInfo();
	            break;
        	case 17:
	            entry.route = 2;
	            entry.urgent    = true;
	            entry.data    = this.readBroadcast();
	            break;
        	case 57:
	            entry.route = 1;
	            entry.urgent    = true;
	            entry.param = this.readShort();
	            entry.value   = this.readUnsignedShort();
	            // Bit 15 of value says a move value follows; otherwise data is cleared.
	            if ((entry.value & 0x8000L) != 0L) {
		            entry.data = this.readValue();
	            } else {
		            entry.data = null;
	            }
	            break;
        	case 5:
	            entry.route = 2;
	            entry.urgent    = false;
	            break;
        	case 13:
        	case 24:
	            entry.route = 1;
	            entry.urgent    = true;
	            entry.param = this.readShort();
	            entry.value = this.readUnsignedShort();
	            break;
        	case 16:
        	case 40:
        	case 36:
	            entry.route = 1;
	            entry.urgent    = true;
	            entry.param = this.readShort();
	            entry.value = this.readUnsignedByte();
	            break;
        	case 11:
	            entry.route = 1;
	            entry.urgent    = true;
	            entry.param = this.readShort();
	            entry.data = this.readValue();
	            break;
        	case 21:
	            entry.route = 4;
	            entry.urgent    = true;
	            break;
        	case 26:
	            entry.route   = 2;
	            entry.urgent      = false;
	            entry.param = this.readShort();
	            entry.value = this.readByte();
	            // When any of bits 1-3 of the signed type byte are set, a further short is added
	            // above it. Example: byte 2 and short 0x0103 give 2 + 0x10300 = 0x10302.
	            if ((entry.value & 0xeL) != 0L) {
            		entry.value += this.readShort() << 8;
	            }
	            break;
        	case 31: {
		            entry.route   = 1;
		            entry.urgent      = false;
		            entry.param = this.readShort();
		            String name = this.readString();
		            // An empty name leaves just the message; otherwise name "A" and message "hi"
		            // give "A: hi".
		            if (name.length() > 0) {
		            	name += ": ";
					}
		            String message = this.readString();
		            entry.data      = name + message;
		            break;
        		}
        	case 32:
	            entry.route = 2;
	            entry.urgent    = false;
	            entry.data    = this.readString();
	            break;
        	case 39:
	            entry.route = 2;
	            entry.urgent    = true;
	            // The id replaces the sender id that encode writes into every later envelope.
	            this.senderId   = this.readUnsignedShort();
	            entry.param = this.senderId;
	            break;
        	case 41:
	            entry.route = 0;
	            entry.urgent    = true;
	            entry.param = this.readUnsignedShort();
	            break;
        	case 43: {
		            entry.route   = 2;
		            entry.urgent      = false;
		            String name = this.readString();
		            if (name.length() > 0) {
		            	name += ": ";
					}
		            String message = this.readString();
		            entry.data      = name + message;
		            break;
        		}
        	case 51:
	            entry.route   = 2;
	            entry.urgent      = true;
	            entry.value = this.readUnsignedByte();
	            break;
        	case 82:
	            entry.route = 2;
	            entry.urgent    = false;
	            entry.param = this.readUnsignedByte();
	            // A zero count ends the body with nothing more read.
	            if (entry.param > 0L) {
	            	int lowWord = this.readUnsignedShort();
	            	long payloadSize = this.readUnsignedShort();
	            	// payloadSize also supplies bits 16-31 of value. With lowWord 0x0010,
	            	// payloadSize 3 and highWord 1, value is 0x000100030010.
	            	entry.value = (payloadSize << 16) + lowWord;
	            	if (payloadSize > 0L) {
	            		long highWord = this.readUnsignedShort();
	            		entry.value += highWord << 32;
	            		// The declared size is checked against the bytes left before the array is
	            		// allocated.
	            		if (payloadSize > this.inDatagram.getLength() - this.bytesRead) {
	            			throw new IOException("payload exceeds packet length");
	            		}
	            		byte[] buf = new byte[(int) payloadSize];
	            		this.inDatagram.readFully(buf);
	            		// readFully bypasses readByte, so the count is advanced here to keep
	            		// decode's return value exact.
	            		this.bytesRead += payloadSize;
	            		entry.data = buf;
	            	}
	            }
	            break;
        	case 60:
	            entry.route = 2;
	            entry.urgent    = false;
	            // Value is read before param; the four-byte value precedes the short on the wire.
	            entry.value = this.readInt();
	            entry.param = this.readShort();
	            break;
        	case 63:
	            entry.route = 2;
	            entry.urgent    = false;
	            entry.data    = this.readSeek();
	            break;
        	case 76:
	            entry.route     = 4;
	            entry.urgent        = true;
	            entry.param = this.readByte();
	            break;
        	case 83:
        	case 84:
	            // These types leave route and urgent unchanged.
	            entry.param = this.readUnsignedByte();
	            break;
        	default:
	            return -1;
        }
        return this.bytesRead;
    }

    private Slot readSeek() throws IOException {
        // Increment byte: bits 7 and 6 are the superBlitz and club flags, and bits 0-5 the
        // increment, e.g. 0x85 gives superBlitz with increment 5. On the rating words bit 14 is a
        // flag (clear min means open, set max means guest) and is stripped along with bit 15. A
        // guest seek carries a numeric id instead of a rating and name.
        Slot slot = new Slot(this.readShort());
        slot.minutes = this.readUnsignedByte();
        slot.increment = this.readUnsignedByte();
        slot.superBlitz = (0x80 & slot.increment) != 0;
        slot.club  = (0x40 & slot.increment) != 0;
        slot.increment &= 0x3f;
        slot.minRating = this.readShort();
        slot.open = (0x4000 & slot.minRating) == 0;
        slot.minRating &= 0x3fff;
        slot.maxRating = this.readShort();
        boolean isGuest = (0x4000 & slot.maxRating) != 0;
        slot.maxRating &= 0x3fff;
        if (isGuest) {
            slot.rating = -1;
            slot.label = "guest" + this.readShort();
        } else {
            slot.rating = this.readShort();
            slot.label = this.readString();
        }
        return slot;
    }

    /**
     * Read a 32-bit big-endian integer.
     */
    private int readInt() throws IOException {
        int value = 0;
        // Bytes arrive most significant first; for example 00 00 01 02 gives 258.
        for (int i = 3; i >= 0; --i) {
            int b = this.readByte();
            if (b < 0) {
                b += 256;
            }
            value += b << 8 * i;
        }
        return value;
    }

    /**
     * Read a 16-bit big-endian short.
     */
    private short readShort() throws IOException {
        short b = 0;
        // Example: bytes 0xFF 0xFE give 0xFFFE, which as a short is -2; readUnsignedShort turns
        // that into 65534.
        for (int value = 1; value >= 0; --value) {
            short b2 = (short) this.readByte();
            if (b2 < 0) {
                b2 = (short) (b2 + 256);
            }
            b = (short) (b + (b2 << 8 * value));
        }
        return b;
    }

    /**
     * Read a length-prefixed string; a zero byte switches the current character page.
     */
    private String readString() throws IOException {
        // Length byte: 0-127 as is, 0x80-0xFE as 128-254, and 0xFF (read as -1) means a two-byte
        // length follows.
        int length = this.readByte();
        if (length == -1) {
            length = readShort();
        } else  if (length < 0) {
            length += 256;
        }
        int i = 0;
        // Each character is the page plus the byte, starting from page 1024. A zero byte followed
        // by another byte switches the page and does not count toward the length. Example: byte
        // 0x41 alone gives char 0x441, while 0x00 0x00 0x41 gives 'A'.
        int page = 1024;
        this.stringBuffer.setLength(0);
        while (i < length) {
            byte b = this.readByte();
            if (b == 0) {
                page = this.readByte() << 8;
                continue;
            }
            i += 1;
            this.stringBuffer.append((char) (page + (b & 0xff)));
        }
        return this.stringBuffer.toString();
    }

    /**
     * Miscellaneous helper that treats a byte (which might be negative) as an unsigned value (0-255).
     */
    private short readUnsignedByte() throws IOException {
        short b = (short) this.readByte();
        if (b < 0) {
            b = (short) (b + 256);
        }
        return b;
    }

    /**
     * Helper that treats a (signed) short value as unsigned (0-65535).
     */
    private int readUnsignedShort() throws IOException {
        int s = this.readShort();
        if (s < 0) {
            s += 65536;
        }
        return s;
    }

    /**
     * Raw byte write into the current output.
     */
    private void writeByte(byte b) throws IOException{
        // Bytes go straight into buffer at the cursor; the datagram length is only set when flush
        // sends.
        this.buffer[this.writePos++] = b;
    }

    /** Convenience for writing a StringPair payload as two strings. */
    private void writePair(StringPair p) throws IOException {
        this.writeString(p.first);
        this.writeString(p.second);
    }

    /**
     * Writes a short followed by the trimmed text (empty when null).
     */
    private void writeNamedText(short type, String s) throws IOException {
        this.writeShort(type);
        String name = s != null ? s.trim() : "";
        this.writeString(name);
    }

    /**
     * Writes a move message: the type, a packed time word, the masked move
     * bytes carrying a 2-bit checksum, then the move id in one or two bytes.
     */
    private void writeMessage(short type, Move m, int moveId) throws IOException {
        this.writeShort(type);
        long q = m.serial;
        int seconds;
        if (q < 0L) {
            seconds = 0;
        } else {
            seconds = (int) (q / 1000L);
        }
        // Only the low 13 bits of the seconds are kept. A negative serial counts as 0 seconds.
        int secs = seconds & 8191;
        // check1 masks the first and the trailing move bytes, and check2 masks the second byte.
        byte check1 = (byte) ((type ^ secs) & 255);
        byte check2 = (byte) ((85 ^ secs) & 255);
        // Bits 1-12 of secs move to bits 2-13, bit 1 is always set, and bit 0 copies secs' bit 0.
        // Example: secs 5 gives (10 & 0x3ffc) = 8, then | 2 = 10, and odd adds 1 for 0x000B.
        short word2 = (short) ((short) ((short) (secs << 1) & 32764) | 2);
        if ((secs & 1) != 0) {
            word2 = (short) (word2 | 1);
        }
        int headerLength;
        // Castle moves set bit 15 of the time word and pack into one byte. Bit 0 is the side, and
        // bit 1 is set when newType lacks 0x10.
        if ((m.newType & 8) != 0) {
            this.writeShort((short) (word2 | 32768));
            if (m.side == 0) {
                this.header[0] = 0;
            } else {
                this.header[0] = 1;
            }
            if ((m.newType & 0x10) == 0) {
                this.header[0] |= 2;
            }
            this.header[0] ^= check1;
            headerLength = 1;
        } else {
            this.writeShort(word2);
            // fromRow sits in bits 3-5 and fromCol in bits 0-2. In the next byte newType takes
            // bits 4-6, toRow bits 1-3, and bit 7 the side, with bit 0 set for columns above 3.
            this.header[0] = (byte) (m.fromRow << 3);
            this.header[0] |= (byte) m.fromCol;
            this.header[0] ^= check1;
            this.header[1] = (byte) (m.newType << 4);
            this.header[1] |= (byte) (m.toRow << 1);
            if (m.toCol > 3) {
                this.header[1] |= 1;
            }
            if (m.side == 1) {
                this.header[1] |= 0x80;
            }
            this.header[1] ^= check2;
            headerLength = 2;
            // The trailing byte holds the low two bits of toCol and the oldType. Example: toCol 6
            // and oldType 3 give 128 + 24 = 152, and with no second piece 7 is added for 159
            // before masking.
            int r5 = ((m.toCol & 3) << 6) + (m.oldType << 3);
            if (m.secondType != 127) {
                // With a second piece, its type fills the low bits of this byte and one further
                // byte holds its row and column.
                this.header[headerLength++] = (byte) ((r5 + m.secondType) ^ check1);
                r5 = (m.secondFromRow << 3) + m.secondFromCol;
            } else {
                r5 += 7;
            }
            this.header[headerLength++] = (byte) (r5 ^ check1);
        }
        int sum = 0;
        // The top two bits of the first byte are cleared before summing so they do not feed the
        // check. Example: bytes 0x05 and 0x86 sum to 5 + 6 = 11, and 11 & 3 = 3 turns the first
        // byte into 0xC5.
        this.header[0] &= 63;
        for (int i = 0; i < headerLength; i++) {
            sum += (this.header[i] & 127);
        }
        this.header[0] |= (byte) ((sum & 3) << 6);
        for (int i = 0; i < headerLength; i++) {
            this.writeByte(this.header[i]);
        }
        // Ids below 128 take one byte. Larger ids take two with bit 7 of the first set, e.g. 300
        // becomes 0x81 0x2C.
        short id = (short) (moveId & 32767);
        if (id < 128) {
            this.writeByte((byte) id);
        } else {
            this.writeByte((byte) ((byte) ((id & 0x7f00) >> 8) | 128));
            this.writeByte((byte) (id & 255));
        }
    }

    /**
     * Encode the given entry into an outbound datagram and send it; only entries with route 4 are sent.
     */
    public void encode(QueueEntry entry) throws IOException {
        // Only entries with route 4 are written; any other entry, and null, sends nothing.
        if (entry == null || entry.route != 4) {
            return;
        }
        this.resetOutput();
        this.writeShort((short) 0);         // checksum placeholder, filled in by flush()
        // Carries the id from the constructor or from the latest decoded type 39 message.
        this.writeShort((short) this.senderId);
        this.writeByte(entry.seq);
        this.writeByte(entry.state);
        switch (entry.state) {
        case 1:
            this.writePair((StringPair) entry.data);
            break;
        case 3:
        case 7:
        case 8:
        case 9:
        case 10:
        case 13:
        case 14:
        case 16:
        case 34:
        case 65:
        case 82:
            this.writeShort((short) entry.param);
            break;
        case 11:
            this.writeMessage((short) entry.param, (Move) entry.data, (int) entry.value);
            break;
        case 24:
            this.writeShort((short) entry.param);
            this.writeByte((byte) entry.value);
            break;
        case 31:
            this.writeNamedText((short) entry.param, (String) entry.data);
            break;
        case 36:
            this.writeShort((short) entry.param);
            this.writeByte((byte) entry.value);
            break;
        case 39:
            // With version 0 the word is 9, written as 0x00 0x09.
            short versionWord = (short) (0 | this.version << 8 | 9);
            this.writeShort(versionWord);
            break;
        case 21:
        case 47:
        case 51:
        case 64:
            break;
        case 43: {
        	String msg = (String) entry.data;
        	if (msg != null) {
        		msg = msg.trim();
			} else {
				msg = "";
			}
            this.writeString(msg);
            break;
        	}
        case 49:
        case 83:
        case 84:
            this.writeByte((byte) entry.param);
            break;
        case 53:
            byte hiddenValue;
            AppStorage settings = (AppStorage) entry.data;
            if (settings.confirmGames) {
                hiddenValue = 1;
            } else {
                hiddenValue = 0;
            }
            this.writeByte(hiddenValue);
            break;
        case 63:
            Slot seek = (Slot) entry.data;
            // Minutes and increment are cut to seven bits.
            this.writeByte((byte) (seek.minutes & 127));
            this.writeByte((byte) (seek.increment & 127));
            break;
        case 76:
        case 81:
            this.writeByte((byte) entry.param);
            break;
        case 78:
            this.writeString((String) entry.data);
            break;
        default:
        	// Types without a listed body still send a zero short so the packet is never empty.
        	this.writeShort((short) 0);
        }
        this.flush();
    }
    
    /**
     * Write a length-prefixed string; a zero byte followed by the high byte switches the character page.
     */
    private void writeString(String s) throws IOException {
        String text;
        if (s != null) {
            text = s;
        } else {
            text = "";
        }
        char[] chars = text.toCharArray();
        int length = chars.length;
        // Lengths up to 127 take one byte, 128-254 one byte read back as unsigned, and longer ones
        // 0xFF plus a short. For example, length 200 is written as byte 0xC8.
        if (length <= 127) {
            this.writeByte((byte) length);
        } else if (length <= 254) {
            this.writeByte((byte) (length - 256));
        } else {
            if (length > 256) {
                // Texts longer than 256 are cut to 255 characters. Lengths 255 and 256 are kept
                // whole and use the short form.
                length = text.substring(0, 255).length();
            }
            this.writeByte((byte) -1);
            this.writeShort((short) length);
        }
        // A page marker, zero then the high byte, is written whenever a character's high byte
        // differs from the current page, which starts at 1024. For example, "AB" becomes length 2,
        // then 0x00 0x00, then 0x41 0x42.
        int page = 1024;
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            int lo = 255 & c;
            int hi = 65280 & c;
            if (page != hi) {
                page = hi;
                this.writeByte((byte) 0);
                this.writeByte((byte) (hi >> 8));
            }
            this.writeByte((byte) lo);
        }
    }

    /**
     * Write a 16-bit big-endian integer.
     */
    private void writeShort(short v) throws IOException {
        for (int i = 1; i >= 0; i--) {
            int mask;
            if (i == 0) {
                mask = 255;
            } else {
                // The mask keeps everything above the low byte, and shifting by 8 leaves the high
                // byte; 0x1234 is written as 0x12 then 0x34.
                mask = -256;
            }
            this.buffer[this.writePos++] = (byte) ((v & mask) >> 8 * i);
        }
    }
}
