package app.camera

/** The owner handed to CameraController's view mode (mode 0). */
interface ViewHost
