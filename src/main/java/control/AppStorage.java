/*
 * Keeps the client's persistent state in two record stores, "config" for the seek settings and
 * flags and "banner" for a banner image that arrives in chunks, along with the fonts, colors and
 * platform string the screens read. The constructor reads any stored banner at once, while
 * loadConfig has to be called separately. storeBannerChunk adds each contiguous chunk to one
 * buffer and rewrites the whole record every time, so loadBanner can pick up an unfinished
 * download after a restart. Once every byte has arrived, the buffer is decoded into banner and
 * dropped. Errors from the record store are swallowed, and the defaults or values already held
 * stay in place.
 */
package control;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Хранилище на стороне клиента: RecordStore для баннера и настроек,
// плюс шрифты, цвета и строка платформы.
public class AppStorage {
	// id записи конфигурации в RecordStore
	private int configRecordId = -1;
	// id записи баннера в RecordStore
	public int bannerRecordId;
	// текущий баннер (Image), может быть null
	public Image banner = null;
	/**
	 * Buffer layout shared by loadBanner and storeBannerChunk: byte 0 is the kind, bytes 1-2 the
	 * image length and bytes 3-4 the loaded length, each as a big-endian unsigned 16-bit value,
	 * and the image bytes start at offset 5. It is set to null once the image is decoded.
	 */
	public byte[] bannerData = null;
	public int bannerKind = 0;
	public int imageLength = 0;
	public int loadedLength = 0;
	public String platform;
	public int layoutWidth;
	private EventThread dispatcher;
	public Font fontPlain;
	public Font fontBold;
	// цвета UI
	public int colorBackground;
	public int colorText;
	public int colorAccent;
	public int colorFrame;
	public int colorMuted;
	public int colorBright;
	public int activeBright;
	public int colorDark;
	public int activeDark;
	public board.BoardImages pieceImages;
	public boolean busy;
	public int pieceStyle = 0;
	public String clubName;
	public int pending;
	// флаги из конфигурации
	// Флаг включения звука
	public boolean soundOn = true;
	public int seekMinutes = 5;
	// прибавка в секундах к партии, 0..127
	public int seekIncrement = 0;
	public boolean confirmGames = false;

	/**
	 * Tries the vendor-specific properties in a fixed order and returns the first one that is not
	 * null, or null if none is set.
	 */
	private String readImei() {
		String imei = System.getProperty("com.siemens.IMEI");
		if (imei != null) return imei;
		imei = System.getProperty("com.alcatel.IMEI");
		if (imei != null) return imei;
		imei = System.getProperty("com.samsung.IMEI");
		if (imei != null) return imei;
		imei = System.getProperty("com.LG.IMEI");
		if (imei != null) return imei;
		return null;
	}

	// EventThread (dispatcher) передаётся явно из MainMidlet.
	public AppStorage(EventThread dispatcher, board.BoardImages pieceImages, int layoutWidth) {
		this.dispatcher = dispatcher;
		this.pieceImages = pieceImages;
		this.layoutWidth = layoutWidth;
		fontPlain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		busy = false;
		pending = 0;
		colorBackground = 0xF0F0D8;
		colorAccent = 0xff;
		platform = System.getProperty("microedition.platform");
		String imei = readImei();
		if (imei != null) {
			imei = imei.trim();
		}
		// Appends the trimmed IMEI after a dot. For example, platform "X" with IMEI "123" gives
		// "X.123", a missing platform gives ".123", and with neither one the platform stays null.
		if (platform != null) {
			if (imei != null) {
				platform += "." + imei;
			}
		} else {
			if (imei != null) {
				platform = "." + imei;
			}
		}
		colorMuted = 0xcacfc8;
		colorFrame = 0xf4f4ee;
		colorText = colorAccent;
		colorBright = 0xf6f7f6;
		activeBright = colorBright;
		colorDark = 0xc6c3c6;
		activeDark = colorDark;
		clubName = "club";
		loadBanner();
	}

	// Загрузить сохранённый баннер (если есть) из RecordStore "banner".
	public void loadBanner() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("banner",false);
			// The id returned last becomes bannerRecordId, and each id returned before it is
			// queued in removeList. The queued records are deleted only after the enumeration is
			// destroyed, and removeList holds n - 1 entries because exactly one id is kept.
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re != null) {
				int n = re.numRecords();
				int[] removeList = null;
				if (n > 1) {
					removeList = new int[n - 1];
				}
				int len = 0;
				while(re.hasNextElement()) {
					int id = re.nextRecordId();
					if (bannerRecordId > 0) {
						removeList[len++] = bannerRecordId;
					}
					bannerRecordId = id;
				}
				re.destroy();
				re = null;
				if (removeList != null) {
					for (int i = 0; i < len; i++) {
						rs.deleteRecord(removeList[i]);
					}
				}
			}
			if (bannerRecordId > 0) {
				bannerData = rs.getRecord(bannerRecordId);
				if (bannerData != null && bannerData.length >= 5) {
					// Bytes are signed in Java, so 256 is added to negative ones to read them as
					// 0..255. For example, bytes 0x01 and 0x2C give 1*256 + 44 = 300.
					int b = bannerData[0];
					if (b < 0) {
						b += 256;
					}
					bannerKind = b;
					b = bannerData[1];
					if (b < 0) {
						b += 256;
					}
					int x = b * 256;
					b = bannerData[2];
					if (b < 0) {
						b += 256;
					}
					imageLength = x + b;
					b = bannerData[3];
					if (b < 0) {
						b += 256;
					}
					x = b * 256;
					b = bannerData[4];
					if (b < 0) {
						b += 256;
					}
					loadedLength = x + b;
					// If the record is shorter than its header says, it is treated as corrupt, so
					// it is cleared and deleted and the banner is downloaded again.
					if (bannerData.length < imageLength + 5) {
						bannerKind = 0;
						bannerData = null;
						loadedLength = 0;
						rs.deleteRecord(bannerRecordId);
					} else {
						// A partial download keeps bannerData and loadedLength, so
						// storeBannerChunk can continue from loadedLength.
						if (loadedLength >= imageLength) {
							banner =
								Image.createImage(bannerData, 5, imageLength);
							bannerData = null;
						}
					}
				}
			}
		} catch (Exception e) {
			// Ignore
		}
		closeStore(rs);
	}

	// Загрузка конфигурации (минуты, прибавка, флаги) из RecordStore "config".
	// Формат: 3 байта: [0]=seekMinutes(0..127), [1]=seekIncrement(0..127), [2]=bitfield(sound|pieceStyle|confirmGames).
	public void loadConfig() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("config", false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re != null) {
				if (re.hasNextElement()) {
					configRecordId = re.nextRecordId();
				}
				re.destroy();
				re = null;
			}
			if (configRecordId > 0) {
				byte[] data = rs.getRecord(configRecordId);
				if (data != null && data.length >= 3) {
					seekMinutes = data[0];
					seekIncrement = data[1];
					soundOn = (data[2] & 0x01) != 0;
					pieceStyle = (data[2] & 0x02) != 0 ? 1 : 0;
					confirmGames = (data[2] & 0x04) != 0;
				}
			}
		} catch (Exception e) {
			// Ignore
		}
		closeStore(rs);
	}

	// Принять очередной фрагмент баннера и сохранить его в RecordStore "banner".
	public void storeBannerChunk(int kind, int length, int count, int begin, byte[] data) {
		// A chunk of a different kind drops the stored banner, both the record and all the
		// in-memory fields, before anything else is checked.
		if (kind != bannerKind && bannerRecordId > 0) {
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore("banner", true);
				rs.deleteRecord(bannerRecordId);
			} catch (Exception e) {
				// Ignore
			}
			closeStore(rs);
			bannerRecordId = 0;
			bannerData = null;
			banner = null;
			bannerKind = 0;
			loadedLength = 0;
		}
		if (kind <= 0) {
			return;
		}
		// The length has to fit the two-byte header field, so it must be at most 0xFFFF.
		if (length <= 0 || length > 0xFFFF || count < 0) {
			return;
		}
		if (bannerKind != kind) {
			bannerData = null;
			bannerRecordId = 0;
			banner = null;
			loadedLength = 0;
			bannerKind = 0;
		} else {
			// The same kind and length with the download complete means the banner is already
			// held, so the chunk is ignored.
			if (imageLength == length && loadedLength >= imageLength) {
				return;
			}
		}
		if (count > 0) {
			if (bannerData == null) {
				bannerData = new byte[length + 5];
				bannerData[0] = (byte) kind;
				bannerData[1] = (byte) (length / 256);
				bannerData[2] = (byte) (length % 256);
			}
			bannerKind = kind;
			imageLength = length;
			// A chunk is taken only if it starts exactly at loadedLength and fits inside the
			// buffer; anything else is skipped without changing loadedLength. For example, with
			// length 1000 and 400 bytes loaded, a chunk with begin 400 and count 200 makes
			// loadedLength 600, stored as bytes 2 and 88.
			if (loadedLength == begin && begin >= 0 && data != null &&
				count <= data.length &&
				begin + count <= bannerData.length - 5) {
				loadedLength = begin + count;
				bannerData[3] = (byte) (loadedLength / 256);
				bannerData[4] = (byte) (loadedLength % 256);
				int i = 0;
				int j = begin + 5;
				while (i < count) {
					bannerData[j++] = data[i++];
				}
				// The whole buffer is rewritten on every chunk, so loadBanner can resume after a
				// restart. Store errors are ignored, and the store is closed either way.
				RecordStore rs = null;
				try {
					rs = RecordStore.openRecordStore("banner", true);
					if (bannerRecordId > 0) {
						rs.setRecord(bannerRecordId, bannerData, 0, bannerData.length);
					} else {
						bannerRecordId = rs.addRecord(bannerData, 0, bannerData.length);
					}
				} catch (Exception e) {
					// Ignore
				}
				closeStore(rs);
			}
		}
		// When every byte is present, the image is decoded from offset 5. Otherwise event 82 is
		// posted to the dispatcher, carrying loadedLength.
		if (loadedLength >= length) {
			if (bannerData != null) {
				banner =
					Image.createImage(bannerData, 5, imageLength);
				bannerData = null;
			}
		} else {
			dispatcher.postEvent((byte) 82,
				4, false,
				loadedLength, null, 0);
		}
	}

	/**
	 * Writes the 3-byte layout that loadConfig reads, capping seekMinutes and seekIncrement at 127 so each fits
	 * one signed byte.
	 */
	public void saveConfig() {
		byte[] data = new byte[3];
		if (seekMinutes > 127) {
			data[0] = (byte) 127;
		} else {
			data[0] = (byte) seekMinutes;
		}
		if (seekIncrement > 127) {
			data[1] = (byte) 127;
		} else {
			data[1] = (byte) seekIncrement;
		}
		if (soundOn) {
			data[2] = 0x01;
		} else {
			data[2] = 0x00;
		}
		if (pieceStyle > 0) {
			data[2] |= 0x02;
		}
		if (confirmGames) {
			data[2] |= 0x04;
		}
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("config", true);
			if (configRecordId > 0) {
				rs.setRecord(configRecordId, data, 0, data.length);
			} else {
				configRecordId = rs.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
			// Ignore
		}
		closeStore(rs);
	}

	/**
	 * Closes a store that was opened, also after an error in between; a failure to close is
	 * ignored.
	 */
	private static void closeStore(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
				// Ignore
			}
		}
	}
}
