// A stand-in for the Android runtime's dex loading, not the real thing: on a phone
// dalvik.system.BaseDexClassLoader reads a plugin jar's dex; under Robolectric this shadow reads the
// plain Java classes of the jar at the dex path it is given, with the parent loader the code passes,
// and answers findClass from them.
package standin;

import dalvik.system.BaseDexClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Ignores optimizedDirectory and librarySearchPath. findClass asks the parent loader first, unlike
 * BaseDexClassLoader, which searches only its own dex path.
 */
@Implements(BaseDexClassLoader.class)
public class DexJarLoader {
    private URLClassLoader jar;

    @Implementation
    protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath, ClassLoader parent)
            throws MalformedURLException {
        jar = new URLClassLoader(new URL[] {new File(dexPath).toURI().toURL()}, parent);
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return jar.loadClass(name);
    }
}
