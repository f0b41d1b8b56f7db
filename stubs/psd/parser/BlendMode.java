// Stand-in for the PSD reader library (psd.*, an Android fork of java-psd-library) that the
// editor's PSD import calls and that is not served here: the blend modes of PSD layers, by their
// keys in the file.
package psd.parser;

public enum BlendMode {
	PASS_THROUGH("pass"), NORMAL("norm"), DISSOLVE("diss"), DARKEN("dark"), MULTIPLY("mul "), COLOR_BURN("idiv"),
	LINEAR_BURN("lbrn"), DARKER_COLOR("dkCl"), LIGHTEN("lite"), SCREEN("scrn"), COLOR_DODGE("div "),
	LINEAR_DODGE("lddg"), LIGHTER_COLOR("lgCl"), OVERLAY("over"), SOFT_LIGHT("sLit"), HARD_LIGHT("hLit"),
	VIVID_LIGHT("vLit"), LINEAR_LIGHT("lLit"), PIN_LIGHT("pLit"), HARD_MIX("hMix"), DIFFERENCE("diff"),
	EXCLUSION("smud"), SUBTRACT("fsub"), DIVIDE("fdiv"), HUE("hue "), SATURATION("sat "), COLOR("colr"),
	LUMINOSITY("lum ");

	private final String key;

	BlendMode(String key) {
		this.key = key;
	}

	/** the mode of the key; NORMAL for a key this reader does not know */
	public static BlendMode getByKey(String key) {
		for (BlendMode mode : values())
			if (mode.key.equals(key))
				return mode;
		return NORMAL;
	}
}
