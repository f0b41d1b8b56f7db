// Stand-in for the PSD reader library (psd.*, an Android fork of java-psd-library) that the
// editor's PSD import calls and that is not served here: the affine transform of a text layer.
package psd.parser.layer.additional;

public class Matrix {
	public final double xx, xy, yx, yy, tx, ty;

	public Matrix(double xx, double xy, double yx, double yy, double tx, double ty) {
		this.xx = xx;
		this.xy = xy;
		this.yx = yx;
		this.yy = yy;
		this.tx = tx;
		this.ty = ty;
	}

	@Override
	public String toString() {
		return "[" + xx + ", " + xy + ", " + yx + ", " + yy + ", " + tx + ", " + ty + "]";
	}
}
