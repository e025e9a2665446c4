// Stand-in for the label printer SDK, which no registry serves: how the printer is reached.
package com.gprinter.utils;

public enum ConnMethod {
    WIFI
}
