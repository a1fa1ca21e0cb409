package app.camera2

/** Marks the activities that OrientationTracker notifies of device rotation. */
interface OrientationAware
