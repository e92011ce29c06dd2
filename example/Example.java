/*
 * Initialises a device from a calibration string and maps depth pixel (400, 300) at 1200 mm to a
 * world point and a colour pixel. It prints both and then releases the device.
 */
import com.selvalix.Point2D;
import com.selvalix.Point3D;
import com.selvalix.SelvalixDevice;

/* Turns a depth pixel into world and colour coordinates. */
public class Example {
	public static void main(String[] args) {
		SelvalixDevice device = new SelvalixDevice();
		device.init("570 570 320 240  520 520 320 240  1 0 0 0 1 0 0 0 1  -25 0 0  0.1 0 0 0 0  75");
		Point3D<Float> world = device.convertDepthToWorld(400, 300, (short) 1200);
		Point2D<Integer> colour = device.convertDepthToColor(400, 300, (short) 1200);
		System.out.println("depth (400, 300) at 1200 mm: world " + world.X + " " + world.Y + " " + world.Z + ", colour " + colour.X + " " + colour.Y);
		device.release();
	}
}
