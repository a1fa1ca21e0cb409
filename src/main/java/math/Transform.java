package math;

/** One of the two transforms that CameraController's mode 2 pairs. */
public class Transform extends Matrix3 {
}
