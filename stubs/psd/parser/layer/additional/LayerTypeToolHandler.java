// Stand-in for the PSD reader library (psd.*, an Android fork of java-psd-library) that the
// editor's PSD import calls and that is not served here: hears what a text layer's "TySh" block
// holds.
package psd.parser.layer.additional;

import psd.parser.object.PsdDescriptor;

public interface LayerTypeToolHandler {
	void typeToolTransformParsed(Matrix transform);

	void typeToolDescriptorParsed(int version, PsdDescriptor descriptor);
}
