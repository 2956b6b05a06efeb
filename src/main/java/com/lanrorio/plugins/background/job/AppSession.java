/*
 * Random id made once per process, on the class's first use.
 */
package com.lanrorio.plugins.background.job;

import java.util.UUID;

public class AppSession {
    public static final String ID = UUID.randomUUID().toString();
}
