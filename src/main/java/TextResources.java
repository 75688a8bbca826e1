/*
 * Loads a table of interface strings from a bundled resource and returns them by index, filling %U
 * placeholders in order.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class TextResources {

	public static TextResources instance = null;
	public static String[] texts = null;

	public static int loadTexts(String container) throws Exception {
		// The constructor stores itself in instance, whose class is then used to find the
		// resource.
		new TextResources();
		texts = null;
		InputStream stream = instance.getClass().getResourceAsStream(container);
		DataInputStream istream = new DataInputStream(stream);
		// The resource starts with an int count, followed by that many UTF strings.
		texts = new String[istream.readInt()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = istream.readUTF();
		}
		istream.close();
		return texts.length;
	}

	public static String getText(int id) {
		return (id < texts.length) ? texts[id] : "No text: " + id;
	}

	public static String getFormattedText(int id, String[] params) {
		String s = getText(id);
		if (params.length == 1) {
			s = replaceFirst(s, "%U", params[0]);
		} else {
			// Each parameter replaces the next remaining %U, so "Got %U of %U" with 3 and 10 gives
			// "Got 3 of 10"; any placeholders without a parameter stay as they are.
			for (int i = 0; i < params.length; i++) {
				s = replaceFirst(s, "%U", params[i]);
			}
		}
		return s;
	}

	public static String replaceFirst(String source, String lookfor, String replace) {
		String ret;
		int lookforlength = lookfor.length();
		int pos = source.indexOf(lookfor);
		if (pos >= 0) {
			ret = new StringBuffer().append(source.substring(0, pos)).append(
					replace).append(
					source.substring(pos + lookforlength)).toString();
		} else {
			ret = source;
		}
		return ret;
	}

	public TextResources() {
		TextResources.instance = this;
	}
}
