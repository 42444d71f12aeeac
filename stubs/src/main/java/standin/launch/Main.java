// Stand-in dedicated server launcher (not the real game or loader): starts Mixin as the mod loader
// would, applies the mods' mixin configs, and runs the server inside the transforming class loader.
// Console: one command a line on standard input; `stop` or the end of input stops the server.
package standin.launch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public class Main {

    private static boolean mixinStarted;

    public static void main(String[] args) throws Exception {
        Function<String, String> console = start(args.length > 0 ? Long.parseLong(args[0]) : 20261212L);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) continue;
            System.out.println(console.apply(line.trim()));
            if (line.trim().equals("stop")) return;
        }
        System.out.println(console.apply("stop"));
    }

    /**
     * Starts a server with this world seed and returns its console: a command in, its output out.
     * Each start gets a class loader of its own, so a process may start several servers one after another.
     */
    @SuppressWarnings("unchecked")
    public static synchronized Function<String, String> start(long seed) throws Exception {
        startMixin();
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        ModClassLoader loader = new ModClassLoader(urls.toArray(new URL[0]), Main.class.getClassLoader());
        ModClassLoader.current = loader;
        Class<?> server = Class.forName("standin.server.DedicatedServer", true, loader);
        return (Function<String, String>) server.getConstructor(long.class).newInstance(seed);
    }

    /** The class loader of the server started last, for code that must see the server's own classes. */
    public static ClassLoader serverClassLoader() { return ModClassLoader.current; }

    /** Every mod's fabric.mod.json that this class loader sees. */
    public static List<JsonObject> modMetadata(ClassLoader loader) throws IOException {
        List<JsonObject> mods = new ArrayList<>();
        Enumeration<URL> files = loader.getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(files.nextElement().openStream())) {
                mods.add(new JsonParser().parse(reader).getAsJsonObject());
            }
        }
        return mods;
    }

    private static void startMixin() throws Exception {
        if (mixinStarted) return;
        mixinStarted = true;
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER);
        for (JsonObject mod : modMetadata(Main.class.getClassLoader())) {
            if (!mod.has("mixins")) continue;
            // Entries must be strings here; Fabric also accepts objects with config and
            // environment keys, on which getAsString throws.
            for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
    }
}
