package com.selbetec.p4demo;

import java.awt.event.WindowAdapter;

/**
 * Base window listener of MainUI: every window event is ignored unless a subclass overrides it.
 */
public class UIWindowListener extends WindowAdapter {
}
