/*
 * A FlutterActivity with nothing added; all its behaviour is inherited.
 */
package com.brimeria.student;

import io.flutter.embedding.android.FlutterActivity;

public class MainActivity extends FlutterActivity {
}
