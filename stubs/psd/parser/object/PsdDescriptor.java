// Stand-in for the PSD reader library (psd.*, an Android fork of java-psd-library) that the
// editor's PSD import calls and that is not served here: an action descriptor of a PSD file
// (class id and keyed items, nested descriptors and lists), as Photoshop stores text data.
package psd.parser.object;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import psd.parser.PsdInputStream;

public class PsdDescriptor {

	private final String classId;
	private final Map<String, Object> items = new LinkedHashMap<>();

	public PsdDescriptor(PsdInputStream in) throws IOException {
		in.readUnicodeString(); // class name
		classId = readId(in);
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String key = readId(in);
			items.put(key, readValue(in, in.readString(4)));
		}
	}

	/** length, then that many characters; length 0 means a 4 character id */
	private static String readId(PsdInputStream in) throws IOException {
		int length = in.readInt();
		return in.readString(length == 0 ? 4 : length);
	}

	private static Object readValue(PsdInputStream in, String type) throws IOException {
		switch (type) {
			case "Objc":
			case "GlbO":
				return new PsdDescriptor(in);
			case "VlLs":
			case "obj ": {
				int count = in.readInt();
				List<Object> list = new ArrayList<>(count);
				for (int i = 0; i < count; i++)
					list.add(type.equals("obj ") ? readReference(in, in.readString(4)) : readValue(in, in.readString(4)));
				return list;
			}
			case "doub":
				return in.readDouble();
			case "UntF": {
				String unit = in.readString(4).trim();
				return in.readDouble() + " " + unit;
			}
			case "UnFl": {
				String unit = in.readString(4).trim();
				List<Double> values = new ArrayList<>();
				for (int i = in.readInt(); i > 0; i--)
					values.add(in.readDouble());
				return values + " " + unit;
			}
			case "TEXT":
				return in.readUnicodeString();
			case "enum":
				return readId(in) + "." + readId(in);
			case "long":
				return in.readInt();
			case "comp":
				return in.readLong();
			case "bool":
				return in.readBoolean();
			case "type":
			case "GlbC":
				in.readUnicodeString();
				return readId(in);
			case "alis":
			case "tdta":
			case "Pth ": {
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				return data;
			}
			default:
				throw new IOException("Unknown PSD descriptor item type: " + type);
		}
	}

	/** one item of a reference ("obj "): what it points at, as text */
	private static String readReference(PsdInputStream in, String form) throws IOException {
		switch (form) {
			case "prop":
				in.readUnicodeString();
				return readId(in) + "." + readId(in);
			case "Clss":
				in.readUnicodeString();
				return readId(in);
			case "Enmr":
				in.readUnicodeString();
				return readId(in) + "." + readId(in) + "." + readId(in);
			case "rele":
				in.readUnicodeString();
				return readId(in) + "+" + in.readInt();
			case "Idnt":
			case "indx":
				return form + in.readInt();
			case "name":
				in.readUnicodeString();
				return readId(in) + ":" + in.readUnicodeString();
			default:
				throw new IOException("Unknown PSD reference form: " + form);
		}
	}

	@Override
	public String toString() {
		return classId + items;
	}
}
