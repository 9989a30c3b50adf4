/*
 * Opens a classpath resource through the thread's context class loader, falling back to the system
 * class loader when that returns null.
 */
package com.nulabinc.zxcvbn.matchers;

import java.io.InputStream;

public class ResourceLoader {
    public InputStream getInputStream(String path) {

        InputStream is =
                Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
        if (is != null){
            return is;
        }
        return ClassLoader.getSystemResourceAsStream(path);
    }
}
