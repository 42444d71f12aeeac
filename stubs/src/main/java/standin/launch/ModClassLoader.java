// Stand-in of the mod loader's class loader (not the real loader): loads the game and the mod child-first
// from the class path, passing every class through the Mixin transformer.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

public class ModClassLoader extends URLClassLoader {

    /** Left to the parent: the JDK, Mixin and its libraries, JOCL (one native library a process), this launcher. */
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "org.spongepowered.",
            "org.objectweb.", "com.google.", "org.jocl.", "standin.launch.", "org.junit.", "org.opentest4j."};

    static volatile ModClassLoader current;

    public ModClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /** The untransformed bytes of a class on the class path, or null. */
    static byte[] rawBytes(String name) throws IOException {
        try (InputStream in = ModClassLoader.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    /** Child-first as the classes: the parent holds the same class path, so each resource is listed once. */
    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return findResources(name);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes;
                try {
                    bytes = StandinMixinService.transformer.transformClassBytes(name, name, rawBytes(name));
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (bytes == null) throw new ClassNotFoundException(name);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }
}
