package com.mivatra.sdfawertasdafasd;

import android.app.Application;

/**
 * Stand-in for the AirBop push service's application class: registers for no push messages.
 */
public class AirBopApplication extends Application {
}
