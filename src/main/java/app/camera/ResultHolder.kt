package app.camera

/** The delegate slot of CameraController's location mode (mode 1). */
class ResultHolder
