/*
 * Round-trips camera placement, range, view port and the camera data built from them through Java
 * object serialization. Each copy must equal the original, and writing must leave the original
 * unchanged.
 */
package quicktime.qd3d.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

import quicktime.qd.QDPoint;
import quicktime.qd3d.math.Point3D;
import quicktime.qd3d.math.Vector3D;
import quicktime.qd3d.transform.RotateTransformData;

public class CameraDataTest {
	/** Writes an object to an object stream and reads it back; the object written stays as it was. */
	public static Object throughAStream(Object o) throws Exception {
		// Object.clone is protected, so the public clone of the class is found and called by
		// reflection; the snapshot shows whether writing changed the object.
		Object before = o.getClass().getMethod("clone").invoke(o);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(o);
		out.close();
		assertEquals(before, o);
		Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// The copy is not the same instance but is equal, so equals compares contents rather than
		// identity.
		assertNotSame(o, back);
		assertEquals(o, back);
		return back;
	}

	@Test
	public void cameraDataWrittenToAnObjectStreamReadsBackEqual() throws Exception {
		Point3D location = new Point3D();
		// The three floats go in native byte order as x, y, z; the check of Z as 3 below expects
		// them to land in the point.
		ByteBuffer.wrap(location.getBytes()).order(ByteOrder.nativeOrder()).putFloat(1).putFloat(2).putFloat(3);
		CameraPlacement placement = (CameraPlacement)throughAStream(new CameraPlacement(location, new Point3D(), new Vector3D(0, 1, 0)));
		assertEquals(3f, placement.getCameraLocation().getZ(), 0);
		assertEquals(1f, placement.getUpVector().getY(), 0);
		CameraRange range = (CameraRange)throughAStream(new CameraRange(1, 100));
		CameraViewPort port = (CameraViewPort)throughAStream(new CameraViewPort(new QDPoint(-1f, 1f), 2, 2));
		assertEquals(-1f, port.getOrigin().getXF(), 0);
		CameraData data = (CameraData)throughAStream(new CameraData(placement, range, port));
		assertEquals(100f, data.getRange().getYon(), 0);
		assertEquals(placement, data.getPlacement());
		assertEquals(2f, data.getViewPort().getHeight(), 0);
		// Each later class wraps data with its own floats, and the expected value is the argument
		// in the matching place, such as the fourth of five, 4, for getCenterX.
		assertEquals(1.5f, ((ViewAngleAspectCameraData)throughAStream(new ViewAngleAspectCameraData(data, 0.5f, 1.5f))).setAspectRatio(), 0);
		assertEquals(-2f, ((OrthographicCameraData)throughAStream(new OrthographicCameraData(data, -1, 1, 1, -2))).getBottom(), 0);
		assertEquals(4f, ((ViewPlaneCameraData)throughAStream(new ViewPlaneCameraData(data, 1, 2, 3, 4, 5))).getCenterX(), 0);
		assertEquals(0.5f, ((RotateTransformData)throughAStream(new RotateTransformData(1, 0.5f))).getRadian(), 0);
	}
}
