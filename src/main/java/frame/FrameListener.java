package frame;

/** Marks a receiver of camera frames. */
public interface FrameListener {
}
