// Stand-in for the label printer SDK, which no registry serves: the printer's command set.
package com.gprinter.utils;

public enum Command {
    ESC, TSC
}
