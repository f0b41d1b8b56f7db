// Stand-in for the PSD reader library (psd.*, an Android fork of java-psd-library) that the
// editor's PSD import calls and that is not served here: a PSD file or a layer group, holding
// layers from the bottom one up.
package psd.model;

public interface LayersContainer<T> {
	int getLayersCount();

	T getLayer(int index);
}
