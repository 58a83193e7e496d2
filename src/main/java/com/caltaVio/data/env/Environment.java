/*
 * Static accessors for server settings read from Android string resources, plus a fixed data store
 * version.
 */
package com.caltaVio.data.env;

import com.caltaVio.R;
import com.caltaVio.ui.layout.AbstractLayoutFragment;

/**
 * Helper class for getting different environment properties
 *
 */
public class Environment {
    /**
     * Needs the shared static context to be set before the call.
     */
    public static final String getServerName() {
        return AbstractLayoutFragment.context.getResources().getString(R.string.server_name);
    }

    public static final String getServerDomain() {
        return AbstractLayoutFragment.context.getResources().getString(R.string.server_domain);
    }

    public static int getDataStoreVersion() {
        return 2;
    }
}
