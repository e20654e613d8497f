/* Stand-in for the native libraries that WifiConfigure loads (simpleconfiglib, voiceRecog):
 * the build compiles this empty unit into both, so System.loadLibrary finds them. */
