// Stand-in for the Flutter loader's manifest meta-data names.
package engine;

/**
 * Each key is the bare meta-data name, or that name prefixed with the loader's class name when the
 * flag is true.
 */
public enum MetadataKey {
    first(true, "aot-shared-library-name"),
    firstFallback(false, "aot-shared-library-name"),
    second(true, "flutter-assets-dir"),
    secondFallback(false, "flutter-assets-dir"),
    third(true, "vm-snapshot-data"),
    fourth(true, "isolate-snapshot-data");

    public final String key;

    MetadataKey(boolean loaderPrefix, String name) {
        this.key = loaderPrefix ? "io.flutter.embedding.engine.loader.FlutterLoader." + name : name;
    }
}
